// Stand-in for AChartEngine 1.2 (not served by Maven Central): org.achartengine.model.XYMultipleSeriesDataset under the name the app calls.
package model;

public class ChartDataSet extends org.achartengine.model.XYMultipleSeriesDataset {
}
