// Stand-in for AChartEngine 1.2 (not served by Maven Central): org.achartengine.renderer.XYMultipleSeriesRenderer under the name the app calls.
package render;

public class ChartRenderer extends org.achartengine.renderer.XYMultipleSeriesRenderer {

    public ChartRenderer(int scaleNumber) {
        super(scaleNumber);
    }
}
