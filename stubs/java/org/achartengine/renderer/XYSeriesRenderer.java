// Stand-in for AChartEngine 1.2 (not served by Maven Central).
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

import java.text.NumberFormat;

public class XYSeriesRenderer {

    private int color = Color.BLUE;
    private float lineWidth = 1;
    private boolean fillPoints;
    private boolean displayChartValues;
    private boolean displayBoundingPoints;
    private NumberFormat chartValuesFormat;
    private float chartValuesTextSize = 10;
    private float pointStrokeWidth = 1;
    private PointStyle pointStyle;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    /**
     * Fill points, point style, point stroke width and chart values are only stored; this view
     * draws no markers or values, unlike AChartEngine.
     */
    public void setFillPoints(boolean fillPoints) {
        this.fillPoints = fillPoints;
    }

    public void setDisplayChartValues(boolean displayChartValues) {
        this.displayChartValues = displayChartValues;
    }

    public void setDisplayBoundingPoints(boolean displayBoundingPoints) {
        this.displayBoundingPoints = displayBoundingPoints;
    }

    public void setChartValuesFormat(NumberFormat chartValuesFormat) {
        this.chartValuesFormat = chartValuesFormat;
    }

    public void setChartValuesTextSize(float chartValuesTextSize) {
        this.chartValuesTextSize = chartValuesTextSize;
    }

    public void setPointStrokeWidth(float pointStrokeWidth) {
        this.pointStrokeWidth = pointStrokeWidth;
    }

    public void setPointStyle(PointStyle pointStyle) {
        this.pointStyle = pointStyle;
    }
}
