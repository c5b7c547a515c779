/*
 * Shows the latest sample as a column of text rows, one per entry in ROWS, and passes a tap on a
 * row to the host activity. onCreateView builds each row's label once, from its string and the
 * unit chosen in the stored settings, and sizes the text by the stored font scale. updateData then
 * rewrites every row as its label, a colon and the value formatted to the row's decimals. The last
 * sample is kept, so a recreated view, or a new instance given it through copyStateFrom, shows it
 * again in onViewCreated.
 */
package com.zaltavan.zaltavan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zaltavan.cvtz50demo.R;

// The live values screen: one text a value of the last sample; a tap on a value opens its chart.
public class ContentFragment extends Fragment {
    // Each row: the value's view, its label (the chart's title for the same id) and its decimals
    // (the chart's valueFormat for the same id).
    private static final int[][] ROWS = {
            {R.id.textViewTorqueConverterRatio, R.string.data_chart_trq_rto, 2},
            {R.id.textViewFinalTorque, R.string.data_chart_final_torque, 0},
            {R.id.textViewEngineTorque, R.string.data_chart_engine_torque, 1},
            {R.id.textViewRpm, R.string.data_chart_engine_speed, 0},
            {R.id.textViewGSpeed, R.string.data_chart_g_speed, 2},
            {R.id.textViewDGearRatio, R.string.data_chart_gear_ratio_target, 2},
            {R.id.textViewGearRatio, R.string.data_chart_gear_ratio, 2},
            {R.id.textViewSlipRev, R.string.data_chart_slip_rev, 0},
            {R.id.textViewVirtualGear, R.string.data_chart_virtual_gear, 0},
            {R.id.textViewLuPrs, R.string.data_chart_lu_prs, 2},
            {R.id.textViewPriPrs, R.string.data_chart_pri_prs, 2},
            {R.id.textViewSecPrs, R.string.data_chart_sec_prs, 2},
            {R.id.textViewSecPrsTarget, R.string.data_chart_sec_prs_target, 2},
            {R.id.textViewLinePrs, R.string.data_chart_line_prs, 2},
            {R.id.textViewClutchLockup, R.string.data_chart_clutch_lockup, 2},
            {R.id.textViewDStepMotor, R.string.data_chart_stm_step_target, 0},
            {R.id.textViewStepMotor, R.string.data_chart_stm_step, 0},
            {R.id.textViewAccelerator, R.string.data_chart_accelerator, 1},
            {R.id.textViewEngineHorsePower, R.string.data_chart_horse_power, 0},
            {R.id.textViewAwdCurrent, R.string.data_chart_awd_lock, 2},
            {R.id.textViewBatteryVoltage, R.string.data_chart_battery, 1},
            {R.id.textViewBatteryVoltageElm, R.string.data_chart_battery_elm, 1},
            {R.id.textViewConsumptionLH, R.string.data_chart_consumption_lh, 1},
            {R.id.textViewConsumptionL100Km, R.string.data_chart_consumption_l100km, 1},
            {R.id.textViewHO2S2B1, R.string.data_chart_HO2S2B1, 2},
            {R.id.textViewHO2S2B2, R.string.data_chart_HO2S2B2, 2},
            {R.id.textViewAfSen1B1, R.string.data_chart_AfSen1B1, 2},
            {R.id.textViewAfSen1B2, R.string.data_chart_AfSen1B2, 2},
            {R.id.textViewDeterioration, R.string.data_chart_deterioration, 0},
            {R.id.textViewCvtTemp, R.string.data_chart_cvt_temperature, 0},
            {R.id.textViewEngineTemp, R.string.data_chart_engine_temperature, 0},
            {R.id.textViewIntakeTemp, R.string.data_chart_intake_temperature, 0},
            {R.id.textViewFuelLevelSePercent, R.string.data_chart_fuel_level, 0},
            {R.id.textViewSpeed, R.string.data_chart_speed, 0}
    };

    /**
     * Implemented by the host activity, which receives the view id of the tapped row, always one
     * of the ids in ROWS.
     */
    public interface ContentListener {
        void onValueSelected(int viewId);
    }

    /**
     * Set in onAttach and read by every row's click listener.
     */
    private ContentListener listener;
    /**
     * Kept even while there is no view, so the values can be drawn once a view exists again.
     */
    private Cvtz50Fragment.Sample lastSample;
    /**
     * Built in onCreateView from the imperial setting. unit and value both read it, so they depend
     * on onCreateView having run.
     */
    private UnitConverter.UnitPreferences units;
    // Each row's label with its unit, made once with the view.
    private final String[] labels = new String[ROWS.length];

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ContentListener, or this cast throws ClassCastException when the
        // fragment attaches.
        listener = (ContentListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_content, container, false);
        // Opens the same settings file and keys that SettingsFragment writes.
        SharedPreferences preferences = requireContext().getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE);
        // Assigned before the row loop because unit() reads it for every label.
        units = new UnitConverter.UnitPreferences(requireContext(), preferences.getBoolean("cvtz50unitsImperial", false));
        // The text size follows the font scale setting; MainActivity rebuilds this fragment when it changes.
        float scale = preferences.getFloat("cvtz50fontScale", 1.0f);
        for (int i = 0; i < ROWS.length; i++) {
            TextView text = view.findViewById(ROWS[i][0]);
            // Uses a base of 18 sp times the scale, so a scale of 1.5 gives 27 sp.
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18 * scale);
            // Most rows get an empty unit. The speed row, for example, gets its title followed by
            // units.getSpeedUnit().
            labels[i] = getString(ROWS[i][1]) + unit(ROWS[i][0]);
            text.setText(labels[i]);
            // v.getId() is the row's own id from ROWS, since each listener sits on that row's
            // view.
            text.setOnClickListener(v -> listener.onValueSelected(v.getId()));
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // labels is filled by the time this runs, so a sample kept from before the view existed
        // can be drawn.
        if (lastSample != null) {
            updateData(lastSample);
        }
    }

    public void copyStateFrom(ContentFragment other) {
        // Copying from null or from itself is skipped. Only the sample is copied, because labels
        // and units are rebuilt with the view.
        if (other != null && other != this) {
            lastSample = other.lastSample;
        }
    }

    public void updateData(Cvtz50Fragment.Sample sample) {
        // Stored before the view check, so a sample that arrives while there is no view is drawn
        // later by onViewCreated.
        lastSample = sample;
        View view = getView();
        if (view == null) {
            return;
        }
        // Each row shows its label, ": " and the value with ROWS[i][2] decimals. For example,
        // decimals 2 build "%.2f", so 0.8765 shows as 0.88. String.format uses the default locale,
        // so the decimal separator follows it.
        for (int i = 0; i < ROWS.length; i++) {
            ((TextView) view.findViewById(ROWS[i][0])).setText(labels[i] + ": "
                    + String.format("%." + ROWS[i][2] + "f", value(sample, ROWS[i][0])));
        }
    }

    // The unit the chart appends to the title of the same id.
    private String unit(int id) {
        // Returns the unit text placed after a row's title. Rows not listed here carry no unit.
        switch (id) {
            case R.id.textViewConsumptionLH:
                return units.getConsumptionHourUnit();
            case R.id.textViewConsumptionL100Km:
                return units.getConsumptionUnit();
            case R.id.textViewCvtTemp:
            case R.id.textViewEngineTemp:
            case R.id.textViewIntakeTemp:
                return units.getTemperatureUnit();
            case R.id.textViewSpeed:
                return units.getSpeedUnit();
            default:
                return "";
        }
    }

    // The value the chart plots for the same id, in the display units.
    private double value(Cvtz50Fragment.Sample sample, int id) {
        // Picks the sample field for a row id. Temperatures, consumption and speed go through
        // units, so the number agrees with the unit in the label.
        switch (id) {
            case R.id.textViewTorqueConverterRatio:
                return sample.torqueConverterRatio;
            case R.id.textViewFinalTorque:
                return sample.finalTorque;
            case R.id.textViewEngineTorque:
                return sample.engineTorque;
            case R.id.textViewRpm:
                // engineRpm is shown when it is above zero. Zero or less falls back to rpm, so
                // engineRpm 0 with rpm 750 shows 750.
                return sample.engineRpm > 0 ? sample.engineRpm : sample.rpm;
            case R.id.textViewGSpeed:
                return sample.gSpeed;
            case R.id.textViewDGearRatio:
                return sample.targetGearRatio;
            case R.id.textViewGearRatio:
                return sample.gearRatio;
            case R.id.textViewSlipRev:
                return sample.slipRev;
            case R.id.textViewVirtualGear:
                return sample.virtualGear;
            case R.id.textViewLuPrs:
                return sample.luPressure;
            case R.id.textViewPriPrs:
                return sample.primaryPressure;
            case R.id.textViewSecPrs:
                return sample.secondaryPressure;
            case R.id.textViewSecPrsTarget:
                return sample.secondaryPressureTarget;
            case R.id.textViewLinePrs:
                return sample.linePressure;
            case R.id.textViewClutchLockup:
                return sample.clutchLockup;
            case R.id.textViewDStepMotor:
                return sample.targetStepMotor;
            case R.id.textViewStepMotor:
                return sample.stepMotor;
            case R.id.textViewAccelerator:
                return sample.accelerator;
            case R.id.textViewEngineHorsePower:
                return sample.horsePower;
            case R.id.textViewAwdCurrent:
                return sample.awdCurrent;
            case R.id.textViewBatteryVoltage:
                return sample.batteryVoltage;
            case R.id.textViewBatteryVoltageElm:
                return sample.batteryVoltageElm;
            case R.id.textViewConsumptionLH:
                return units.toDisplayVolume(sample.consumptionLh);
            case R.id.textViewConsumptionL100Km:
                return units.toDisplayConsumption(sample.consumptionL100Km);
            case R.id.textViewHO2S2B1:
                return sample.ho2s2B1;
            case R.id.textViewHO2S2B2:
                return sample.ho2s2B2;
            case R.id.textViewAfSen1B1:
                return sample.afSen1B1;
            case R.id.textViewAfSen1B2:
                return sample.afSen1B2;
            case R.id.textViewDeterioration:
                return sample.deterioration;
            case R.id.textViewCvtTemp:
                return units.toDisplayTemperature(sample.cvtTemp);
            case R.id.textViewEngineTemp:
                return units.toDisplayTemperature(sample.engineTemp);
            case R.id.textViewIntakeTemp:
                return units.toDisplayTemperature(sample.intakeTemp);
            case R.id.textViewFuelLevelSePercent:
                return sample.fuelLevel;
            default:
                // Speed is the default branch, so textViewSpeed and any id not matched above end
                // here, converted by toDisplayDistance.
                return units.toDisplayDistance(sample.speed);
        }
    }
}
