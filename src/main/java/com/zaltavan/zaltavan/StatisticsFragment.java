/*
 * Shows statistics records from StatsDatabase as twelve charts, one per measure, with each record
 * labelled by its month and year. onCreate loads the shared preferences and a unit helper, and
 * every later step needs both for labels and values. updateCharts drives the rest. initChartStyles
 * rebuilds every series and renderer, and attachCharts binds them into new chart views placed in
 * LinearLayout containers of the host activity. The record loop then gives each record one x
 * position in every series and adjusts axis bounds before each chart is repainted. Chart objects
 * live in static fields, so every instance of the fragment shares them and each updateCharts call
 * replaces them.
 */
package com.zaltavan.zaltavan;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zaltavan.cvtz50demo.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import k1.BarChart;
import k1.PointStyle;
import l1.XYMultipleSeriesDataset;
import l1.XYSeries;
import m1.XYMultipleSeriesRenderer;
import m1.XYSeriesRenderer;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;

/**
 * onCreate must run before updateCharts, because initChartStyles reads settings and unitHelper.
 * updateCharts must also wait until the fragment layout is inside the activity, because
 * attachCharts finds its containers through getActivity().findViewById, and calling removeAllViews
 * on a missing container throws a NullPointerException.
 */
public class StatisticsFragment extends Fragment {

    /**
     * Opened in onCreate from the private "cvtz50settings" file and null before that.
     * initChartStyles reads the chart font scale from it.
     */
    SharedPreferences settings;
    /**
     * Built in onCreate with the imperial flag read once from settings. It supplies the unit
     * suffixes for series names, axis titles and view titles, and its toDisplay methods are
     * applied to raw record values, so a change of that flag shows only in a new fragment
     * instance.
     */
    private UnitConverter.UnitPreferences unitHelper;

    /**
     * Creates fresh series, datasets and renderers for all twelve charts and stores them in the
     * static fields, dropping whatever the previous call left there. Every size starts as a number
     * of points that is multiplied by the user font scale and converted to pixels for the current
     * display. Series names and several axis titles carry unit suffixes from unitHelper. It must
     * run before attachCharts, which reads every field it sets, and updateCharts calls the two in
     * that order.
     */
    private void initChartStyles() {
        // get scale factor
        float fontScaleFactor = settings.getFloat("cvtz50fontScaleCharts", 1f);
        // Fixed at 1, so the point size given to the deterioration and run hours series renderers
        // changes only with the font scale.
        float pointSizeFactor = 1.0f;

        // prepare fonts
        // scale fonts to display
        int sizeUnit = TypedValue.COMPLEX_UNIT_PT;
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // Example: 5 points at scale 1 on a display with xdpi 320 gives 5 * 320 / 72, about 22.2
        // pixels.
        float fontAxisLabels = TypedValue.applyDimension(sizeUnit, 5f*fontScaleFactor, dm);
        float fontAxisNumbers = TypedValue.applyDimension(sizeUnit, 5f*fontScaleFactor, dm);
        // Value labels on the series are sized at 3 points, smaller than the 5 points used for
        // axis text.
        float fontSeriesNumbers = TypedValue.applyDimension(sizeUnit, 3f*fontScaleFactor, dm);
        float pointSize = TypedValue.applyDimension(sizeUnit, pointSizeFactor*fontScaleFactor, dm);
        float marginSeries = TypedValue.applyDimension(sizeUnit, 8f*fontScaleFactor, dm);
        float marginAxis = TypedValue.applyDimension(sizeUnit, 16f*fontScaleFactor, dm);
        float marginNumber = TypedValue.applyDimension(sizeUnit, 16f*fontScaleFactor, dm);
        float margin = TypedValue.applyDimension(sizeUnit, 6f*fontScaleFactor, dm);
        // The float sizes are truncated to int, so 6 points at xdpi 320 (26.67 pixels) becomes 26.
        // margin fills the first and last slots and the two 16-point values fill the middle ones,
        // and every chart renderer gets this same array.
        int[] fontMargin= new int[] {(int)margin, (int)marginAxis, (int)marginNumber, (int)margin};

        // initialize temperature avg max chart
        tempAvgSeries = new XYSeries(getString(R.string.report_stats_temperature_avg_max_avg) + unitHelper.getTemperatureUnit());
        tempMaxSeries = new XYSeries(getString(R.string.report_stats_temperature_avg_max_max) + unitHelper.getTemperatureUnit());

        // Every chart block below follows one pattern: series, an empty dataset, one
        // XYSeriesRenderer per series, then an XYMultipleSeriesRenderer that is given those
        // renderers in the same order in which attachCharts adds the series to the dataset.
        tempAvgMaxDataset = new XYMultipleSeriesDataset();
        tempAvgMaxAvgRenderer = new XYSeriesRenderer();
        tempAvgMaxAvgRenderer.t(true);
        // The DecimalFormat("#") handed to p has no fraction digits, so with the default HALF_EVEN
        // rounding it formats 21.6 as 22.
        tempAvgMaxAvgRenderer.p(new DecimalFormat("#"));
        tempAvgMaxAvgRenderer.r(Color.parseColor("#FF00AA00"));
        tempAvgMaxAvgRenderer.q(fontSeriesNumbers);
        tempAvgMaxMaxRenderer = new XYSeriesRenderer();
        tempAvgMaxMaxRenderer.t(true);
        tempAvgMaxMaxRenderer.p(new DecimalFormat("#"));
        tempAvgMaxMaxRenderer.r(Color.parseColor("#FFFF0000"));
        tempAvgMaxMaxRenderer.q(fontSeriesNumbers);
        // The constructor argument equals the number of series renderers added after it: 2 here, 3
        // for the distribution chart and 1 for each single-series chart.
        tempAvgMaxRenderer = new XYMultipleSeriesRenderer(2);
        tempAvgMaxRenderer.a(tempAvgMaxAvgRenderer);
        tempAvgMaxRenderer.a(tempAvgMaxMaxRenderer);
        tempAvgMaxRenderer.Y0(Color.parseColor("#88888888"));  // line grid
        tempAvgMaxRenderer.K(Color.parseColor("#FF888888"));  // line text
        tempAvgMaxRenderer.T(false);  // line annotation
        tempAvgMaxRenderer.P(true);  // markers
        tempAvgMaxRenderer.t1(getString(R.string.report_stats_temperature_avg_max_axis_title)+ unitHelper.getTemperatureUnit(), 0); // axis label
        tempAvgMaxRenderer.q1(Paint.Align.RIGHT); // axis alignment
        tempAvgMaxRenderer.s1(0, Color.parseColor("#FF888888")); // axis color
        tempAvgMaxRenderer.i1(Color.parseColor("#FF888888")); // axis labels color
        tempAvgMaxRenderer.J(true);
        tempAvgMaxRenderer.S(true); // axis ticks
        // These bounds are only the starting point for each refresh, because updateCharts rebuilds
        // styles before loading data. The record loop may then pass other values to l1 and n1 for
        // this chart, around each temperature with a margin of 10.
        tempAvgMaxRenderer.n1(40); // axis range min
        tempAvgMaxRenderer.l1(90);  // axis range max
        // Alpha 0 makes this color fully transparent, whatever its RGB parts; every renderer in
        // this method uses the same value.
        tempAvgMaxRenderer.Z0(Color.argb(0, 1, 1, 1)); // y axis border color
        tempAvgMaxRenderer.a1(true, false); // x grid on, y grid off
        tempAvgMaxRenderer.V0(1d); // x axis tick interval
        tempAvgMaxRenderer.g1(0); // annotation angle
        // The divisor matches the series count: this two-series chart and the pressure chart halve
        // marginSeries, the distribution chart divides it by 3, single-series charts built with
        // ChartFactory.b pass it whole, and the two charts built with ChartFactory.c make no W0
        // call.
        tempAvgMaxRenderer.W0(marginSeries/2);
        tempAvgMaxRenderer.L(fontAxisLabels);  // font axis values
        tempAvgMaxRenderer.M(fontAxisLabels);  // font legend
        tempAvgMaxRenderer.U0(fontAxisNumbers);  // font axis numbers
        tempAvgMaxRenderer.N(fontMargin);  // margins
        tempAvgMaxRenderer.h1(270);  // y axis label angle
        tempAvgMaxRenderer.X0(fontAxisNumbers);  // y axis numbers

        // Each bucket name of the temperature distribution has separate imperial and metric string
        // resources, and unitHelper.isImperial() picks between them.
        coldSeries = new XYSeries(getString(unitHelper.isImperial() ? R.string.report_stats_temperature_distribution_cold_imperial
                : R.string.report_stats_temperature_distribution_cold));
        okSeries = new XYSeries(getString(unitHelper.isImperial() ? R.string.report_stats_temperature_distribution_ok_imperial
                : R.string.report_stats_temperature_distribution_ok));
        hotSeries = new XYSeries(getString(unitHelper.isImperial() ? R.string.report_stats_temperature_distribution_hot_imperial
                : R.string.report_stats_temperature_distribution_hot));

        // Three series share this chart, and attachCharts adds them to the dataset at indexes 0, 1
        // and 2 for cold, ok and hot.
        temperatureDistDataset = new XYMultipleSeriesDataset();
        tempDistColdRenderer = new XYSeriesRenderer();
        tempDistColdRenderer.t(true);
        tempDistColdRenderer.p(new DecimalFormat("#"));
        tempDistColdRenderer.r(Color.parseColor("#FF1997E1"));
        tempDistColdRenderer.q(fontSeriesNumbers);
        tempDistOkRenderer = new XYSeriesRenderer();
        tempDistOkRenderer.t(true);
        tempDistOkRenderer.p(new DecimalFormat("#"));
        tempDistOkRenderer.r(Color.parseColor("#FF00AA00"));
        tempDistOkRenderer.q(fontSeriesNumbers);
        tempDistHotRenderer = new XYSeriesRenderer();
        tempDistHotRenderer.t(true);
        tempDistHotRenderer.p(new DecimalFormat("#"));
        tempDistHotRenderer.r(Color.parseColor("#FFFF0000"));
        tempDistHotRenderer.q(fontSeriesNumbers);
        tempDistRenderer = new XYMultipleSeriesRenderer(3);
        tempDistRenderer.a(tempDistColdRenderer);
        tempDistRenderer.a(tempDistOkRenderer);
        tempDistRenderer.a(tempDistHotRenderer);
        tempDistRenderer.Y0(Color.parseColor("#88888888"));  // line grid
        tempDistRenderer.K(Color.parseColor("#FF888888"));  // line text
        tempDistRenderer.T(false);  // line annotation
        tempDistRenderer.P(true);  // markers
        tempDistRenderer.t1(getString(R.string.report_stats_temperature_distribution_axis_title), 0); // axis label
        tempDistRenderer.q1(Paint.Align.RIGHT); // axis alignment
        tempDistRenderer.s1(0, Color.parseColor("#FF888888")); // axis color
        tempDistRenderer.i1(Color.parseColor("#FF888888")); // axis labels color
        tempDistRenderer.J(true);
        tempDistRenderer.S(true); // axis ticks
        // Distribution values are percentages, and the record loop passes no other bounds to this
        // renderer, so 0 and 100 stay as set.
        tempDistRenderer.n1(0); // axis range min
        tempDistRenderer.l1(100);  // axis range max
        tempDistRenderer.Z0(Color.argb(0, 1, 1, 1)); // y axis border color
        tempDistRenderer.a1(true, false); // x grid on, y grid off
        tempDistRenderer.V0(1d); // x axis tick interval
        tempDistRenderer.g1(0); // annotation angle
        tempDistRenderer.W0(marginSeries/3);
        tempDistRenderer.L(fontAxisLabels);  // font axis values
        tempDistRenderer.M(fontAxisLabels);  // font legend
        tempDistRenderer.U0(fontAxisNumbers);  // font axis numbers
        tempDistRenderer.N(fontMargin);  // margins
        tempDistRenderer.h1(270);  // y axis label angle
        tempDistRenderer.X0(fontAxisNumbers);  // y axis numbers

        avgMinAvgSeries = new XYSeries(getString(R.string.report_stats_step4_pri_prs_avg_min_avg));
        avgMinMinSeries = new XYSeries(getString(R.string.report_stats_step4_pri_prs_avg_min_min));

        // Average and minimum pressure per record share this dataset and one renderer, so both
        // series are drawn against the same axis bounds.
        priPrsDataset = new XYMultipleSeriesDataset();
        priPrsAvgRenderer = new XYSeriesRenderer();
        priPrsAvgRenderer.t(true);
        // Pressure values are fractional, so two decimals are kept: 0.456 formats as 0.46.
        priPrsAvgRenderer.p(new DecimalFormat("#.##"));
        priPrsAvgRenderer.r(Color.parseColor("#FF1997E1"));
        priPrsAvgRenderer.q(fontSeriesNumbers);
        priPrsMinRenderer = new XYSeriesRenderer();
        priPrsMinRenderer.t(true);
        priPrsMinRenderer.p(new DecimalFormat("#.##"));
        priPrsMinRenderer.r(Color.parseColor("#FFFF0000"));
        priPrsMinRenderer.q(fontSeriesNumbers);
        priPrsRenderer = new XYMultipleSeriesRenderer(2);
        priPrsRenderer.a(priPrsAvgRenderer);
        priPrsRenderer.a(priPrsMinRenderer);
        priPrsRenderer.Y0(Color.parseColor("#88888888"));  // line grid
        priPrsRenderer.K(Color.parseColor("#FF888888"));  // line text
        priPrsRenderer.T(false);  // line annotation
        priPrsRenderer.P(true);  // markers
        priPrsRenderer.t1(getString(R.string.report_stats_step4_pri_prs_avg_min_axis_title), 0); // axis label
        priPrsRenderer.q1(Paint.Align.RIGHT); // axis alignment
        priPrsRenderer.s1(0, Color.parseColor("#FF888888")); // axis color
        priPrsRenderer.i1(Color.parseColor("#FF888888")); // axis labels color
        priPrsRenderer.J(true);
        priPrsRenderer.S(true); // axis ticks
        // The loop passes new bounds around each pressure value with a margin of 0.1, and it keeps
        // the lower one from going below 0.
        priPrsRenderer.n1(0.4); // axis range min
        priPrsRenderer.l1(0.8);  // axis range max
        priPrsRenderer.Z0(Color.argb(0, 1, 1, 1)); // y axis border color
        priPrsRenderer.a1(true, false); // x grid on, y grid off
        priPrsRenderer.V0(1d); // x axis tick interval
        priPrsRenderer.g1(0); // annotation angle
        priPrsRenderer.W0(marginSeries/2);
        priPrsRenderer.L(fontAxisLabels);  // font axis values
        priPrsRenderer.M(fontAxisLabels);  // font legend
        priPrsRenderer.U0(fontAxisNumbers);  // font axis numbers
        priPrsRenderer.N(fontMargin);  // margins
        priPrsRenderer.h1(270);  // y axis label angle
        priPrsRenderer.X0(fontAxisNumbers);  // y axis numbers


        // The series name reuses the axis title string, as do the series of every single-series
        // chart here; some of them add a unit suffix.
        percentageSeries = new XYSeries(getString(R.string.report_stats_step4_percentage_axis_title));
        percentageDataset = new XYMultipleSeriesDataset();
        percentageSeriesRenderer = new XYSeriesRenderer();
        percentageSeriesRenderer.t(true);
        percentageSeriesRenderer.p(new DecimalFormat("#"));
        percentageSeriesRenderer.r(Color.parseColor("#FF00AA00"));
        percentageSeriesRenderer.q(fontSeriesNumbers);
        percentageRenderer = new XYMultipleSeriesRenderer(1);
        percentageRenderer.a(percentageSeriesRenderer);
        percentageRenderer.Y0(Color.parseColor("#88888888"));  // line grid
        percentageRenderer.K(Color.parseColor("#FF888888"));  // line text
        percentageRenderer.T(false);  // line annotation
        percentageRenderer.P(true);  // markers
        percentageRenderer.t1(getString(R.string.report_stats_step4_percentage_axis_title), 0); // axis label
        percentageRenderer.q1(Paint.Align.RIGHT); // axis alignment
        percentageRenderer.s1(0, Color.parseColor("#FF888888")); // axis color
        percentageRenderer.i1(Color.parseColor("#FF888888")); // axis labels color
        percentageRenderer.J(true);
        percentageRenderer.S(true); // axis ticks
        // Like the distribution chart, this percentage chart keeps 0 to 100, since the loop never
        // passes bounds to percentageRenderer.
        percentageRenderer.n1(0); // axis range min
        percentageRenderer.l1(100);  // axis range max
        percentageRenderer.Z0(Color.argb(0, 1, 1, 1)); // y axis border color
        percentageRenderer.a1(true, false); // x grid on, y grid off
        percentageRenderer.V0(1d); // x axis tick interval
        percentageRenderer.g1(0); // annotation angle
        percentageRenderer.W0(marginSeries);
        percentageRenderer.L(fontAxisLabels);  // font axis values
        percentageRenderer.M(fontAxisLabels);  // font legend
        percentageRenderer.U0(fontAxisNumbers);  // font axis numbers
        percentageRenderer.N(fontMargin);  // margins
        percentageRenderer.h1(270);  // y axis label angle
        percentageRenderer.X0(fontAxisNumbers);  // y axis numbers

        // One value per record, taken from step196Total with no conversion.
        countSeries = new XYSeries(getString(R.string.report_stats_step196_count_axis_title));
        countDataset = new XYMultipleSeriesDataset();
        countSeriesRenderer = new XYSeriesRenderer();
        countSeriesRenderer.t(true);
        countSeriesRenderer.p(new DecimalFormat("#"));
        countSeriesRenderer.r(Color.parseColor("#FFFF0000"));
        countSeriesRenderer.q(fontSeriesNumbers);
        countRenderer = new XYMultipleSeriesRenderer(1);
        countRenderer.a(countSeriesRenderer);
        countRenderer.Y0(Color.parseColor("#88888888"));  // line grid
        countRenderer.K(Color.parseColor("#FF888888"));  // line text
        countRenderer.T(false);  // line annotation
        countRenderer.P(true);  // markers
        countRenderer.t1(getString(R.string.report_stats_step196_count_axis_title), 0); // axis label
        countRenderer.q1(Paint.Align.RIGHT); // axis alignment
        countRenderer.s1(0, Color.parseColor("#FF888888")); // axis color
        countRenderer.i1(Color.parseColor("#FF888888")); // axis labels color
        countRenderer.J(true);
        countRenderer.S(true); // axis ticks
        // For this chart the loop only ever passes new values to l1, never to n1, so the 0 set
        // here remains.
        countRenderer.n1(0); // axis range min
        countRenderer.l1(10);  // axis range max
        countRenderer.Z0(Color.argb(0, 1, 1, 1)); // y axis border color
        countRenderer.a1(true, false); // x grid on, y grid off
        countRenderer.V0(1d); // x axis tick interval
        countRenderer.g1(0); // annotation angle
        countRenderer.W0(marginSeries);
        countRenderer.L(fontAxisLabels);  // font axis values
        countRenderer.M(fontAxisLabels);  // font legend
        countRenderer.U0(fontAxisNumbers);  // font axis numbers
        countRenderer.N(fontMargin);  // margins
        countRenderer.h1(270);  // y axis label angle
        countRenderer.X0(fontAxisNumbers);  // y axis numbers

        // The suffix comes from unitHelper so the title matches the converted distances that the
        // loop adds.
        distanceSeries = new XYSeries(getString(R.string.report_stats_distance_axis_title) + unitHelper.getDistanceUnit());
        distanceDataset = new XYMultipleSeriesDataset();
        distanceSeriesRenderer = new XYSeriesRenderer();
        distanceSeriesRenderer.t(true);
        // One decimal is kept, so 12.34 formats as 12.3; the liters, hours, consumption, speed,
        // deterioration and run hours series use the same pattern.
        distanceSeriesRenderer.p(new DecimalFormat("#.#"));
        distanceSeriesRenderer.r(Color.parseColor("#FF1997E1"));
        distanceSeriesRenderer.q(fontSeriesNumbers);
        distanceRenderer = new XYMultipleSeriesRenderer(1);
        distanceRenderer.a(distanceSeriesRenderer);
        distanceRenderer.Y0(Color.parseColor("#88888888"));  // line grid
        distanceRenderer.K(Color.parseColor("#FF888888"));  // line text
        distanceRenderer.T(false);  // line annotation
        distanceRenderer.P(true);  // markers
        distanceRenderer.t1(getString(R.string.report_stats_distance_axis_title) + unitHelper.getDistanceUnit(), 0); // axis label
        distanceRenderer.q1(Paint.Align.RIGHT); // axis alignment
        distanceRenderer.s1(0, Color.parseColor("#FF888888")); // axis color
        distanceRenderer.i1(Color.parseColor("#FF888888")); // axis labels color
        distanceRenderer.J(true);
        distanceRenderer.S(true); // axis ticks
        distanceRenderer.n1(0); // axis range min
        distanceRenderer.l1(10);  // axis range max
        distanceRenderer.Z0(Color.argb(0, 1, 1, 1)); // y axis border color
        distanceRenderer.a1(true, false); // x grid on, y grid off
        distanceRenderer.V0(1d); // x axis tick interval
        distanceRenderer.g1(0); // annotation angle
        distanceRenderer.W0(marginSeries);
        distanceRenderer.L(fontAxisLabels);  // font axis values
        distanceRenderer.M(fontAxisLabels);  // font legend
        distanceRenderer.U0(fontAxisNumbers);  // font axis numbers
        distanceRenderer.N(fontMargin);  // margins
        distanceRenderer.h1(270);  // y axis label angle
        distanceRenderer.X0(fontAxisNumbers);  // y axis numbers

        // Volumes are plotted after the consumption correction factor and unit conversion, and
        // this name carries the matching volume unit.
        litersSeries = new XYSeries(getString(R.string.report_stats_liters_axis_title) + unitHelper.getVolumeUnit());
        litersDataset = new XYMultipleSeriesDataset();
        litersSeriesRenderer = new XYSeriesRenderer();
        litersSeriesRenderer.t(true);
        litersSeriesRenderer.p(new DecimalFormat("#.#"));
        litersSeriesRenderer.r(Color.parseColor("#FF1997E1"));
        litersSeriesRenderer.q(fontSeriesNumbers);
        litersRenderer = new XYMultipleSeriesRenderer(1);
        litersRenderer.a(litersSeriesRenderer);
        litersRenderer.Y0(Color.parseColor("#88888888"));  // line grid
        litersRenderer.K(Color.parseColor("#FF888888"));  // line text
        litersRenderer.T(false);  // line annotation
        litersRenderer.P(true);  // markers
        litersRenderer.t1(getString(R.string.report_stats_liters_axis_title) + unitHelper.getVolumeUnit(), 0); // axis label
        litersRenderer.q1(Paint.Align.RIGHT); // axis alignment
        litersRenderer.s1(0, Color.parseColor("#FF888888")); // axis color
        litersRenderer.i1(Color.parseColor("#FF888888")); // axis labels color
        litersRenderer.J(true);
        litersRenderer.S(true); // axis ticks
        litersRenderer.n1(0); // axis range min
        litersRenderer.l1(10);  // axis range max
        litersRenderer.Z0(Color.argb(0, 1, 1, 1)); // y axis border color
        litersRenderer.a1(true, false); // x grid on, y grid off
        litersRenderer.V0(1d); // x axis tick interval
        litersRenderer.g1(0); // annotation angle
        litersRenderer.W0(marginSeries);
        litersRenderer.L(fontAxisLabels);  // font axis values
        litersRenderer.M(fontAxisLabels);  // font legend
        litersRenderer.U0(fontAxisNumbers);  // font axis numbers
        litersRenderer.N(fontMargin);  // margins
        litersRenderer.h1(270);  // y axis label angle
        litersRenderer.X0(fontAxisNumbers);  // y axis numbers

        // Hours carry no unit suffix, unlike distance, volume, consumption and speed, and the loop
        // adds them without conversion.
        hoursSeries = new XYSeries(getString(R.string.report_stats_hours_axis_title));
        hoursDataset = new XYMultipleSeriesDataset();
        hoursSeriesRenderer = new XYSeriesRenderer();
        hoursSeriesRenderer.t(true);
        hoursSeriesRenderer.p(new DecimalFormat("#.#"));
        hoursSeriesRenderer.r(Color.parseColor("#FF1997E1"));
        hoursSeriesRenderer.q(fontSeriesNumbers);
        hoursRenderer = new XYMultipleSeriesRenderer(1);
        hoursRenderer.a(hoursSeriesRenderer);
        hoursRenderer.Y0(Color.parseColor("#88888888"));  // line grid
        hoursRenderer.K(Color.parseColor("#FF888888"));  // line text
        hoursRenderer.T(false);  // line annotation
        hoursRenderer.P(true);  // markers
        hoursRenderer.t1(getString(R.string.report_stats_hours_axis_title), 0); // axis label
        hoursRenderer.q1(Paint.Align.RIGHT); // axis alignment
        hoursRenderer.s1(0, Color.parseColor("#FF888888")); // axis color
        hoursRenderer.i1(Color.parseColor("#FF888888")); // axis labels color
        hoursRenderer.J(true);
        hoursRenderer.S(true); // axis ticks
        hoursRenderer.n1(0); // axis range min
        hoursRenderer.l1(10);  // axis range max
        hoursRenderer.Z0(Color.argb(0, 1, 1, 1)); // y axis border color
        hoursRenderer.a1(true, false); // x grid on, y grid off
        hoursRenderer.V0(1d); // x axis tick interval
        hoursRenderer.g1(0); // annotation angle
        hoursRenderer.W0(marginSeries);
        hoursRenderer.L(fontAxisLabels);  // font axis values
        hoursRenderer.M(fontAxisLabels);  // font legend
        hoursRenderer.U0(fontAxisNumbers);  // font axis numbers
        hoursRenderer.N(fontMargin);  // margins
        hoursRenderer.h1(270);  // y axis label angle
        hoursRenderer.X0(fontAxisNumbers);  // y axis numbers

        // The consumption unit from unitHelper is appended to both the series name and the axis
        // title.
        consumptionSeries = new XYSeries(getString(R.string.report_stats_consumption_axis_title) + unitHelper.getConsumptionUnit());
        consumptionDataset = new XYMultipleSeriesDataset();
        consumptionSeriesRenderer = new XYSeriesRenderer();
        consumptionSeriesRenderer.t(true);
        consumptionSeriesRenderer.p(new DecimalFormat("#.#"));
        consumptionSeriesRenderer.r(Color.parseColor("#FF1997E1"));
        consumptionSeriesRenderer.q(fontSeriesNumbers);
        consumptionRenderer = new XYMultipleSeriesRenderer(1);
        consumptionRenderer.a(consumptionSeriesRenderer);
        consumptionRenderer.Y0(Color.parseColor("#88888888"));  // line grid
        consumptionRenderer.K(Color.parseColor("#FF888888"));  // line text
        consumptionRenderer.T(false);  // line annotation
        consumptionRenderer.P(true);  // markers
        consumptionRenderer.t1(getString(R.string.report_stats_consumption_axis_title)+ unitHelper.getConsumptionUnit(), 0); // axis label
        consumptionRenderer.q1(Paint.Align.RIGHT); // axis alignment
        consumptionRenderer.s1(0, Color.parseColor("#FF888888")); // axis color
        consumptionRenderer.i1(Color.parseColor("#FF888888")); // axis labels color
        consumptionRenderer.J(true);
        consumptionRenderer.S(true); // axis ticks
        consumptionRenderer.n1(0); // axis range min
        // The loop widens this range with a headroom of 2 above each value instead of the 10 used
        // for the other single-series charts.
        consumptionRenderer.l1(20);  // axis range max
        consumptionRenderer.Z0(Color.argb(0, 1, 1, 1)); // y axis border color
        consumptionRenderer.a1(true, false); // x grid on, y grid off
        consumptionRenderer.V0(1d); // x axis tick interval
        consumptionRenderer.g1(0); // annotation angle
        consumptionRenderer.W0(marginSeries);
        consumptionRenderer.L(fontAxisLabels);  // font axis values
        consumptionRenderer.M(fontAxisLabels);  // font legend
        consumptionRenderer.U0(fontAxisNumbers);  // font axis numbers
        consumptionRenderer.N(fontMargin);  // margins
        consumptionRenderer.h1(270);  // y axis label angle
        consumptionRenderer.X0(fontAxisNumbers);  // y axis numbers

        // Speed values are converted distance divided by unconverted hours, and this name carries
        // unitHelper's speed unit.
        speedSeries = new XYSeries(getString(R.string.report_stats_speed_axis_title) + unitHelper.getSpeedUnit());
        speedDataset = new XYMultipleSeriesDataset();
        speedSeriesRenderer = new XYSeriesRenderer();
        speedSeriesRenderer.t(true);
        speedSeriesRenderer.p(new DecimalFormat("#.#"));
        speedSeriesRenderer.r(Color.parseColor("#FF1997E1"));
        speedSeriesRenderer.q(fontSeriesNumbers);
        speedRenderer = new XYMultipleSeriesRenderer(1);
        speedRenderer.a(speedSeriesRenderer);
        speedRenderer.Y0(Color.parseColor("#88888888"));  // line grid
        speedRenderer.K(Color.parseColor("#FF888888"));  // line text
        speedRenderer.T(false);  // line annotation
        speedRenderer.P(true);  // markers
        speedRenderer.t1(getString(R.string.report_stats_speed_axis_title) + unitHelper.getSpeedUnit(), 0); // axis label
        speedRenderer.q1(Paint.Align.RIGHT); // axis alignment
        speedRenderer.s1(0, Color.parseColor("#FF888888")); // axis color
        speedRenderer.i1(Color.parseColor("#FF888888")); // axis labels color
        speedRenderer.J(true);
        speedRenderer.S(true); // axis ticks
        speedRenderer.n1(0); // axis range min
        speedRenderer.l1(30);  // axis range max
        speedRenderer.Z0(Color.argb(0, 1, 1, 1)); // y axis border color
        speedRenderer.a1(true, false); // x grid on, y grid off
        speedRenderer.V0(1d); // x axis tick interval
        speedRenderer.g1(0); // annotation angle
        speedRenderer.W0(marginSeries);
        speedRenderer.L(fontAxisLabels);  // font axis values
        speedRenderer.M(fontAxisLabels);  // font legend
        speedRenderer.U0(fontAxisNumbers);  // font axis numbers
        speedRenderer.N(fontMargin);  // margins
        speedRenderer.h1(270);  // y axis label angle
        speedRenderer.X0(fontAxisNumbers);  // y axis numbers

        // Deterioration and run hours are the only charts built by ChartFactory.c. Their series
        // renderers also get point settings: pointSize through A, PointStyle.CIRCLE through C, and
        // the options set through z, s and B.
        deteriorationSeries = new XYSeries(getString(R.string.report_stats_deterioration_axis_title));
        deteriorationDataset = new XYMultipleSeriesDataset();
        deteriorationSeriesRenderer = new XYSeriesRenderer();
        deteriorationSeriesRenderer.t(true);
        deteriorationSeriesRenderer.A(pointSize);
        deteriorationSeriesRenderer.z(true);
        deteriorationSeriesRenderer.s(true);
        deteriorationSeriesRenderer.C(PointStyle.CIRCLE);
        deteriorationSeriesRenderer.B(3);
        deteriorationSeriesRenderer.p(new DecimalFormat("#.#"));
        deteriorationSeriesRenderer.r(Color.parseColor("#FF1997E1"));
        deteriorationSeriesRenderer.q(fontSeriesNumbers);
        // Single series at index 0. Bounds start at 0 and 30, and the loop only raises the upper
        // one, by a margin of 10.
        deteriorationRenderer = new XYMultipleSeriesRenderer(1);
        deteriorationRenderer.a(deteriorationSeriesRenderer);
        deteriorationRenderer.Y0(Color.parseColor("#88888888"));  // line grid
        deteriorationRenderer.K(Color.parseColor("#FF888888"));  // line text
        deteriorationRenderer.T(false);  // line annotation
        deteriorationRenderer.P(true);  // markers
        deteriorationRenderer.t1(getString(R.string.report_stats_deterioration_axis_title), 0); // axis label
        deteriorationRenderer.q1(Paint.Align.RIGHT); // axis alignment
        deteriorationRenderer.s1(0, Color.parseColor("#FF888888")); // axis color
        deteriorationRenderer.i1(Color.parseColor("#FF888888")); // axis labels color
        deteriorationRenderer.J(true);
        deteriorationRenderer.S(true); // axis ticks
        deteriorationRenderer.n1(0); // axis range min
        deteriorationRenderer.l1(30);  // axis range max
        deteriorationRenderer.Z0(Color.argb(0, 1, 1, 1)); // y axis border color
        deteriorationRenderer.a1(true, false); // x grid on, y grid off
        deteriorationRenderer.V0(1d); // x axis tick interval
        deteriorationRenderer.g1(0); // annotation angle
        deteriorationRenderer.L(fontAxisLabels);  // font axis values
        deteriorationRenderer.M(fontAxisLabels);  // font legend
        deteriorationRenderer.U0(fontAxisNumbers);  // font axis numbers
        deteriorationRenderer.N(fontMargin);  // margins
        deteriorationRenderer.h1(270);  // y axis label angle
        deteriorationRenderer.X0(fontAxisNumbers);  // y axis numbers

        // Set up like the deterioration chart: same point settings, same starting range, and no W0
        // call.
        runHoursSeries = new XYSeries(getString(R.string.report_stats_runhours_axis_title));
        runHoursDataset = new XYMultipleSeriesDataset();
        runHoursSeriesRenderer = new XYSeriesRenderer();
        runHoursSeriesRenderer.t(true);
        runHoursSeriesRenderer.A(pointSize);
        runHoursSeriesRenderer.z(true);
        runHoursSeriesRenderer.s(true);
        runHoursSeriesRenderer.C(PointStyle.CIRCLE);
        runHoursSeriesRenderer.B(3);
        runHoursSeriesRenderer.p(new DecimalFormat("#.#"));
        runHoursSeriesRenderer.r(Color.parseColor("#FF1997E1"));
        runHoursSeriesRenderer.q(fontSeriesNumbers);
        runHoursRenderer = new XYMultipleSeriesRenderer(1);
        runHoursRenderer.a(runHoursSeriesRenderer);
        runHoursRenderer.Y0(Color.parseColor("#88888888"));  // line grid
        runHoursRenderer.K(Color.parseColor("#FF888888"));  // line text
        runHoursRenderer.T(false);  // line annotation
        runHoursRenderer.P(true);  // markers
        runHoursRenderer.t1(getString(R.string.report_stats_runhours_axis_title), 0); // axis label
        runHoursRenderer.q1(Paint.Align.RIGHT); // axis alignment
        runHoursRenderer.s1(0, Color.parseColor("#FF888888")); // axis color
        runHoursRenderer.i1(Color.parseColor("#FF888888")); // axis labels color
        runHoursRenderer.J(true);
        runHoursRenderer.S(true); // axis ticks
        runHoursRenderer.n1(0); // axis range min
        runHoursRenderer.l1(30);  // axis range max
        runHoursRenderer.Z0(Color.argb(0, 1, 1, 1)); // y axis border color
        runHoursRenderer.a1(true, false); // x grid on, y grid off
        runHoursRenderer.V0(1d); // x axis tick interval
        runHoursRenderer.g1(0); // annotation angle
        runHoursRenderer.L(fontAxisLabels);  // font axis values
        runHoursRenderer.M(fontAxisLabels);  // font legend
        runHoursRenderer.U0(fontAxisNumbers);  // font axis numbers
        runHoursRenderer.N(fontMargin);  // margins
        runHoursRenderer.h1(270);  // y axis label angle
        runHoursRenderer.X0(fontAxisNumbers);  // y axis numbers
    }


    /**
     * All chart state is static, so it outlives any one fragment instance and is shared by all of
     * them. The GraphicalView fields are assigned in attachCharts, and the rest in
     * initChartStyles; both overwrite them on every updateCharts call.
     */
    private static GraphicalView tempAvgMaxChart; // temperature avg max
    private static XYMultipleSeriesDataset tempAvgMaxDataset;
    private static XYMultipleSeriesRenderer tempAvgMaxRenderer;
    private static XYSeriesRenderer tempAvgMaxAvgRenderer;
    private static XYSeriesRenderer tempAvgMaxMaxRenderer;
    private static XYSeries tempAvgSeries;
    private static XYSeries tempMaxSeries;

    /**
     * Cold, ok and hot shares of each record's temperature counts.
     */
    private static GraphicalView tempDistChart; // temperature distribution
    private static XYMultipleSeriesDataset temperatureDistDataset;
    private static XYMultipleSeriesRenderer tempDistRenderer;
    private static XYSeriesRenderer tempDistColdRenderer;
    private static XYSeriesRenderer tempDistOkRenderer;
    private static XYSeriesRenderer tempDistHotRenderer;
    private static XYSeries coldSeries;
    private static XYSeries okSeries;
    private static XYSeries hotSeries;

    /**
     * Per-record step4PriPrsAvg and step4PriPrsMin values, plotted unconverted.
     */
    private static GraphicalView priPrsChart; // primary pressure avg / min
    private static XYMultipleSeriesDataset priPrsDataset;
    private static XYMultipleSeriesRenderer priPrsRenderer;
    private static XYSeriesRenderer priPrsAvgRenderer;
    private static XYSeriesRenderer priPrsMinRenderer;
    private static XYSeries avgMinAvgSeries;
    private static XYSeries avgMinMinSeries;

    /**
     * Share of step4PercentSuccess in step4PercentTotal per record.
     */
    private static GraphicalView percentageChart; // step4 percentage
    private static XYMultipleSeriesDataset percentageDataset;
    private static XYMultipleSeriesRenderer percentageRenderer;
    private static XYSeriesRenderer percentageSeriesRenderer;
    private static XYSeries percentageSeries;

    /**
     * Raw step196Total per record.
     */
    private static GraphicalView countChart; // step196 count
    private static XYMultipleSeriesDataset countDataset;
    private static XYMultipleSeriesRenderer countRenderer;
    private static XYSeriesRenderer countSeriesRenderer;
    private static XYSeries countSeries;

    /**
     * distance plus distanceCvtOnly per record, in display units.
     */
    private static GraphicalView distanceChart; // distance
    private static XYMultipleSeriesDataset distanceDataset;
    private static XYMultipleSeriesRenderer distanceRenderer;
    private static XYSeriesRenderer distanceSeriesRenderer;
    private static XYSeries distanceSeries;

    /**
     * liters times the correction factor per record, in display units.
     */
    private static GraphicalView litersChart; // liters
    private static XYMultipleSeriesDataset litersDataset;
    private static XYMultipleSeriesRenderer litersRenderer;
    private static XYSeriesRenderer litersSeriesRenderer;
    private static XYSeries litersSeries;

    /**
     * hours plus hoursCvtOnly per record; the same sum is the divisor for speed.
     */
    private static GraphicalView hoursChart; // hours
    private static XYMultipleSeriesDataset hoursDataset;
    private static XYMultipleSeriesRenderer hoursRenderer;
    private static XYSeriesRenderer hoursSeriesRenderer;
    private static XYSeries hoursSeries;

    /**
     * Corrected liters per 100 units of distance, using r.distance only.
     */
    private static GraphicalView consumptionChart; // consumption
    private static XYMultipleSeriesDataset consumptionDataset;
    private static XYMultipleSeriesRenderer consumptionRenderer;
    private static XYSeriesRenderer consumptionSeriesRenderer;
    private static XYSeries consumptionSeries;

    /**
     * Converted distance over hours per record.
     */
    private static GraphicalView speedChart; // speed
    private static XYMultipleSeriesDataset speedDataset;
    private static XYMultipleSeriesRenderer speedRenderer;
    private static XYSeriesRenderer speedSeriesRenderer;
    private static XYSeries speedSeries;

    /**
     * Raw deterioration value per record.
     */
    private static GraphicalView deteriorationChart; // deterioration
    private static XYMultipleSeriesDataset deteriorationDataset;
    private static XYMultipleSeriesRenderer deteriorationRenderer;
    private static XYSeriesRenderer deteriorationSeriesRenderer;
    private static XYSeries deteriorationSeries;

    /**
     * Raw runHours value per record.
     */
    private static GraphicalView runHoursChart; // runhours
    private static XYMultipleSeriesDataset runHoursDataset;
    private static XYMultipleSeriesRenderer runHoursRenderer;
    private static XYSeriesRenderer runHoursSeriesRenderer;
    private static XYSeries runHoursSeries;

    /**
     * Binds every series to its dataset, builds a new GraphicalView for each chart with the
     * activity as its context, and puts it into the matching container of the activity. It creates
     * views, so it must run on the UI thread, and it reads fields set by initChartStyles.
     */
    private void attachCharts() {
        // temperature avg max
        tempAvgMaxDataset.a(0, tempAvgSeries);
        // Indexes follow the order in which the average and maximum renderers were added in
        // initChartStyles.
        tempAvgMaxDataset.a(1, tempMaxSeries);
        // ChartFactory.b takes the activity, the dataset, the renderer and the type
        // BarChart.a_2.DEFAULT. All ten charts before deterioration are built with this same call
        // shape.
        tempAvgMaxChart = ChartFactory.b(
                getActivity(), // context
                tempAvgMaxDataset, // dataset
                tempAvgMaxRenderer, // renderer
                BarChart.a_2.DEFAULT // type
        );
        tempAvgMaxChart.refreshDrawableState();
        // After a(), the next two lines empty the container and add this view, so repeated calls
        // replace the chart instead of stacking a second one beside it.
        tempAvgMaxChart.a();
        ((LinearLayout) getActivity().findViewById(R.id.chart_stats_temperature_avg_max)).removeAllViews();
        ((LinearLayout) getActivity().findViewById(R.id.chart_stats_temperature_avg_max)).addView(tempAvgMaxChart);

        // temperature distribution
        temperatureDistDataset.a(0, coldSeries);
        // Cold, ok and hot take indexes 0 to 2, in the order their renderers were added.
        temperatureDistDataset.a(1, okSeries);
        temperatureDistDataset.a(2, hotSeries);
        tempDistChart = ChartFactory.b(
                getActivity(), // context
                temperatureDistDataset, // dataset
                tempDistRenderer, // renderer
                BarChart.a_2.DEFAULT // type
        );
        tempDistChart.refreshDrawableState();
        tempDistChart.a();
        ((LinearLayout) getActivity().findViewById(R.id.chart_stats_temperature_distribution)).removeAllViews();
        ((LinearLayout) getActivity().findViewById(R.id.chart_stats_temperature_distribution)).addView(tempDistChart);

        // primary pressure avg /min
        priPrsDataset.a(0, avgMinAvgSeries);
        // Average at index 0 and minimum at index 1, matching the renderer order in
        // initChartStyles.
        priPrsDataset.a(1, avgMinMinSeries);
        priPrsChart = ChartFactory.b(
                getActivity(), // context
                priPrsDataset, // dataset
                priPrsRenderer, // renderer
                BarChart.a_2.DEFAULT // type
        );
        priPrsChart.refreshDrawableState();
        priPrsChart.a();
        ((LinearLayout) getActivity().findViewById(R.id.chart_stats_step4_pri_prs_avg_min)).removeAllViews();
        ((LinearLayout) getActivity().findViewById(R.id.chart_stats_step4_pri_prs_avg_min)).addView(priPrsChart);

        // step4 percentage
        percentageDataset.a(0, percentageSeries);
        // Built with the same factory call and type as the charts above; it holds one series.
        percentageChart = ChartFactory.b(
                getActivity(), // context
                percentageDataset, // dataset
                percentageRenderer, // renderer
                BarChart.a_2.DEFAULT // type
        );
        percentageChart.refreshDrawableState();
        percentageChart.a();
        ((LinearLayout) getActivity().findViewById(R.id.chart_stats_step4_percentage)).removeAllViews();
        ((LinearLayout) getActivity().findViewById(R.id.chart_stats_step4_percentage)).addView(percentageChart);

        // step196 count
        countDataset.a(0, countSeries);
        // The step196 count chart view replaces any earlier one in its container, as in the
        // sections above.
        countChart = ChartFactory.b(
                getActivity(), // context
                countDataset, // dataset
                countRenderer, // renderer
                BarChart.a_2.DEFAULT // type
        );
        countChart.refreshDrawableState();
        countChart.a();
        ((LinearLayout) getActivity().findViewById(R.id.chart_stats_step196_count)).removeAllViews();
        ((LinearLayout) getActivity().findViewById(R.id.chart_stats_step196_count)).addView(countChart);

        // distance
        distanceDataset.a(0, distanceSeries);
        // Distance, liters, hours, consumption and speed each repeat this single-series pattern
        // with their own container id.
        distanceChart = ChartFactory.b(
                getActivity(), // context
                distanceDataset, // dataset
                distanceRenderer, // renderer
                BarChart.a_2.DEFAULT // type
        );
        distanceChart.refreshDrawableState();
        distanceChart.a();
        ((LinearLayout) getActivity().findViewById(R.id.chart_stats_distance)).removeAllViews();
        ((LinearLayout) getActivity().findViewById(R.id.chart_stats_distance)).addView(distanceChart);

        // liters
        litersDataset.a(0, litersSeries);
        litersChart = ChartFactory.b(
                getActivity(), // context
                litersDataset, // dataset
                litersRenderer, // renderer
                BarChart.a_2.DEFAULT // type
        );
        litersChart.refreshDrawableState();
        litersChart.a();
        ((LinearLayout) getActivity().findViewById(R.id.chart_stats_liters)).removeAllViews();
        ((LinearLayout) getActivity().findViewById(R.id.chart_stats_liters)).addView(litersChart);

        // hours
        hoursDataset.a(0, hoursSeries);
        hoursChart = ChartFactory.b(
                getActivity(), // context
                hoursDataset, // dataset
                hoursRenderer, // renderer
                BarChart.a_2.DEFAULT // type
        );
        hoursChart.refreshDrawableState();
        hoursChart.a();
        ((LinearLayout) getActivity().findViewById(R.id.chart_stats_hours)).removeAllViews();
        ((LinearLayout) getActivity().findViewById(R.id.chart_stats_hours)).addView(hoursChart);

        // consumption
        consumptionDataset.a(0, consumptionSeries);
        // The consumption chart is attached even when no record has enough distance, in which case
        // its series stays empty.
        consumptionChart = ChartFactory.b(
                getActivity(), // context
                consumptionDataset, // dataset
                consumptionRenderer, // renderer
                BarChart.a_2.DEFAULT // type
        );
        consumptionChart.refreshDrawableState();
        consumptionChart.a();
        ((LinearLayout) getActivity().findViewById(R.id.chart_stats_consumption)).removeAllViews();
        ((LinearLayout) getActivity().findViewById(R.id.chart_stats_consumption)).addView(consumptionChart);

        // avg speed
        speedDataset.a(0, speedSeries);
        // The speed chart likewise gets its view before any data arrives; updateCharts fills it
        // and calls a() again afterwards.
        speedChart = ChartFactory.b(
                getActivity(), // context
                speedDataset, // dataset
                speedRenderer, // renderer
                BarChart.a_2.DEFAULT // type
        );
        speedChart.refreshDrawableState();
        speedChart.a();
        ((LinearLayout) getActivity().findViewById(R.id.chart_stats_speed)).removeAllViews();
        ((LinearLayout) getActivity().findViewById(R.id.chart_stats_speed)).addView(speedChart);


        // deterioration
        deteriorationDataset.a(0, deteriorationSeries);
        // ChartFactory.c takes no type argument, so deterioration and run hours are built by a
        // different factory method from the ten charts above.
        deteriorationChart = ChartFactory.c(
                getActivity(), // context
                deteriorationDataset, // dataset
                deteriorationRenderer // renderer
        );
        deteriorationChart.refreshDrawableState();
        deteriorationChart.a();
        ((LinearLayout) getActivity().findViewById(R.id.chart_stats_deterioration)).removeAllViews();
        ((LinearLayout) getActivity().findViewById(R.id.chart_stats_deterioration)).addView(deteriorationChart);

        // run hours
        runHoursDataset.a(0, runHoursSeries);
        // Same factory call as deterioration, with the run hours dataset and renderer.
        runHoursChart = ChartFactory.c(
                getActivity(), // context
                runHoursDataset, // dataset
                runHoursRenderer // renderer
        );
        runHoursChart.refreshDrawableState();
        runHoursChart.a();
        ((LinearLayout) getActivity().findViewById(R.id.chart_stats_runhours)).removeAllViews();
        ((LinearLayout) getActivity().findViewById(R.id.chart_stats_runhours)).addView(runHoursChart);

    }


    /**
     * Refreshes every chart from the database. Styles and chart views are rebuilt first, then all
     * records are read and each one gets one x position in every series, bounds are adjusted to
     * the data, and finally the x range end is set and each chart repainted. Because it adds views
     * it must run on the UI thread, after onCreate and once the layout is attached to the
     * activity.
     */
    public void updateCharts() {
        // rebuild chart styles
        initChartStyles();

        // rebind data
        attachCharts();

        // get consumption correction factor
        SharedPreferences preferences = getContext().getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE);
        // Read from the same "cvtz50settings" file as settings, widened to double, and defaulting
        // to 1, which leaves volumes unchanged. It multiplies liters for both the liters and the
        // consumption charts, so 1.1 turns 50 raw liters into 55.
        Double consumptionCorrection = (double)preferences.getFloat("cvtz50ConsumptionCorrection", 1f);

        // read data
        StatsDatabase db = new StatsDatabase(getContext());
        // All records are loaded and the database is closed before the loop, so the loop works
        // only on this list, and each record's x position follows its place in the list.
        ArrayList<StatsDatabase.StatsRecord> records = db.readAllRecords();
        db.close();

        // clear existing data
        int i = 0;
        tempAvgSeries.b();
        tempMaxSeries.b();
        tempAvgMaxRenderer.e1(0);

        coldSeries.b();
        okSeries.b();
        hotSeries.b();
        tempDistRenderer.e1(0);

        avgMinAvgSeries.b();
        avgMinMinSeries.b();
        priPrsRenderer.e1(0);

        percentageSeries.b();
        percentageRenderer.e1(0);

        countSeries.b();
        countRenderer.e1(0);

        distanceSeries.b();
        distanceRenderer.e1(0);

        litersSeries.b();
        litersRenderer.e1(0);

        hoursSeries.b();
        hoursRenderer.e1(0);

        consumptionSeries.b();
        consumptionRenderer.e1(0);

        speedSeries.b();
        speedRenderer.e1(0);

        deteriorationSeries.b();
        deteriorationRenderer.e1(0);

        runHoursSeries.b();
        runHoursRenderer.e1(0);

        for (StatsDatabase.StatsRecord r: records) {
            // Incremented before use, so the first record sits at x = 1 and x = 0 is never used.
            i++; // increment position on x-axis
            // date label
            String dateLabel = new SimpleDateFormat("MM''yy").format(new GregorianCalendar(r.year, r.month, 15).getTime());
            // temperature avg max
            int tAvg = unitHelper.toDisplayTemperature((int) r.temperatureAvg);
            tempAvgSeries.a(i, tAvg);
            if (tAvg + 10 > tempAvgMaxRenderer.r0()) tempAvgMaxRenderer.l1(tAvg + 10);
            if (tAvg - 10 < tempAvgMaxRenderer.t0()) tempAvgMaxRenderer.n1(tAvg - 10);
            // The maximum is checked against the same renderer as the average, so one pair of
            // bounds must fit both series.
            int tMax = unitHelper.toDisplayTemperature(r.temperatureMax);
            tempMaxSeries.a(i, tMax);
            if (tMax + 10 > tempAvgMaxRenderer.r0()) tempAvgMaxRenderer.l1(tMax + 10);
            if (tMax - 10 < tempAvgMaxRenderer.t0()) tempAvgMaxRenderer.n1(tMax - 10);
            // Every record labels its x position on this chart, while some other charts skip
            // records that lack data.
            tempAvgMaxRenderer.U(i, dateLabel);

            // temperature distribution
            int tCold = r.temperatureColdCount;
            int tOk = r.temperatureOkCount;
            int tHot = r.temperatureHotCount;
            // A record with no temperature counts adds no point and no label here, leaving its x
            // position empty in this chart only. The check also prevents a division by zero.
            if (tCold + tOk + tHot != 0) {
                // Integer arithmetic truncates before the result becomes double. Counts of 1, 1
                // and 1 give 33 each, and 2, 1 and 0 give 66, 33 and 0, so the three shares can
                // add up to less than 100.
                double tColdPercent = (tCold * 100) / (tCold + tOk + tHot);
                double tOkPercent = (tOk * 100) / (tCold + tOk + tHot);
                double tHotPercent = (tHot * 100) / (tCold + tOk + tHot);
                coldSeries.a(i, tColdPercent);
                okSeries.a(i, tOkPercent);
                hotSeries.a(i, tHotPercent);
                tempDistRenderer.U(i, dateLabel);
            }

            // primary pressure avg min
            avgMinAvgSeries.a(i, r.step4PriPrsAvg);
            if (r.step4PriPrsAvg + 0.1 > priPrsRenderer.r0())
                priPrsRenderer.l1(r.step4PriPrsAvg + 0.1);
            if (r.step4PriPrsAvg - 0.1 < priPrsRenderer.t0())
                priPrsRenderer.n1(r.step4PriPrsAvg - 0.1);
            avgMinMinSeries.a(i, r.step4PriPrsMin);
            if (r.step4PriPrsMin + 0.1 > priPrsRenderer.r0())
                priPrsRenderer.l1(r.step4PriPrsMin + 0.1);
            if (r.step4PriPrsMin - 0.1 < priPrsRenderer.t0())
                priPrsRenderer.n1(r.step4PriPrsMin - 0.1);
            // If t0() reports a value below zero, 0 is passed to n1. Without this, a minimum of
            // 0.05 would leave -0.05 from the margin rule.
            if (priPrsRenderer.t0() < 0)
                priPrsRenderer.n1(0);
            priPrsRenderer.U(i, dateLabel);

            // step4 percentage
            if (r.step4PercentTotal != 0) {
                // Example: 45 successes out of a total of 60 gives 75.
                double percentage = (r.step4PercentSuccess * 100) / r.step4PercentTotal;
                percentageSeries.a(i, percentage);
                percentageRenderer.U(i, dateLabel);
            }

            // step196 count
            countSeries.a(i, r.step196Total);
            if (r.step196Total + 10 > countRenderer.r0())
                countRenderer.l1(r.step196Total + 10);
            countRenderer.U(i, dateLabel);

            // distance
            double d = unitHelper.toDisplayDistance(r.distance + r.distanceCvtOnly);
            distanceSeries.a(i, d);
            if (d + 10f > distanceRenderer.r0())
                distanceRenderer.l1(d + 10f);
            distanceRenderer.U(i, dateLabel);

            // liters
            double liters = unitHelper.toDisplayVolume(r.liters * consumptionCorrection);
            litersSeries.a(i, liters);
            if (liters + 10f > litersRenderer.r0())
                litersRenderer.l1(liters + 10f);
            litersRenderer.U(i, dateLabel);

            // hours
            double h = r.hours + r.hoursCvtOnly;
            hoursSeries.a(i, h);
            if (h + 10f > hoursRenderer.r0())
                hoursRenderer.l1(h + 10f);
            hoursRenderer.U(i, dateLabel);

            // consumption
            if (r.distance > 0.1) {
                double c = unitHelper.toDisplayConsumption((100d * r.liters * consumptionCorrection) / r.distance);
                consumptionSeries.a(i, c);
                if (c + 2f > consumptionRenderer.r0())
                    consumptionRenderer.l1(c + 2f);
                consumptionRenderer.U(i, dateLabel);
            }

            // avg speed
            if (h > 0.01) {
                double s = d / h;
                speedSeries.a(i, s);
                if (s + 10 > speedRenderer.r0())
                    speedRenderer.l1(s + 10);
                speedRenderer.U(i, dateLabel);
            }

            // deterioration
            deteriorationSeries.a(i, r.deterioration);
            if (r.deterioration + 10 > deteriorationRenderer.r0())
                deteriorationRenderer.l1(r.deterioration + 10);
            deteriorationRenderer.U(i, dateLabel);

            // runhours
            runHoursSeries.a(i, r.runHours);
            if (r.runHours + 10.0 > runHoursRenderer.r0())
                runHoursRenderer.l1(r.runHours + 10.0);
            runHoursRenderer.U(i, dateLabel);
        }

        // update renderers with one position past the last record and repaint charts
           tempAvgMaxRenderer.c1(i+1);
        tempAvgMaxChart.a();

           tempDistRenderer.c1(i+1);
        tempDistChart.a();

           priPrsRenderer.c1(i+1);
        priPrsChart.a();

           percentageRenderer.c1(i+1);
        percentageChart.a();

           countRenderer.c1(i+1);
        countChart.a();

           distanceRenderer.c1(i+1);
        distanceChart.a();

           litersRenderer.c1(i+1);
        litersChart.a();

           hoursRenderer.c1(i+1);
        hoursChart.a();

           consumptionRenderer.c1(i+1);
        consumptionChart.a();

           speedRenderer.c1(i+1);
        speedChart.a();

           deteriorationRenderer.c1(i+1);
        deteriorationChart.a();

           runHoursRenderer.c1(i+1);
        runHoursChart.a();

    }

    /**
     * Appends unit strings to five title TextViews of the inflated layout, using the unitHelper
     * built in onCreate. TextView.append keeps the text from the layout, so each title reads as
     * its resource text followed by the unit.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // append units to the chart titles
        ((TextView) view.findViewById(R.id.textViewStatsTitle_temperature_avg_max)).append(unitHelper.getTemperatureUnit());
        ((TextView) view.findViewById(R.id.textViewStatsTitle_distance)).append(unitHelper.getDistanceUnit());
        ((TextView) view.findViewById(R.id.textViewStatsTitle_liters)).append(unitHelper.getVolumeUnit());
        ((TextView) view.findViewById(R.id.textViewStatsTitle_consumption)).append(unitHelper.getConsumptionUnit());
        ((TextView) view.findViewById(R.id.textViewStatsTitle_speed)).append(unitHelper.getSpeedUnit());
        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * Only forwards to the superclass.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    /**
     * Runs before the view exists. getContext() is available because a fragment is attached before
     * onCreate. The imperial flag defaults to false and is read only here, so it fixes the units
     * for this instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        settings = getContext().getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE);
        unitHelper = new UnitConverter.UnitPreferences(getContext(), settings.getBoolean("cvtz50unitsImperial", false));

        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the statistics layout without attaching it, because the framework adds the returned
     * view to the container itself. attachCharts later puts the chart views into containers inside
     * it.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_report_statistics, container, false);

        return view;
    }

    /**
     * Only forwards to the superclass and leaves the static chart fields unchanged.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
