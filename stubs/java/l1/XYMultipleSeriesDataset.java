// Stand-in for AChartEngine 1.2 (not served by Maven Central): org.achartengine.model.XYMultipleSeriesDataset under the names the app calls.
package l1;

public class XYMultipleSeriesDataset extends org.achartengine.model.XYMultipleSeriesDataset {

    public void a(int index, org.achartengine.model.XYSeries series) {
        addSeries(index, series);
    }
}
