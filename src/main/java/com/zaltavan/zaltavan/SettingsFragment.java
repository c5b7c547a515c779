package com.zaltavan.zaltavan;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

// The settings screen over the cvtz50settings file, with the keys the app reads.
public class SettingsFragment extends PreferenceFragment {
    /** A list whose value is stored as an int, as the app reads it with getInt. */
    public static class IntListPreference extends ListPreference {
        public IntListPreference(Context context) {
            super(context);
        }

        @Override
        protected boolean persistString(String value) {
            return persistInt(Integer.parseInt(value));
        }

        @Override
        protected String getPersistedString(String defaultReturnValue) {
            // null when the value is already stored: then the stored int is read
            return String.valueOf(getPersistedInt(defaultReturnValue == null ? 0 : Integer.parseInt(defaultReturnValue)));
        }
    }

    private static final String[][] CHECKBOXES = {
            {"cvtz50enableMonitoringAutostart", "Start monitoring on connect", "true"},
            {"cvtz50unitsImperial", "Imperial units", "false"},
            {"cvtz50fontAutoscale", "Scale the values to the screen", "true"},
            {"cvtz50forceenglish", "English language", "false"},
            {"cvtz50monitoringHideActionBar", "Hide the action bar while monitoring", "false"},
            {"cvtz50enableServiceForeground", "Foreground service with notification", "false"},
            {"cvtz50EnableWidget", "Overlay widgets", "false"},
            {"cvtz50EnableVoiceNotifications", "Voice alerts", "false"},
            {"cvtz50batteryVoltageNotification", "Battery voltage alert", "false"},
            {"cvtz50enableloggingtofile", "Log to file", "false"},
            {"cvtz50ReadEngineOilTemperature", "Read engine oil temperature", "false"},
            {"cvtz50ReadMonitoringTpms", "Read tyre pressures", "false"},
            {"cvtz50MonitoringNissanDtcExtended", "Extended ECU trouble codes", "false"},
            {"cvtz50ConsumptionFromInjectionTime", "Consumption from injection time", "false"},
            {"cvtz50KeepConsumptionBetweenSessions", "Keep consumption between sessions", "true"},
            {"cvtz50FuelLevelLinearized", "Linearized fuel level", "false"},
            {"cvtz50FuelLevelMax", "Fuel level from the window maximum", "false"},
            {"cvtz50Step4TestsEnable", "Step 4 statistics", "true"},
            {"cvtz50ExperimentalFeaturesAllowed", "Experimental features", "false"},
            {"cvtz50ignoreBadAdapter", "Ignore a bad adapter", "false"},
            {"cvtz50Elm327v215Workaround", "ELM327 v2.1.5 workaround", "false"},
            {"cvtz50BluetoothSecure", "Secure Bluetooth connection", "false"},
            {"cvtz50BluetoothConnectedCheck", "Check the Bluetooth connection", "false"},
            {"cvtz50BluetoothKeepDiscovery", "Keep Bluetooth discovery", "false"},
            {"cvtz50BluetoothAlwaysReconnect", "Always reconnect", "false"},
            {"cvtz50BluetoothCompression", "Compress Bluetooth traffic", "false"},
            {"cvtz50BluetoothSendSpaceDisable", "Send no spaces", "false"},
            {"cvtz50BluetoothSlow", "Slow adapter", "false"},
            {"cvtz50BluetoothTurnoffOnExit", "Turn Bluetooth off on exit", "false"},
            {"cvtz50ConnectionKLineLong", "K-Line long timing", "false"},
            {"cvtz50ConnectionKLineOptimization", "K-Line optimization", "false"},
            {"cvtz50ConnectionWifiBindToWifiAddress", "Bind to the Wi-Fi address", "true"},
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName("cvtz50settings");
        Context context = getActivity();
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
        setPreferenceScreen(screen);

        IntListPreference connectionType = new IntListPreference(context);
        connectionType.setEntries(new String[] {"Bluetooth", "Bluetooth LE", "Wi-Fi", "USB"});
        connectionType.setEntryValues(new String[] {"1", "3", "4", "8"});
        add(screen, connectionType, "cvtz50ConnectionType", "Connection type", "1");
        add(screen, new EditTextPreference(context), "cvtz50WifiIpAddressPort", "Wi-Fi adapter address:port", "192.168.0.10:35000");
        add(screen, new EditTextPreference(context), "cvtz50defaultDeviceName", "Adapter name", "OBDII");
        IntListPreference usbSpeed = new IntListPreference(context);
        usbSpeed.setEntries(new String[] {"9600", "38400", "115200"});
        usbSpeed.setEntryValues(new String[] {"9600", "38400", "115200"});
        add(screen, usbSpeed, "cvtz50usbSpeed", "USB speed", "38400");
        for (String[] checkbox : CHECKBOXES) {
            add(screen, new CheckBoxPreference(context), checkbox[0], checkbox[1], checkbox[2]);
        }
    }

    private static void add(PreferenceScreen screen, Preference preference, String key, String title, String defaultValue) {
        preference.setKey(key);
        preference.setTitle(title);
        preference.setPersistent(true);
        if (preference instanceof CheckBoxPreference) {
            preference.setDefaultValue(Boolean.valueOf(defaultValue));
        } else {
            preference.setDefaultValue(defaultValue);
        }
        if (preference instanceof ListPreference) {
            preference.setSummary("%s");
        }
        screen.addPreference(preference);
    }
}
