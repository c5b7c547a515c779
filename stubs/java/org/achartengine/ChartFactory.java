// Stand-in for AChartEngine 1.2 (not served by Maven Central).
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer) {
        // There is no parameter check here, whereas AChartEngine throws IllegalArgumentException
        // when the dataset or renderer is null or their series counts differ.
        return new GraphicalView(context, dataset, renderer, null);
    }

    public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        return new GraphicalView(context, dataset, renderer, type);
    }

    /** getBarChartView under the name the statistics screen calls. */
    public static GraphicalView b(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        return getBarChartView(context, dataset, renderer, type);
    }

    /** getLineChartView under the name the statistics screen calls. */
    public static GraphicalView c(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer) {
        return getLineChartView(context, dataset, renderer);
    }
}
