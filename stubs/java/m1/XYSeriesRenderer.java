// Stand-in for AChartEngine 1.2 (not served by Maven Central): org.achartengine.renderer.XYSeriesRenderer under the names the app calls.
package m1;

import org.achartengine.chart.PointStyle;

import java.text.NumberFormat;

public class XYSeriesRenderer extends org.achartengine.renderer.XYSeriesRenderer {

    public void p(NumberFormat format) {
        setChartValuesFormat(format);
    }

    public void q(float textSize) {
        setChartValuesTextSize(textSize);
    }

    public void r(int color) {
        setColor(color);
    }

    public void s(boolean display) {
        setDisplayBoundingPoints(display);
    }

    public void t(boolean display) {
        setDisplayChartValues(display);
    }

    public void z(boolean fill) {
        setFillPoints(fill);
    }

    public void A(float width) {
        setLineWidth(width);
    }

    public void B(float width) {
        setPointStrokeWidth(width);
    }

    public void C(PointStyle style) {
        setPointStyle(style);
    }
}
