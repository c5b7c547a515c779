// Stand-in for AChartEngine 1.2 (not served by Maven Central): org.achartengine.chart.BarChart under the name the app calls.
package k1;

public class BarChart extends org.achartengine.chart.BarChart {

    /** BarChart.Type. */
    public static class a_2 {
        /**
         * Only DEFAULT is given; BarChart.Type also has STACKED.
         */
        public static final Type DEFAULT = Type.DEFAULT;
    }
}
