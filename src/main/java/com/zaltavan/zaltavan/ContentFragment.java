package com.zaltavan.zaltavan;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zaltavan.cvtz50demo.R;

// The live values screen: one text a value of the last sample; a tap on a value opens its chart.
public class ContentFragment extends Fragment {
    private static final int[] VALUE_IDS = {
            R.id.textViewTorqueConverterRatio,
            R.id.textViewFinalTorque,
            R.id.textViewEngineTorque,
            R.id.textViewRpm,
            R.id.textViewGSpeed,
            R.id.textViewDGearRatio,
            R.id.textViewGearRatio,
            R.id.textViewSlipRev,
            R.id.textViewVirtualGear,
            R.id.textViewLuPrs,
            R.id.textViewPriPrs,
            R.id.textViewSecPrs,
            R.id.textViewSecPrsTarget,
            R.id.textViewLinePrs,
            R.id.textViewClutchLockup,
            R.id.textViewDStepMotor,
            R.id.textViewStepMotor,
            R.id.textViewAccelerator,
            R.id.textViewEngineHorsePower,
            R.id.textViewAwdCurrent,
            R.id.textViewBatteryVoltage,
            R.id.textViewBatteryVoltageElm,
            R.id.textViewConsumptionLH,
            R.id.textViewConsumptionL100Km,
            R.id.textViewHO2S2B1,
            R.id.textViewHO2S2B2,
            R.id.textViewAfSen1B1,
            R.id.textViewAfSen1B2,
            R.id.textViewDeterioration,
            R.id.textViewCvtTemp,
            R.id.textViewEngineTemp,
            R.id.textViewIntakeTemp,
            R.id.textViewFuelLevelSePercent,
            R.id.textViewSpeed
    };

    public interface ContentListener {
        void onSettingsPageSelected(int viewId);
    }

    private ContentListener listener;
    private Cvtz50Fragment.Sample lastSample;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (ContentListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_content, container, false);
        for (int id : VALUE_IDS) {
            view.findViewById(id).setOnClickListener(v -> listener.onSettingsPageSelected(v.getId()));
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (lastSample != null) {
            updateData(lastSample);
        }
    }

    public void copyStateFrom(ContentFragment other) {
        if (other != null && other != this) {
            lastSample = other.lastSample;
        }
    }

    public void updateData(Cvtz50Fragment.Sample sample) {
        lastSample = sample;
        View view = getView();
        if (view == null) {
            return;
        }
        for (int id : VALUE_IDS) {
            ((TextView) view.findViewById(id)).setText(valueText(sample, id));
        }
    }

    private static String valueText(Cvtz50Fragment.Sample sample, int id) {
        switch (id) {
            case R.id.textViewTorqueConverterRatio:
                return "Torque converter ratio: " + sample.torqueConverterRatio;
            case R.id.textViewFinalTorque:
                return "Final torque: " + sample.finalTorque;
            case R.id.textViewEngineTorque:
                return "Engine torque: " + sample.engineTorque;
            case R.id.textViewRpm:
                return "Engine speed: " + sample.rpm;
            case R.id.textViewGSpeed:
                return "G speed: " + sample.gSpeed;
            case R.id.textViewDGearRatio:
                return "Target gear ratio: " + sample.targetGearRatio;
            case R.id.textViewGearRatio:
                return "Gear ratio: " + sample.gearRatio;
            case R.id.textViewSlipRev:
                return "Slip: " + sample.slipRev;
            case R.id.textViewVirtualGear:
                return "Virtual gear: " + sample.virtualGear;
            case R.id.textViewLuPrs:
                return "Lock-up pressure: " + sample.luPressure;
            case R.id.textViewPriPrs:
                return "Primary pressure: " + sample.primaryPressure;
            case R.id.textViewSecPrs:
                return "Secondary pressure: " + sample.secondaryPressure;
            case R.id.textViewSecPrsTarget:
                return "Secondary pressure target: " + sample.secondaryPressureTarget;
            case R.id.textViewLinePrs:
                return "Line pressure: " + sample.linePressure;
            case R.id.textViewClutchLockup:
                return "Clutch lock-up: " + sample.clutchLockup;
            case R.id.textViewDStepMotor:
                return "Step motor target: " + sample.targetStepMotor;
            case R.id.textViewStepMotor:
                return "Step motor: " + sample.stepMotor;
            case R.id.textViewAccelerator:
                return "Accelerator: " + sample.accelerator;
            case R.id.textViewEngineHorsePower:
                return "Horse power: " + sample.horsePower;
            case R.id.textViewAwdCurrent:
                return "AWD current: " + sample.awdCurrent;
            case R.id.textViewBatteryVoltage:
                return "Battery voltage: " + sample.batteryVoltage;
            case R.id.textViewBatteryVoltageElm:
                return "Adapter voltage: " + sample.batteryVoltageElm;
            case R.id.textViewConsumptionLH:
                return "Consumption l/h: " + sample.consumptionLh;
            case R.id.textViewConsumptionL100Km:
                return "Consumption l/100 km: " + sample.consumptionL100Km;
            case R.id.textViewHO2S2B1:
                return "HO2S2 B1: " + sample.ho2s2B1;
            case R.id.textViewHO2S2B2:
                return "HO2S2 B2: " + sample.ho2s2B2;
            case R.id.textViewAfSen1B1:
                return "A/F sensor 1 B1: " + sample.afSen1B1;
            case R.id.textViewAfSen1B2:
                return "A/F sensor 1 B2: " + sample.afSen1B2;
            case R.id.textViewDeterioration:
                return "CVT fluid deterioration: " + sample.deterioration;
            case R.id.textViewCvtTemp:
                return "CVT temperature: " + sample.cvtTemp;
            case R.id.textViewEngineTemp:
                return "Engine temperature: " + sample.engineTemp;
            case R.id.textViewIntakeTemp:
                return "Intake temperature: " + sample.intakeTemp;
            case R.id.textViewFuelLevelSePercent:
                return "Fuel level: " + sample.fuelLevel;
            case R.id.textViewSpeed:
                return "Speed: " + sample.speed;
            default:
                return "";
        }
    }
}
