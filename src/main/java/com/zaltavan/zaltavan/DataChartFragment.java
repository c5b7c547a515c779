/*
 * Plots one selected vehicle parameter against vehicle speed on a two-scale AChartEngine line
 * chart, and shows the latest value and a title above it. onCreate builds the shared renderer, the
 * two series renderers and the two series. onViewCreated builds the data set and the chart view,
 * and routes clicks on the title and value to the host's ChartListener. selectChart chooses the
 * parameter, its starting Y range, number format and title, then clears the series and replays the
 * buffered samples. addSample keeps a rolling buffer of up to 200 samples, adds one point to each
 * series, and slides a 200-point X window. selectChart and addSample need onCreate and
 * onViewCreated to have run first, because they use the renderer, the series, both text views and
 * the buffer.
 */
package com.zaltavan.zaltavan;

import android.app.Activity;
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

import java.util.ArrayDeque;

import org.achartengine.ChartFactory;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class DataChartFragment extends Fragment
{
    /**
     * These are static, so they are shared by every instance of this fragment. onCreate replaces
     * them each time it runs, but for the data set, which onViewCreated makes anew.
     */
    private static XYMultipleSeriesDataset dataSet;
    private static XYMultipleSeriesRenderer renderer;
    private org.achartengine.GraphicalView chartView; // per instance: it holds the activity's context
    private static XYSeriesRenderer firstRenderer;
    private static XYSeries firstSeries;
    private static XYSeriesRenderer secondRenderer;
    private static XYSeries secondSeries;

    /**
     * Host activity cast in onAttach and cleared in onDetach; clicks on the title or value text
     * are passed to its onChartClick.
     */
    private ChartListener listener;
    /**
     * Found in onViewCreated; selectChart and addSample write to both, so neither may be called
     * before the view exists.
     */
    TextView titleView, valueView;
    View.OnClickListener clickListener;
    /**
     * Built in onCreate from the stored imperial flag; converts raw sample values for display and
     * supplies the unit suffixes added to titles.
     */
    private UnitConverter.UnitPreferences units;
    SharedPreferences preferences;
    /**
     * Rolling buffer of at most 200 accumulated samples, oldest first; selectChart replays it so a
     * newly chosen chart starts with history. It is made anew in onViewCreated, so a recreated
     * view starts with an empty buffer.
     */
    ArrayDeque<Cvtz50Fragment.Sample> recentSamples;

    /**
     * View id of the value field whose parameter is charted, or 0 for none; label, unit and
     * separator ids are all mapped to this one id by selectChart.
     */
    int selectedId = 0;
    double currentValue = 0.0;
    /**
     * X coordinate given to the next plotted point; it rises by one per plotted sample and
     * restarts at 0 in selectChart.
     */
    int pointIndex = 0;
    /**
     * Format applied to currentValue for the value text; selectChart sets it per parameter, and
     * the default case leaves the previous one in place.
     */
    String valueFormat = "%.2f";

    public void selectChart(int id)
    {
        // Only an exact match returns early; clicking, for example, textViewRpmLabel while
        // textViewRpm is charted does not match, so the chart is cleared and rebuilt from the
        // buffer.
        if (id == selectedId)
        {
            return;
        }

        selectedId = 0;

        // Both series restart empty and X restarts at 0, so the replay below lays the buffered
        // samples out as points 0, 1, 2 and so on.
        firstSeries.clear();
        secondSeries.clear();
        pointIndex = 0;

        String title;

        // Maps each clicked id to one parameter and sets its title, value format and starting Y
        // range on scale 0, the parameter axis; scale 1 is speed. These ranges are only starting
        // points, since addSample widens some of them. An unknown id takes the default branch:
        // selectedId 0 and an empty title, with the previous format and Y range left as they were,
        // and addSample then plots nothing.
        switch (id)
        {
            default:
                selectedId = 0;
                title = "";
                break;
            case R.id.textViewTorqueConverterRatio:
            case R.id.textViewTorqueConverterRatioLabel:
                selectedId = R.id.textViewTorqueConverterRatio;
                title = getString(R.string.data_chart_trq_rto);
                valueFormat = "%.2f";

                renderer.setYAxisMin(0.0, 0);
                renderer.setYAxisMax(2.0, 0);
                break;
            case R.id.textViewFinalTorque:
            case R.id.textViewFinalTorqueUnits:
            case R.id.textViewFinalTorqueLabel:
                selectedId = R.id.textViewFinalTorque;
                title = getString(R.string.data_chart_final_torque);
                valueFormat = "%.0f";

                renderer.setYAxisMin(-500.0, 0);
                renderer.setYAxisMax(2500.0, 0);
                break;
            case R.id.textViewEngineTorque:
            case R.id.textViewEngineTorqueUnits:
                selectedId = R.id.textViewEngineTorque;
                title = getString(R.string.data_chart_engine_torque);
                valueFormat = "%.1f";

                renderer.setYAxisMin(-100.0, 0);
                renderer.setYAxisMax(350.0, 0);
                break;
            case R.id.textViewRpm:
            case R.id.textViewRpmLabel:
                selectedId = R.id.textViewRpm;
                title = getString(R.string.data_chart_engine_speed);
                valueFormat = "%.0f";

                renderer.setYAxisMin(0.0, 0);
                renderer.setYAxisMax(7000.0, 0);
                break;
            case R.id.textViewGSpeed:
            case R.id.textViewGSpeedLabel:
                selectedId = R.id.textViewGSpeed;
                title = getString(R.string.data_chart_g_speed);
                valueFormat = "%.2f";

                renderer.setYAxisMin(-1.5, 0);
                renderer.setYAxisMax(0.5, 0);
                break;
            case R.id.textViewDGearRatio:
                selectedId = R.id.textViewDGearRatio;
                title = getString(R.string.data_chart_gear_ratio_target);
                valueFormat = "%.2f";

                renderer.setYAxisMin(0.0, 0);
                renderer.setYAxisMax(2.5, 0);
                break;
            case R.id.textViewGearRatio:
            case R.id.textViewGearRatioLabel:
                selectedId = R.id.textViewGearRatio;
                title = getString(R.string.data_chart_gear_ratio);
                valueFormat = "%.2f";

                renderer.setYAxisMin(0.0, 0);
                renderer.setYAxisMax(2.5, 0);
                break;
            case R.id.textViewSlipRev:
            case R.id.textViewSlipRevLabel:
            case R.id.textViewSlipRevUnits:
                selectedId = R.id.textViewSlipRev;
                title = getString(R.string.data_chart_slip_rev);
                valueFormat = "%.0f";

                renderer.setYAxisMin(-150.0, 0);
                renderer.setYAxisMax(150.0, 0);
                break;
            case R.id.textViewVirtualGear:
            case R.id.textViewVirtualGearLabel:
                selectedId = R.id.textViewVirtualGear;
                title = getString(R.string.data_chart_virtual_gear);
                valueFormat = "%.0f";

                renderer.setYAxisMin(-1.0, 0);
                renderer.setYAxisMax(7.0, 0);
                break;
            case R.id.textViewLuPrs:
            case R.id.textViewLuPrsLabel:
            case R.id.textViewLuPrsUnits:
                selectedId = R.id.textViewLuPrs;
                title = getString(R.string.data_chart_lu_prs);
                valueFormat = "%.2f";

                renderer.setYAxisMin(-1.5, 0);
                renderer.setYAxisMax(1.5, 0);
                break;
            case R.id.textViewPriPrs:
            case R.id.textViewPriPrsLabel:
                selectedId = R.id.textViewPriPrs;
                title = getString(R.string.data_chart_pri_prs);
                valueFormat = "%.2f";

                renderer.setYAxisMin(0.0, 0);
                renderer.setYAxisMax(6.3, 0);
                break;
            case R.id.textViewSecPrs:
            case R.id.textViewSecPrsLabel:
                selectedId = R.id.textViewSecPrs;
                title = getString(R.string.data_chart_sec_prs);
                valueFormat = "%.2f";

                renderer.setYAxisMin(0.0, 0);
                renderer.setYAxisMax(6.3, 0);
                break;
            case R.id.textViewSecPrsTarget:
            case R.id.textViewSecPrsTargetLabel:
                selectedId = R.id.textViewSecPrsTarget;
                title = getString(R.string.data_chart_sec_prs_target);
                valueFormat = "%.2f";

                renderer.setYAxisMin(0.0, 0);
                renderer.setYAxisMax(6.3, 0);
                break;
            case R.id.textViewLinePrs:
            case R.id.textViewLinePrsLabel:
                selectedId = R.id.textViewLinePrs;
                title = getString(R.string.data_chart_line_prs);
                valueFormat = "%.2f";

                renderer.setYAxisMin(0.0, 0);
                renderer.setYAxisMax(6.3, 0);
                break;
            case R.id.textViewClutchLockup:
            case R.id.textViewClutchLockupLabel:
                selectedId = R.id.textViewClutchLockup;
                title = getString(R.string.data_chart_clutch_lockup);
                valueFormat = "%.2f";

                renderer.setYAxisMin(0.0, 0);
                renderer.setYAxisMax(1.0, 0);
                break;
            case R.id.textViewDStepMotor:
                selectedId = R.id.textViewDStepMotor;
                title = getString(R.string.data_chart_stm_step_target);
                valueFormat = "%.0f";

                renderer.setYAxisMin(-30.0, 0);
                renderer.setYAxisMax(210.0, 0);
                break;
            case R.id.textViewStepMotor:
            case R.id.textViewStepMotorLabel:
                selectedId = R.id.textViewStepMotor;
                title = getString(R.string.data_chart_stm_step);
                valueFormat = "%.0f";

                renderer.setYAxisMin(-30.0, 0);
                renderer.setYAxisMax(210.0, 0);
                break;
            case R.id.textViewAccelerator:
            case R.id.textViewAcceleratorLabel:
                selectedId = R.id.textViewAccelerator;
                title = getString(R.string.data_chart_accelerator);
                valueFormat = "%.1f";

                renderer.setYAxisMin(0.0, 0);
                renderer.setYAxisMax(8.0, 0);
                break;
            case R.id.textViewEngineHorsePower:
            case R.id.textViewEngineHorsePowerLabel:
                selectedId = R.id.textViewEngineHorsePower;
                title = getString(R.string.data_chart_horse_power);
                valueFormat = "%.0f";

                renderer.setYAxisMin(-100.0, 0);
                renderer.setYAxisMax(270.0, 0);
                break;
            case R.id.textViewAwdCurrent:
            case R.id.textViewAwdCurrentLabel:
                selectedId = R.id.textViewAwdCurrent;
                title = getString(R.string.data_chart_awd_lock);
                valueFormat = "%.2f";

                renderer.setYAxisMin(0.0, 0);
                renderer.setYAxisMax(2.0, 0);
                break;
            case R.id.textViewBatteryVoltage:
            case R.id.textViewBatteryVoltageLabel:
                selectedId = R.id.textViewBatteryVoltage;
                title = getString(R.string.data_chart_battery);
                valueFormat = "%.1f";

                renderer.setYAxisMin(8.0, 0);
                renderer.setYAxisMax(15.0, 0);
                break;
            case R.id.textViewBatteryVoltageUnits:
            case R.id.textViewBatteryVoltageElm:
                selectedId = R.id.textViewBatteryVoltageElm;
                title = getString(R.string.data_chart_battery_elm);
                valueFormat = "%.1f";

                renderer.setYAxisMin(8.0, 0);
                renderer.setYAxisMax(15.0, 0);
                break;
            case R.id.textViewConsumptionLH:
            case R.id.textViewConsumptionLHUnits:
                selectedId = R.id.textViewConsumptionLH;
                // The unit suffix comes from units, so the title names the same unit that
                // toDisplayVolume produces in addSample.
                title = getString(R.string.data_chart_consumption_lh) + units.getConsumptionHourUnit();
                valueFormat = "%.1f";

                renderer.setYAxisMin(0.0, 0);
                renderer.setYAxisMax(30.0, 0);
                break;
            case R.id.textViewConsumptionL100Km:
            case R.id.textViewConsumptionL100KmLabel:
                selectedId = R.id.textViewConsumptionL100Km;
                title = getString(R.string.data_chart_consumption_l100km) + units.getConsumptionUnit();
                valueFormat = "%.1f";

                renderer.setYAxisMin(0.0, 0);
                renderer.setYAxisMax(30.0, 0);
                break;
            case R.id.textViewHO2S2B1:
                selectedId = R.id.textViewHO2S2B1;
                title = getString(R.string.data_chart_HO2S2B1);
                valueFormat = "%.2f";

                renderer.setYAxisMin(0.0, 0);
                renderer.setYAxisMax(1.0, 0);
                break;
            case R.id.textViewHO2S2B2:
                selectedId = R.id.textViewHO2S2B2;
                title = getString(R.string.data_chart_HO2S2B2);
                valueFormat = "%.2f";

                renderer.setYAxisMin(0.0, 0);
                renderer.setYAxisMax(1.0, 0);
                break;
            case R.id.textViewAfSen1B1:
                selectedId = R.id.textViewAfSen1B1;
                title = getString(R.string.data_chart_AfSen1B1);
                valueFormat = "%.2f";

                renderer.setYAxisMin(1.0, 0);
                renderer.setYAxisMax(2.0, 0);
                break;
            case R.id.textViewAfSen1B2:
                selectedId = R.id.textViewAfSen1B2;
                title = getString(R.string.data_chart_AfSen1B2);
                valueFormat = "%.2f";

                renderer.setYAxisMin(1.0, 0);
                renderer.setYAxisMax(2.0, 0);
                break;
            case R.id.textViewDeterioration:
            case R.id.textViewDeteriorationLabel:
                selectedId = R.id.textViewDeterioration;
                title = getString(R.string.data_chart_deterioration);
                valueFormat = "%.0f";

                renderer.setYAxisMin(0.0, 0);
                renderer.setYAxisMax(100.0, 0);
                break;
            case R.id.textViewCvtTemp:
            case R.id.textViewCvtTempCount:
            case R.id.textViewCvtTempLabel:
            case R.id.textViewCvtTempSeparator:
                selectedId = R.id.textViewCvtTemp;
                title = getString(R.string.data_chart_cvt_temperature) + units.getTemperatureUnit();
                valueFormat = "%.0f";

                renderer.setYAxisMin(-10.0, 0);
                renderer.setYAxisMax(110.0, 0);
                break;
            case R.id.textViewEngineTemp:
            case R.id.textViewEngineTempLabel:
                selectedId = R.id.textViewEngineTemp;
                title = getString(R.string.data_chart_engine_temperature) + units.getTemperatureUnit();
                valueFormat = "%.0f";

                renderer.setYAxisMin(-10.0, 0);
                renderer.setYAxisMax(110.0, 0);
                break;
            case R.id.textViewIntakeTemp:
            case R.id.textViewIntakeTempLabel:
                selectedId = R.id.textViewIntakeTemp;
                title = getString(R.string.data_chart_intake_temperature) + units.getTemperatureUnit();
                valueFormat = "%.0f";

                renderer.setYAxisMin(-10.0, 0);
                renderer.setYAxisMax(110.0, 0);
                break;
            case R.id.textViewFuelLevelSePercent:
            case R.id.textViewFuelLevelSeUnits:
                selectedId = R.id.textViewFuelLevelSePercent;
                title = getString(R.string.data_chart_fuel_level);
                valueFormat = "%.0f";

                renderer.setYAxisMin(0.0, 0);
                renderer.setYAxisMax(100.0, 0);
                break;
            case R.id.textViewSpeed:
            case R.id.textViewSpeedUnits:
                selectedId = R.id.textViewSpeed;
                title = getString(R.string.data_chart_speed) + units.getSpeedUnit();
                valueFormat = "%.0f";

                renderer.setYAxisMin(0.0, 0);
                renderer.setYAxisMax(200.0, 0);
                break;
        }

        // The asterisk stays only when nothing is plotted during the replay, that is when the
        // buffer is empty or no parameter was matched; otherwise addSample overwrites it.
        valueView.setText("*");
        titleView.setText(title);
        // The same title labels the left-hand parameter axis and the red series.
        renderer.setYTitle(title, 0);
        firstSeries.setTitle(title);

        // Replays with accumulate false. Passing true would offer samples onto the deque being
        // iterated, which makes the ArrayDeque iterator fail. Example: with 150 buffered samples,
        // points 0 to 149 are plotted and pointIndex ends at 150.
        for (Cvtz50Fragment.Sample sample: recentSamples)
        {
            addSample(sample, false);
        }
    }

    // Добавляет значение для графика
    public void addSample(Cvtz50Fragment.Sample sample, boolean accumulate)
    {
        // When accumulating, the oldest samples are dropped until at most 199 remain, then the new
        // one is appended, so the buffer never holds more than 200. Example: a full buffer of 200
        // loses its first entry and ends at 200 again. Replays from selectChart pass false and
        // leave the buffer unchanged.
        if (accumulate)
        {
            while (recentSamples.size() > 199)
            {
                recentSamples.pollFirst();
            }

            recentSamples.offerLast(sample);
        }

        // With nothing selected the sample is still buffered above, so choosing a chart later
        // shows it.
        if (selectedId == 0)
        {
            return;
        }

        // Reads the field for the selected parameter into currentValue. Several cases also widen
        // the scale 0 Y range to fit the value: some on both ends, and AWD current, the battery
        // voltages, deterioration and speed only upward. A widened range stays until selectChart
        // sets the range again. An id with no case here clears the selection and returns without
        // plotting.
        switch (selectedId)
        {
            default:
                selectedId = 0;
                return;
            case R.id.textViewTorqueConverterRatio:
                currentValue = sample.torqueConverterRatio;
                break;
            case R.id.textViewFinalTorque:
                currentValue = sample.finalTorque;

                // Example: with the starting range of -500 to 2500, a final torque of -620 moves
                // the minimum to -620, and a later 2700 moves the maximum to 2700.
                if (currentValue < renderer.getYAxisMin(0))
                {
                    renderer.setYAxisMin(currentValue, 0);
                }

                if (currentValue > renderer.getYAxisMax(0))
                {
                    renderer.setYAxisMax(currentValue, 0);
                }
                break;
            case R.id.textViewEngineTorque:
                currentValue = sample.engineTorque;
                break;
            case R.id.textViewRpm:
                // engineRpm is used when it is positive, otherwise rpm. Example: engineRpm 0 and
                // rpm 850 plots 850.
                if (sample.engineRpm > 0)
                {
                    currentValue = sample.engineRpm;
                }
                else
                {
                    currentValue = sample.rpm;
                }
                break;
            case R.id.textViewGSpeed:
                currentValue = sample.gSpeed;

                if (currentValue < renderer.getYAxisMin(0))
                {
                    renderer.setYAxisMin(currentValue, 0);
                }

                if (currentValue > renderer.getYAxisMax(0))
                {
                    renderer.setYAxisMax(currentValue, 0);
                }
                break;
            case R.id.textViewDGearRatio:
                currentValue = sample.targetGearRatio;
                break;
            case R.id.textViewGearRatio:
                currentValue = sample.gearRatio;
                break;
            case R.id.textViewSlipRev:
                currentValue = sample.slipRev;
                break;
            case R.id.textViewVirtualGear:
                currentValue = sample.virtualGear;
                break;
            case R.id.textViewLuPrs:
                currentValue = sample.luPressure;
                break;
            case R.id.textViewPriPrs:
                currentValue = sample.primaryPressure;
                break;
            case R.id.textViewSecPrs:
                currentValue = sample.secondaryPressure;
                break;
            case R.id.textViewSecPrsTarget:
                currentValue = sample.secondaryPressureTarget;
                break;
            case R.id.textViewLinePrs:
                currentValue = sample.linePressure;
                break;
            case R.id.textViewClutchLockup:
                currentValue = sample.clutchLockup;
                break;
            case R.id.textViewDStepMotor:
                currentValue = sample.targetStepMotor;
                break;
            case R.id.textViewStepMotor:
                currentValue = sample.stepMotor;
                break;
            case R.id.textViewAccelerator:
                currentValue = sample.accelerator;
                break;
            case R.id.textViewEngineHorsePower:
                currentValue = sample.horsePower;
                break;
            case R.id.textViewAwdCurrent:
                currentValue = sample.awdCurrent;

                if (currentValue > renderer.getYAxisMax(0))
                {
                    renderer.setYAxisMax(currentValue, 0);
                }
                break;
            case R.id.textViewBatteryVoltage:
                currentValue = sample.batteryVoltage;

                if (currentValue > renderer.getYAxisMax(0))
                {
                    renderer.setYAxisMax(currentValue, 0);
                }
                break;
            case R.id.textViewBatteryVoltageElm:
                currentValue = sample.batteryVoltageElm;

                if (currentValue > renderer.getYAxisMax(0))
                {
                    renderer.setYAxisMax(currentValue, 0);
                }
                break;
            case R.id.textViewConsumptionLH:
                currentValue = units.toDisplayVolume(sample.consumptionLh);

                // The maximum grows only for values under 100. Example: from the starting 30, a
                // value of 45 raises it to 45, but a spike of 120 leaves it where it was.
                if (currentValue > renderer.getYAxisMax(0) && currentValue < 100.0)
                {
                    renderer.setYAxisMax(currentValue, 0);
                }
                break;
            case R.id.textViewConsumptionL100Km:
                currentValue = units.toDisplayConsumption(sample.consumptionL100Km);

                // In imperial units the maximum is never raised, so it stays at the 30 set by
                // selectChart unless another selection changed it.
                if (!units.isImperial() && currentValue > renderer.getYAxisMax(0) && currentValue < 100.0)
                {
                    renderer.setYAxisMax(currentValue, 0);
                }
                break;
            case R.id.textViewDeterioration:
                currentValue = sample.deterioration;

                if (currentValue > renderer.getYAxisMax(0))
                {
                    renderer.setYAxisMax(currentValue, 0);
                }
                break;
            case R.id.textViewHO2S2B1:
                currentValue = sample.ho2s2B1;

                if (currentValue < renderer.getYAxisMin(0))
                {
                    renderer.setYAxisMin(currentValue, 0);
                }

                if (currentValue > renderer.getYAxisMax(0))
                {
                    renderer.setYAxisMax(currentValue, 0);
                }
                break;
            case R.id.textViewHO2S2B2:
                currentValue = sample.ho2s2B2;

                if (currentValue < renderer.getYAxisMin(0))
                {
                    renderer.setYAxisMin(currentValue, 0);
                }

                if (currentValue > renderer.getYAxisMax(0))
                {
                    renderer.setYAxisMax(currentValue, 0);
                }
                break;
            case R.id.textViewAfSen1B1:
                currentValue = sample.afSen1B1;

                if (currentValue < renderer.getYAxisMin(0))
                {
                    renderer.setYAxisMin(currentValue, 0);
                }

                if (currentValue > renderer.getYAxisMax(0))
                {
                    renderer.setYAxisMax(currentValue, 0);
                }
                break;
            case R.id.textViewAfSen1B2:
                currentValue = sample.afSen1B2;

                if (currentValue < renderer.getYAxisMin(0))
                {
                    renderer.setYAxisMin(currentValue, 0);
                }

                if (currentValue > renderer.getYAxisMax(0))
                {
                    renderer.setYAxisMax(currentValue, 0);
                }
                break;
            case R.id.textViewEngineTemp:
                currentValue = units.toDisplayTemperature(sample.engineTemp);

                if (currentValue < renderer.getYAxisMin(0))
                {
                    renderer.setYAxisMin(currentValue, 0);
                }

                if (currentValue > renderer.getYAxisMax(0))
                {
                    renderer.setYAxisMax(currentValue, 0);
                }
                break;
            case R.id.textViewCvtTemp:
                currentValue = units.toDisplayTemperature(sample.cvtTemp);

                if (currentValue < renderer.getYAxisMin(0))
                {
                    renderer.setYAxisMin(currentValue, 0);
                }

                if (currentValue > renderer.getYAxisMax(0))
                {
                    renderer.setYAxisMax(currentValue, 0);
                }
                break;
            case R.id.textViewIntakeTemp:
                currentValue = units.toDisplayTemperature(sample.intakeTemp);

                if (currentValue < renderer.getYAxisMin(0))
                {
                    renderer.setYAxisMin(currentValue, 0);
                }

                if (currentValue > renderer.getYAxisMax(0))
                {
                    renderer.setYAxisMax(currentValue, 0);
                }
                break;
            case R.id.textViewFuelLevelSePercent:
                currentValue = sample.fuelLevel;
                break;
            case R.id.textViewSpeed:
                // Uses the same distance conversion as the speed series, so this curve and the
                // blue speed curve share units.
                currentValue = units.toDisplayDistance(sample.speed);

                if (currentValue > renderer.getYAxisMax(0))
                {
                    renderer.setYAxisMax(currentValue, 0);
                }
                break;
        }

        // Runs whatever parameter is selected. The speed axis, scale 1, starts at 0 to 200 from
        // onCreate and is raised when a converted speed exceeds 200. Example: 230 sets the maximum
        // to 230. It is never lowered here.
        if (units.toDisplayDistance(sample.speed) > 200)
        {
            renderer.setYAxisMax(units.toDisplayDistance(sample.speed), 1);
        }

        // String.format uses the default locale, so the decimal separator follows the device
        // settings.
        valueView.setText(String.format(valueFormat, currentValue));

        // Добавляет точки графикам
        firstSeries.add(pointIndex, currentValue);
        // The speed series gets a point at the same X as the parameter, so the two curves stay
        // aligned point for point.
        secondSeries.add(pointIndex, units.toDisplayDistance(sample.speed));

        // Удаляет старые точки
        if (firstSeries.getItemCount() > 200)
        {
            // Exactly one point is added per call, so removing the first one is enough to hold
            // each series at 200 points.
            firstSeries.remove(0);
        }

        if (secondSeries.getItemCount() > 200)
        {
            secondSeries.remove(0);
        }

        // Shows X from pointIndex minus 200 to pointIndex on both scales, which keeps the newest
        // point at the right edge. Example: pointIndex 250 shows 50 to 250, while pointIndex 10
        // shows -190 to 10. Because every call resets this window, a manual pan lasts only until
        // the next plotted sample.
        renderer.setXAxisMax(pointIndex, 0);
        renderer.setXAxisMax(pointIndex, 1);
        renderer.setXAxisMin(pointIndex - 200, 0);
        renderer.setXAxisMin(pointIndex - 200, 1);

        // Repaints before pointIndex advances, so the window set above matches the point just
        // added.
        chartView.repaint();

        // The next sample will be plotted one step to the right.
        pointIndex++;

        // The chart title spans the times of the oldest and newest buffered samples. It is
        // refreshed only when a point is plotted, and an empty buffer leaves the title unchanged.
        Cvtz50Fragment.Sample beginSample = recentSamples.peekFirst();
        Cvtz50Fragment.Sample endSample = recentSamples.peekLast();

        if (beginSample != null && endSample != null)
        {
            // Выводит время начала и конца отображаемого диапазона
            renderer.setChartTitle(beginSample.time + " — " + endSample.time);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_data_chart, container, false);
    }

    /**
     * Must be implemented by the host activity; onAttach enforces this with a cast.
     */
    public interface ChartListener
    {
        void onChartClick();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Both fields are used by selectChart and addSample, so they must be found here before
        // either method is called.
        titleView = view.findViewById(R.id.textViewChartTitle);
        valueView = view.findViewById(R.id.textViewDataValue);

        // The same handler serves both text views, so a click on either one asks the host to act
        // on the chart.
        clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // listener is nulled in onDetach, so this relies on clicks arriving only while the host
                // is attached.
                listener.onChartClick();
            }
        };

        // Only the title and value text take clicks here; the chart view gets no click handler in
        // this class.
        titleView.setOnClickListener(clickListener);
        valueView.setOnClickListener(clickListener);

        // The capacity of 200 matches the limit that addSample keeps.
        recentSamples = new ArrayDeque<>(200);

        // Series indexes must match the order in which the series renderers were added in
        // onCreate: 0 is the parameter (red), 1 is speed (blue).
        // A view made again without onCreate gets a new data set, so no series is added twice.
        dataSet = new XYMultipleSeriesDataset();
        dataSet.addSeries(0, firstSeries);
        dataSet.addSeries(1, secondSeries);

        // Needs the renderer and series that onCreate built, and the fragment lifecycle runs
        // onCreate before onViewCreated. The view is made from the activity's base context.
        chartView = ChartFactory.getLineChartView(getActivity().getBaseContext(), dataSet, renderer);

        // Draws the empty chart once; the view is then added to the chart container from the
        // layout.
        chartView.refreshDrawableState();
        chartView.repaint();

        ((LinearLayout) view.findViewById(R.id.chart)).addView(chartView);
    }

    @Override
    public void onAttach(Activity activity)
    {
        // The host is checked as soon as the fragment attaches, so a host that lacks ChartListener
        // fails at once rather than at the first click.
        super.onAttach(activity);

        try
        {
            // The cast is the only check; on failure a new ClassCastException is thrown whose
            // message includes the activity's toString.
            listener = (ChartListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Settings are read from the private "cvtz50settings" preferences file.
        preferences = requireContext().getSharedPreferences("cvtz50settings", Activity.MODE_PRIVATE);
        // Units are metric unless the stored imperial flag is true.
        units = new UnitConverter.UnitPreferences(requireContext(), preferences.getBoolean("cvtz50unitsImperial", false));

        // The stored font scale, 1.0 by default, multiplies every size below. Sizes are given in
        // points, 1/72 inch, and applyDimension turns them into pixels. Example: at scale 1 on a
        // screen with an xdpi of 320, the 5 pt text size becomes about 22 pixels.
        float scale = preferences.getFloat("cvtz50fontScaleCharts", 1.0f);
        DisplayMetrics displayMetrics = requireContext().getResources().getDisplayMetrics();

        float chartTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 5 * scale, displayMetrics);
        float parameterLineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 1 * scale, displayMetrics);
        float speedLineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 0.5f * scale, displayMetrics);

        // AChartEngine reads margins in the order top, left, bottom, right. The wider left and
        // right margins leave room for the parameter axis on one side and the speed axis on the
        // other.
        int[] margins =
        {
            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 6 * scale, displayMetrics),
            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 16 * scale, displayMetrics),
            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 6 * scale, displayMetrics),
            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 10 * scale, displayMetrics)
        };

        // Two scales: 0 for the selected parameter and 1 for speed.
        renderer = new XYMultipleSeriesRenderer(2);

        renderer.setGridColor(Color.parseColor("#88888888"));
        // The fixed margins and the text sizes of 20 set here are replaced further down by the
        // scaled values. Only the legend size keeps 20, and the legend is hidden.
        renderer.setMargins(new int[]{20, 50, 20, 50});

        renderer.setZoomButtonsVisible(false);

        renderer.setShowGrid(true);
        renderer.setYTitle("Parameter", 0);
        renderer.setYTitle(getString(R.string.data_chart_speed) + units.getSpeedUnit(), 1);
        renderer.setAxisTitleTextSize(20);
        renderer.setLabelsTextSize(20);
        renderer.setLegendTextSize(20);
        renderer.setApplyBackgroundColor(true);
        renderer.setShowLegend(false);
        // Scale 0, the parameter, sits on the right and scale 1, speed, on the left. The label
        // colours match the red parameter line and the blue speed line.
        renderer.setYLabelsAlign(Paint.Align.RIGHT, 1);
        // Starting speed range; addSample raises the maximum when speed goes above 200.
        renderer.setYAxisMin(0, 1);
        renderer.setYAxisMax(200, 1);
        renderer.setBackgroundColor(Color.parseColor("#FF666666"));
        renderer.setYAxisAlign(Paint.Align.RIGHT, 0);
        renderer.setYAxisAlign(Paint.Align.LEFT, 1);
        renderer.setYLabelsColor(0, Color.parseColor("#FFFF0000"));
        renderer.setYLabelsColor(1, Color.parseColor("#FF1997E1"));
        // Alpha 0 makes the margin area transparent.
        renderer.setMarginsColor(Color.argb(0, 1, 1, 1));
        // Panning is allowed on both axes, but addSample resets the X window on each plotted
        // sample.
        renderer.setPanEnabled(true, true);
        renderer.setYLabels(9);
        renderer.setAxisTitleTextSize(chartTextSize);
        renderer.setLabelsTextSize(chartTextSize);
        renderer.setMargins(margins);

        firstRenderer = new XYSeriesRenderer();
        secondRenderer = new XYSeriesRenderer();

        firstRenderer.setColor(Color.parseColor("#FFFF0000"));
        secondRenderer.setColor(Color.parseColor("#FF1997E1"));

        // The order of adding matters: the first renderer draws series 0 and the second draws
        // series 1, matching the order in which onViewCreated adds the series to the data set.
        renderer.addSeriesRenderer(firstRenderer);
        renderer.addSeriesRenderer(secondRenderer);

        firstRenderer.setFillPoints(false);
        firstRenderer.setLineWidth(parameterLineWidth);
        secondRenderer.setFillPoints(false);
        secondRenderer.setLineWidth(speedLineWidth);

        // The second constructor argument binds each series to a scale: the parameter to scale 0
        // and speed to scale 1. selectChart later replaces the parameter series title.
        firstSeries = new XYSeries("Parameter", 0);
        secondSeries = new XYSeries("Speed", 1);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // After this, a click reaching the handler set in onViewCreated would find no listener.
        listener = null;
    }
}
