// Stand-in for AChartEngine 1.2 (not served by Maven Central): org.achartengine.renderer.XYMultipleSeriesRenderer under the names the app calls.
package m1;

import android.graphics.Paint;

public class XYMultipleSeriesRenderer extends org.achartengine.renderer.XYMultipleSeriesRenderer {

    public XYMultipleSeriesRenderer(int scaleNumber) {
        super(scaleNumber);
    }

    public void a(org.achartengine.renderer.XYSeriesRenderer renderer) {
        addSeriesRenderer(renderer);
    }

    public void J(boolean inScroll) {
        setInScroll(inScroll);
    }

    public void K(int color) {
        setLabelsColor(color);
    }

    public void L(float textSize) {
        setLabelsTextSize(textSize);
    }

    public void M(float textSize) {
        setLegendTextSize(textSize);
    }

    public void N(int[] margins) {
        setMargins(margins);
    }

    public void P(boolean show) {
        setShowAxes(show);
    }

    public void S(boolean show) {
        setShowLabels(show);
    }

    public void T(boolean show) {
        setShowLegend(show);
    }

    public void U(double x, String text) {
        addXTextLabel(x, text);
    }

    public void U0(float textSize) {
        setAxisTitleTextSize(textSize);
    }

    public void V0(double spacing) {
        setBarSpacing(spacing);
    }

    public void W0(float width) {
        setBarWidth(width);
    }

    public void X0(float textSize) {
        setChartTitleTextSize(textSize);
    }

    public void Y0(int color) {
        setGridColor(color);
    }

    public void Z0(int color) {
        setMarginsColor(color);
    }

    public void a1(boolean x, boolean y) {
        setPanEnabled(x, y);
    }

    public void c1(double max) {
        setXAxisMax(max, 0);
    }

    public void e1(double min) {
        setXAxisMin(min, 0);
    }

    public void g1(float angle) {
        setXLabelsAngle(angle);
    }

    public void h1(float angle) {
        setYLabelsAngle(angle);
    }

    public void i1(int color) {
        setXLabelsColor(color);
    }

    public void l1(double max) {
        setYAxisMax(max, 0);
    }

    public void n1(double min) {
        setYAxisMin(min, 0);
    }

    public void q1(Paint.Align align) {
        setYLabelsAlign(align, 0);
    }

    public double r0() {
        return getYAxisMax(0);
    }

    public void s1(int scale, int color) {
        setYLabelsColor(scale, color);
    }

    public double t0() {
        return getYAxisMin(0);
    }

    public void t1(String title, int scale) {
        setYTitle(title, scale);
    }
}
