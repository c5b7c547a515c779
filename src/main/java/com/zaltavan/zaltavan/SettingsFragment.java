/*
 * Builds the preference screen in code: onCreate points the manager at the cvtz50settings file,
 * creates an empty screen and adds each preference through add, which sets the key, title,
 * persistence and default. The nested classes adapt string-based list and text preferences so
 * their values are stored as int or float, matching the type each key is read with. The lists and
 * text fields come first, then the checkboxes in the CHECKBOXES order, then a multi-select list of
 * widget ids. onViewCreated gives the view an opaque background and makes it clickable.
 */
package com.zaltavan.zaltavan;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;

import com.zaltavan.cvtz50demo.R;

import java.util.Collections;

// The settings screen over the cvtz50settings file, with the keys the app reads.
public class SettingsFragment extends PreferenceFragment {
    /** A list whose value is stored as an int, as the app reads it with getInt. */
    public static class IntListPreference extends ListPreference {
        public IntListPreference(Context context) {
            super(context);
        }

        /**
         * Stores the chosen entry value as an int, so "38400" is saved as 38400. A value that is
         * not an integer throws NumberFormatException.
         */
        @Override
        protected boolean persistString(String value) {
            return persistInt(Integer.parseInt(value));
        }

        /**
         * ListPreference reads its value as text, so the stored int is returned as its decimal
         * string, for example 1 becomes "1", matching an entry value.
         */
        @Override
        protected String getPersistedString(String defaultReturnValue) {
            // null when the value is already stored: then the stored int is read
            return String.valueOf(getPersistedInt(defaultReturnValue == null ? 0 : Integer.parseInt(defaultReturnValue)));
        }
    }

    /** A list whose value is stored as a float, as the app reads it with getFloat. */
    public static class FloatListPreference extends ListPreference {
        public FloatListPreference(Context context) {
            super(context);
        }

        /**
         * Same as IntListPreference but with floats, so "1.5" is saved as 1.5f.
         */
        @Override
        protected boolean persistString(String value) {
            return persistFloat(Float.parseFloat(value));
        }

        /**
         * Returns the stored float as text, with 1f used when no default string is given. Entry
         * values must read as String.valueOf prints them, "1.0" rather than "1", for the current
         * entry to be found.
         */
        @Override
        protected String getPersistedString(String defaultReturnValue) {
            return String.valueOf(getPersistedFloat(defaultReturnValue == null ? 1f : Float.parseFloat(defaultReturnValue)));
        }
    }

    /** A text field that shows its stored text as the summary. */
    public static class TextPreference extends EditTextPreference {
        public TextPreference(Context context) {
            super(context);
        }

        /**
         * Every text set, including the stored one loaded at start, also becomes the summary, so
         * the screen always shows the current value.
         */
        @Override
        public void setText(String text) {
            super.setText(text);
            setSummary(text);
        }
    }

    /** A number field stored as a float, as the app reads it with getFloat; other input is refused. */
    public static class FloatTextPreference extends TextPreference {
        public FloatTextPreference(Context context) {
            super(context);
            // The keyboard offers digits and a decimal point, but callChangeListener still checks
            // the text.
            getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }

        /**
         * Refuses a value that is not a float, such as "" or "abc", so it is never stored. A value
         * like "1.05" passes on to any listener.
         */
        @Override
        protected boolean callChangeListener(Object newValue) {
            try {
                Float.parseFloat(String.valueOf(newValue));
            } catch (NumberFormatException e) {
                return false;
            }
            return super.callChangeListener(newValue);
        }

        @Override
        protected boolean persistString(String value) {
            // Saved as a float, so a getFloat read of the key finds a float.
            return persistFloat(Float.parseFloat(value));
        }

        @Override
        protected String getPersistedString(String defaultReturnValue) {
            // As in FloatListPreference, the stored float is returned as text, with 1f when no
            // default is given.
            return String.valueOf(getPersistedFloat(defaultReturnValue == null ? 1f : Float.parseFloat(defaultReturnValue)));
        }
    }

    /**
     * Each row holds the key, the title string and the Boolean default. Rows are added in this
     * order.
     */
    private static final Object[][] CHECKBOXES = {
            {"cvtz50enableMonitoringAutostart", R.string.settings_monitoring_autostart, true},
            {"cvtz50unitsImperial", R.string.settings_units_imperial, false},
            {"cvtz50fontAutoscale", R.string.settings_font_autoscale, true},
            {"cvtz50monitoringHideActionBar", R.string.settings_monitoring_hide_action_bar, false},
            {"cvtz50enableServiceForeground", R.string.settings_service_foreground, false},
            {"cvtz50EnableWidget", R.string.settings_enable_widget, false},
            {"cvtz50EnableVoiceNotifications", R.string.settings_voice_notifications, false},
            {"cvtz50batteryVoltageNotification", R.string.settings_battery_voltage_notification, false},
            {"cvtz50enableloggingtofile", R.string.settings_logging_to_file, false},
            {"cvtz50ReadEngineOilTemperature", R.string.settings_read_engine_oil_temperature, false},
            {"cvtz50ReadMonitoringTpms", R.string.settings_read_tpms, false},
            {"cvtz50MonitoringNissanDtcExtended", R.string.settings_nissan_dtc_extended, false},
            {"cvtz50ConsumptionFromInjectionTime", R.string.settings_consumption_from_injection_time, false},
            {"cvtz50KeepConsumptionBetweenSessions", R.string.settings_keep_consumption, true},
            {"cvtz50FuelLevelLinearized", R.string.settings_fuel_level_linearized, false},
            {"cvtz50FuelLevelMax", R.string.settings_fuel_level_max, false},
            {"cvtz50Step4TestsEnable", R.string.settings_step4_tests, true},
            {"cvtz50ExperimentalFeaturesAllowed", R.string.settings_experimental_features, false},
            {"cvtz50ignoreBadAdapter", R.string.settings_ignore_bad_adapter, false},
            {"cvtz50Elm327v215Workaround", R.string.settings_elm327_v215_workaround, false},
            {"cvtz50BluetoothSecure", R.string.settings_bluetooth_secure, false},
            {"cvtz50BluetoothConnectedCheck", R.string.settings_bluetooth_connected_check, false},
            {"cvtz50BluetoothKeepDiscovery", R.string.settings_bluetooth_keep_discovery, false},
            {"cvtz50BluetoothAlwaysReconnect", R.string.settings_bluetooth_always_reconnect, false},
            {"cvtz50BluetoothCompression", R.string.settings_bluetooth_compression, false},
            {"cvtz50BluetoothUseCircleBuffer", R.string.settings_bluetooth_circle_buffer, false},
            {"cvtz50BluetoothSendSpaceDisable", R.string.settings_bluetooth_send_space_disable, false},
            {"cvtz50BluetoothSlow", R.string.settings_bluetooth_slow, false},
            {"cvtz50BluetoothTurnoffOnExit", R.string.settings_bluetooth_turnoff_on_exit, false},
            {"cvtz50ConnectionKLineLong", R.string.settings_kline_long, false},
            {"cvtz50ConnectionKLineOptimization", R.string.settings_kline_optimization, false},
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any preference is attached, so they read and write the cvtz50settings
        // file that ContentFragment opens by the same name rather than the default file.
        getPreferenceManager().setSharedPreferencesName("cvtz50settings");
        Context context = getActivity();
        // The screen is created through the same manager, so the preferences added to it persist
        // through it.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
        setPreferenceScreen(screen);

        // read by MainActivity.onCreate: 0 system, 1 English, 2 Russian
        add(screen, list(new IntListPreference(context), R.array.settings_language_entries, R.array.settings_language_values),
                "cvtz50language", R.string.settings_language, "0");
        add(screen, list(new IntListPreference(context), R.array.settings_connection_type_entries, R.array.settings_connection_type_values),
                "cvtz50ConnectionType", R.string.settings_connection_type, "1");
        // Host and port go in one text, separated by a colon, as the default shows.
        add(screen, new TextPreference(context), "cvtz50WifiIpAddressPort", R.string.settings_wifi_address_port, "192.168.0.10:35000");
        // read by Cvtz50BluetoothService: 0 no binding, 1 the Wi-Fi IP address, 2 the Wi-Fi network
        add(screen, list(new IntListPreference(context), R.array.settings_wifi_bind_entries, R.array.settings_wifi_bind_values),
                "cvtz50ConnectionWifiBindToWifi", R.string.settings_wifi_bind, "1");
        add(screen, new TextPreference(context), "cvtz50defaultDeviceName", R.string.settings_device_name, "OBDII");
        // Entries and values are the same array, so the list shows the raw speed numbers and
        // stores the chosen one as an int.
        add(screen, list(new IntListPreference(context), R.array.settings_usb_speed_values, R.array.settings_usb_speed_values),
                "cvtz50usbSpeed", R.string.settings_usb_speed, "38400");
        // the CVT type the detection would set; used while the ELM327 v2.1.5 workaround is on
        add(screen, list(new IntListPreference(context), R.array.settings_cvt_type_entries, R.array.settings_cvt_type_values),
                "cvtz50CvtTypeManual", R.string.settings_cvt_type_manual, "10");
        // The default "1.0" is parsed and stored as 1.0f when it is first applied.
        add(screen, new FloatTextPreference(context), "cvtz50ConsumptionCorrection", R.string.settings_consumption_correction, "1.0");
        // Both font scale lists share the same entries and values but store under different keys.
        add(screen, list(new FloatListPreference(context), R.array.settings_font_scale_charts_entries, R.array.settings_font_scale_charts_values),
                "cvtz50fontScaleCharts", R.string.settings_font_scale_charts, "1.0");
        // read by ContentFragment: the values screen's text size
        add(screen, list(new FloatListPreference(context), R.array.settings_font_scale_charts_entries, R.array.settings_font_scale_charts_values),
                "cvtz50fontScale", R.string.settings_font_scale, "1.0");
        // milliseconds between two log lines of the parameters, 0 for no limit
        add(screen, list(new IntListPreference(context), R.array.settings_logging_freq_limit_entries, R.array.settings_logging_freq_limit_values),
                "cvtz50loggingtofileParamsFreqLimit", R.string.settings_logging_freq_limit, "0");
        for (Object[] checkbox : CHECKBOXES) {
            // The casts depend on the table's column types: String key, Integer title, Boolean
            // default. A wrong type throws ClassCastException here.
            add(screen, new CheckBoxPreference(context), (String) checkbox[0], (Integer) checkbox[1], checkbox[2]);
        }
        // the service shows one overlay widget per id; with none stored, the CVT temperature alone
        MultiSelectListPreference widgets = new MultiSelectListPreference(context);
        // The entry values are the widget ids that end up in the stored set.
        widgets.setEntries(R.array.settings_widgets_entries);
        widgets.setEntryValues(R.array.settings_widgets_values);
        // The default is a Set, since MultiSelectListPreference stores a string set.
        add(screen, widgets, "cvtz50WidgetsList", R.string.settings_widgets_list, Collections.singleton("cvt_temperature"));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The screen is added over the main screen: the theme's window background hides it and takes its touches.
        TypedValue background = new TypedValue();
        // resolveRefs is true, so a theme reference is followed to its final value. If the
        // attribute is missing, the view keeps its own background.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.windowBackground, background, true)) {
            // A resource id means a drawable or colour resource. Without one, data holds the
            // colour value itself.
            if (background.resourceId != 0) {
                view.setBackgroundResource(background.resourceId);
            } else {
                view.setBackgroundColor(background.data);
            }
        }
        view.setClickable(true);
    }

    private static ListPreference list(ListPreference preference, int entries, int values) {
        preference.setEntries(entries);
        preference.setEntryValues(values);
        // ListPreference fills the "%s" summary with the current entry's text, so each list shows
        // its chosen value.
        preference.setSummary("%s");
        return preference;
    }

    /**
     * The key and default are set before addPreference, because attaching to the screen applies
     * the default only when the key has no stored value. The default must have the type the
     * preference expects. For example, the language default "0" goes through persistString and is
     * stored as int 0.
     */
    private static void add(PreferenceScreen screen, Preference preference, String key, int title, Object defaultValue) {
        preference.setKey(key);
        preference.setTitle(title);
        preference.setPersistent(true);
        preference.setDefaultValue(defaultValue);
        screen.addPreference(preference);
    }
}
