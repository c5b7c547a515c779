// Stand-in for AChartEngine 1.2 (not served by Maven Central).
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class XYMultipleSeriesRenderer {

    private final ArrayList<XYSeriesRenderer> seriesRenderers = new ArrayList<>();
    private final double[] minX;
    private final double[] maxX;
    private final double[] minY;
    private final double[] maxY;
    private final String[] yTitles;
    private final int[] yLabelsColors;
    private final Paint.Align[] yLabelsAligns;
    private final Paint.Align[] yAxisAligns;
    private final HashMap<Double, String> xTextLabels = new HashMap<>();
    private String chartTitle = "";
    private float chartTitleTextSize = 15;
    private float axisTitleTextSize = 12;
    private float labelsTextSize = 10;
    private float legendTextSize = 12;
    private int labelsColor = Color.LTGRAY;
    private int xLabelsColor = Color.LTGRAY;
    private int gridColor = Color.argb(75, 200, 200, 200);
    private int backgroundColor = Color.BLACK;
    private boolean applyBackgroundColor;
    private int marginsColor = Color.TRANSPARENT;
    private int[] margins = new int[] {20, 30, 10, 20};
    private boolean showGrid;
    private boolean showLegend = true;
    private boolean showLabels = true;
    private boolean showAxes = true;
    private boolean zoomButtonsVisible;
    private boolean inScroll;
    private boolean panXEnabled = true;
    private boolean panYEnabled = true;
    private int yLabels = 5;
    private float xLabelsAngle;
    private float yLabelsAngle;
    private float barWidth = -1;
    private double barSpacing;

    public XYMultipleSeriesRenderer(int scaleNumber) {
        minX = new double[scaleNumber];
        maxX = new double[scaleNumber];
        minY = new double[scaleNumber];
        maxY = new double[scaleNumber];
        // NaN marks an axis bound that was never set; the view then takes it from the data.
        Arrays.fill(minX, Double.NaN);
        Arrays.fill(maxX, Double.NaN);
        Arrays.fill(minY, Double.NaN);
        Arrays.fill(maxY, Double.NaN);
        yTitles = new String[scaleNumber];
        Arrays.fill(yTitles, "");
        yLabelsColors = new int[scaleNumber];
        Arrays.fill(yLabelsColors, Color.LTGRAY);
        yLabelsAligns = new Paint.Align[scaleNumber];
        yAxisAligns = new Paint.Align[scaleNumber];
    }

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        seriesRenderers.add(renderer);
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return seriesRenderers.get(index);
    }

    public int getScalesCount() {
        return minY.length;
    }

    public double getXAxisMin(int scale) {
        return minX[scale];
    }

    public void setXAxisMin(double min, int scale) {
        minX[scale] = min;
    }

    public double getXAxisMax(int scale) {
        return maxX[scale];
    }

    public void setXAxisMax(double max, int scale) {
        maxX[scale] = max;
    }

    public double getYAxisMin(int scale) {
        return minY[scale];
    }

    public void setYAxisMin(double min, int scale) {
        minY[scale] = min;
    }

    public double getYAxisMax(int scale) {
        return maxY[scale];
    }

    public void setYAxisMax(double max, int scale) {
        maxY[scale] = max;
    }

    public String getChartTitle() {
        return chartTitle;
    }

    public void setChartTitle(String chartTitle) {
        this.chartTitle = chartTitle;
    }

    public float getChartTitleTextSize() {
        return chartTitleTextSize;
    }

    public void setChartTitleTextSize(float chartTitleTextSize) {
        this.chartTitleTextSize = chartTitleTextSize;
    }

    public String getYTitle(int scale) {
        return yTitles[scale];
    }

    public void setYTitle(String title, int scale) {
        yTitles[scale] = title;
    }

    public float getAxisTitleTextSize() {
        return axisTitleTextSize;
    }

    public void setAxisTitleTextSize(float axisTitleTextSize) {
        this.axisTitleTextSize = axisTitleTextSize;
    }

    /**
     * This is only stored: the view here draws no axis labels or legend, so this size and the
     * legend size never show, unlike in AChartEngine.
     */
    public void setLabelsTextSize(float labelsTextSize) {
        this.labelsTextSize = labelsTextSize;
    }

    public void setLegendTextSize(float legendTextSize) {
        this.legendTextSize = legendTextSize;
    }

    public int getLabelsColor() {
        return labelsColor;
    }

    public void setLabelsColor(int labelsColor) {
        this.labelsColor = labelsColor;
    }

    public void setXLabelsColor(int xLabelsColor) {
        this.xLabelsColor = xLabelsColor;
    }

    public int getYLabelsColor(int scale) {
        return yLabelsColors[scale];
    }

    public void setYLabelsColor(int scale, int color) {
        yLabelsColors[scale] = color;
    }

    public void setYLabelsAlign(Paint.Align align, int scale) {
        yLabelsAligns[scale] = align;
    }

    public void setYAxisAlign(Paint.Align align, int scale) {
        yAxisAligns[scale] = align;
    }

    public void setGridColor(int gridColor) {
        this.gridColor = gridColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    public void setApplyBackgroundColor(boolean applyBackgroundColor) {
        this.applyBackgroundColor = applyBackgroundColor;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public void setMarginsColor(int marginsColor) {
        this.marginsColor = marginsColor;
    }

    /** Margins in pixels: top, left, bottom, right. */
    public int[] getMargins() {
        return margins;
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    /**
     * The grid, legend, labels and axes settings are only stored; this view draws none of them,
     * while AChartEngine draws each one that is shown.
     */
    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    public void setShowAxes(boolean showAxes) {
        this.showAxes = showAxes;
    }

    /**
     * This is only stored: the view here handles no touch, so it shows no zoom buttons and never
     * pans, unlike AChartEngine's view.
     */
    public void setZoomButtonsVisible(boolean zoomButtonsVisible) {
        this.zoomButtonsVisible = zoomButtonsVisible;
    }

    public void setInScroll(boolean inScroll) {
        this.inScroll = inScroll;
    }

    public void setPanEnabled(boolean panXEnabled, boolean panYEnabled) {
        this.panXEnabled = panXEnabled;
        this.panYEnabled = panYEnabled;
    }

    public void setYLabels(int yLabels) {
        this.yLabels = yLabels;
    }

    public void setXLabelsAngle(float xLabelsAngle) {
        this.xLabelsAngle = xLabelsAngle;
    }

    public void setYLabelsAngle(float yLabelsAngle) {
        this.yLabelsAngle = yLabelsAngle;
    }

    /**
     * This is only stored; the X text labels are never drawn here, unlike in AChartEngine.
     */
    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    /** Bar width in pixels, or -1 when the view picks it from the space per point. */
    public float getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    /**
     * This is only stored; bar spacing is never read by the view here.
     */
    public void setBarSpacing(double barSpacing) {
        this.barSpacing = barSpacing;
    }
}
