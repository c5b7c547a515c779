// Stand-in for AChartEngine 1.2 (not served by Maven Central).
package org.achartengine.model;

import java.util.ArrayList;

public class XYSeries {

    private String title;
    private final int scaleNumber;
    private final ArrayList<double[]> points = new ArrayList<>();

    public XYSeries(String title) {
        this(title, 0);
    }

    public XYSeries(String title, int scaleNumber) {
        this.title = title;
        this.scaleNumber = scaleNumber;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getScaleNumber() {
        return scaleNumber;
    }

    public synchronized void add(double x, double y) {
        // Points keep insertion order here, and the drawn line follows that order; AChartEngine
        // keeps them sorted by X.
        points.add(new double[] {x, y});
    }

    public synchronized void remove(int index) {
        points.remove(index);
    }

    public synchronized void clear() {
        points.clear();
    }

    public synchronized int getItemCount() {
        return points.size();
    }

    public synchronized double getX(int index) {
        return points.get(index)[0];
    }

    public synchronized double getY(int index) {
        return points.get(index)[1];
    }
}
