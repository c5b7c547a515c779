// Stand-in for AChartEngine 1.2 (not served by Maven Central): org.achartengine.model.XYSeries under the names the app calls.
package l1;

public class XYSeries extends org.achartengine.model.XYSeries {

    public XYSeries(String title) {
        super(title);
    }

    public void a(double x, double y) {
        add(x, y);
    }

    public void b() {
        clear();
    }
}
