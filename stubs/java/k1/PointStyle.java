// Stand-in for AChartEngine 1.2 (not served by Maven Central): org.achartengine.chart.PointStyle under the name the app calls.
package k1;

public class PointStyle {
    /**
     * Only CIRCLE is given; PointStyle also has X, TRIANGLE, SQUARE, DIAMOND and POINT.
     */
    public static final org.achartengine.chart.PointStyle CIRCLE = org.achartengine.chart.PointStyle.CIRCLE;
}
