// Stand-in for AChartEngine 1.2 (not served by Maven Central): org.achartengine.renderer.XYSeriesRenderer under the name the app calls.
package render;

public class SeriesRenderer extends org.achartengine.renderer.XYSeriesRenderer {
}
