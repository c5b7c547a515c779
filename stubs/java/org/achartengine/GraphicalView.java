// Stand-in for AChartEngine 1.2 (not served by Maven Central).
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Draws each series of the dataset as a plain polyline (line chart) or as bars (bar chart) in its
 * series renderer's colour, scaled to the renderer's axis ranges or, where a bound is not set, to
 * the data, with the chart title and the Y axis titles as plain text.
 */
public class GraphicalView extends View {

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    /** Null for a line chart. */
    private final BarChart.Type barType;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The view takes the dataset and renderer directly and overrides no touch handling, so it
     * never pans or zooms. AChartEngine's view is built from a chart object and pans and zooms by
     * touch when the renderer allows it.
     */
    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
            BarChart.Type barType) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.barType = barType;
    }

    public void repaint() {
        postInvalidate();
    }

    /** repaint() under the name the statistics screen calls. */
    public void a() {
        repaint();
    }

    /**
     * Only the series lines or bars and the titles are drawn. AChartEngine also draws axes, axis
     * labels, grid, legend, point markers and chart values as the renderers set them.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (renderer.isApplyBackgroundColor()) {
            canvas.drawColor(renderer.getBackgroundColor());
        }
        int[] margins = renderer.getMargins();
        float left = margins[1];
        float top = margins[0];
        float right = width - margins[3];
        float bottom = height - margins[2];
        if (right <= left || bottom <= top) {
            return;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getMarginsColor());
        canvas.drawRect(0, 0, width, top, paint);
        canvas.drawRect(0, bottom, width, height, paint);
        canvas.drawRect(0, top, left, bottom, paint);
        canvas.drawRect(right, top, width, bottom, paint);

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        int seriesCount = dataset.getSeriesCount();
        for (int i = 0; i < seriesCount; i++) {
            XYSeries series = dataset.getSeriesAt(i);
            int count = series.getItemCount();
            if (count == 0) {
                continue;
            }
            int scale = series.getScaleNumber();
            double[] range = range(scale);
            if (range == null) {
                continue;
            }
            double spanX = range[1] - range[0] == 0 ? 1 : range[1] - range[0];
            double spanY = range[3] - range[2] == 0 ? 1 : range[3] - range[2];
            XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(i);
            paint.setColor(seriesRenderer.getColor());
            paint.setStrokeWidth(seriesRenderer.getLineWidth());

            float previousX = 0;
            float previousY = 0;
            for (int k = 0; k < count; k++) {
                float x = (float) (left + (series.getX(k) - range[0]) * (right - left) / spanX);
                float y = (float) (bottom - (series.getY(k) - range[2]) * (bottom - top) / spanY);
                if (barType != null) {
                    // Bars of one X value stand side by side, one slot per series, around that X.
                    float barWidth = renderer.getBarWidth() > 0 ? renderer.getBarWidth()
                            : (float) ((right - left) / (spanX + 1) / (seriesCount + 1));
                    float barLeft = x - barWidth * seriesCount / 2 + barWidth * i;
                    float base = (float) (bottom - (Math.max(0, range[2]) - range[2]) * (bottom - top) / spanY);
                    canvas.drawRect(barLeft, Math.min(y, base), barLeft + barWidth, Math.max(y, base), paint);
                }
                else if (k > 0) {
                    canvas.drawLine(previousX, previousY, x, y, paint);
                }
                previousX = x;
                previousY = y;
            }
        }
        canvas.restore();

        paint.setColor(renderer.getLabelsColor());
        paint.setTextSize(renderer.getChartTitleTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        if (!renderer.getChartTitle().isEmpty()) {
            canvas.drawText(renderer.getChartTitle(), width / 2f, renderer.getChartTitleTextSize(), paint);
        }
        paint.setTextSize(renderer.getAxisTitleTextSize());
        for (int scale = 0; scale < renderer.getScalesCount(); scale++) {
            String title = renderer.getYTitle(scale);
            if (title.isEmpty()) {
                continue;
            }
            // Scale 0 is titled at the top left of the plot, the others at the top right.
            paint.setColor(renderer.getYLabelsColor(scale));
            paint.setTextAlign(scale == 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
            canvas.drawText(title, scale == 0 ? left : right, top + renderer.getAxisTitleTextSize(), paint);
        }
    }

    /**
     * Returns minX, maxX, minY, maxY of one scale: each bound the renderer sets, or else the
     * bound of the data of that scale; null when the scale has no data and no set bounds.
     */
    private double[] range(int scale) {
        double[] range = {renderer.getXAxisMin(scale), renderer.getXAxisMax(scale),
                renderer.getYAxisMin(scale), renderer.getYAxisMax(scale)};
        double[] data = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries series = dataset.getSeriesAt(i);
            if (series.getScaleNumber() != scale) {
                continue;
            }
            for (int k = 0; k < series.getItemCount(); k++) {
                data[0] = Math.min(data[0], series.getX(k));
                data[1] = Math.max(data[1], series.getX(k));
                data[2] = Math.min(data[2], series.getY(k));
                data[3] = Math.max(data[3], series.getY(k));
            }
        }
        for (int j = 0; j < 4; j++) {
            if (Double.isNaN(range[j])) {
                if (data[0] > data[1]) {
                    return null;
                }
                range[j] = data[j];
            }
        }
        return range;
    }
}
