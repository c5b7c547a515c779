// Stand-in for AChartEngine 1.2 (not served by Maven Central).
package org.achartengine.model;

import java.util.ArrayList;

public class XYMultipleSeriesDataset {

    private final ArrayList<XYSeries> series = new ArrayList<>();

    public synchronized void addSeries(int index, XYSeries xySeries) {
        series.add(index, xySeries);
    }

    public synchronized int getSeriesCount() {
        return series.size();
    }

    public synchronized XYSeries getSeriesAt(int index) {
        return series.get(index);
    }
}
