// Stand-in for AChartEngine 1.2 (not served by Maven Central).
package org.achartengine.chart;

public class BarChart {

    /**
     * Only DEFAULT exists here; AChartEngine also has STACKED.
     */
    public enum Type {
        DEFAULT
    }
}
