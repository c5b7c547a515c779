// Stand-in for AChartEngine 1.2 (not served by Maven Central): org.achartengine.model.XYSeries under the name the app calls.
package model;

public class DataSeries extends org.achartengine.model.XYSeries {

    public DataSeries(String title, int scaleNumber) {
        super(title, scaleNumber);
    }
}
