package com.zaltavan.zaltavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import com.zaltavan.cvtz50demo.R;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class Cvtz50Fragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;

    private static final int REQUEST_LOG_LOAD = 4;
    private static final int REQUEST_LOG_SEND = 5;

    private boolean runTask = false;
    private boolean debugLog = false;
    private double calibrationScale = 1.0;
    private boolean consumptionFromInjectionTime = false;
    private boolean bluetoothTurnoffOnExit = false;
    private boolean bluetoothSecure = false;
    private boolean bluetoothKeepDiscovery = false;
    private boolean bluetoothSlow = false;
    private boolean bluetoothSendSpaceDisable = false;
    private boolean bluetoothUseCircleBuffer = false;
    private boolean bluetoothConnectedCheck = false;
    private boolean bluetoothCompression = false;
    private boolean extendedAddressing = false;
    private boolean flagN = false;
    private boolean autoReconnect = false;
    private boolean debugAllowed = false;
    private boolean connected = false;
    private boolean altHeaders = false;
    private boolean flagS = false;
    private int connectionType = 1;
    private String dateText;
    private int pendingStep = 0;
    private DelayedTimer fastTimer = null;
    private DelayedTimer connectTimer = null;
    private int engineBrakeRequest = 0;
    private int engineIdleSelection = 0;
    private int ignitionSelection = 0;
    private int engineBrakeChoice = -1;
    private int fuelTrimRaw = -1;
    private int fuelTrimRawB2 = -1;
    private int idleRpmChoice = -1;
    private int ignitionAdvance = -9;
    private int ignitionTimingChoice = -9;
    public int readSubsystems = 7;
    Set<Integer> selectedIds = null;
    Set<Integer> countText = null;
    private Button atzButton;
    private Button engineDtcButton;
    private Button cvtDeteriorationButton;
    private Button cvtDtcButton;
    private Button backButton;
    private Button engineIdleButton;
    private Button ignitionTimingButton;
    private Button engineBrakeButton;
    public ArrayDeque<String> commandQueue;
    SharedPreferences preferences;
    private int sendMode = 0;
    private int commandId = 10;
    private int retryCount = 0;
    private boolean isConnecting = false;
    private boolean connecting = false;
    public String statusMessage = "";
    private boolean scanning = false;
    public ConfigModel configModel = null;
    public TripComputer bluetoothConfig = null;
    public UnitConverter.UnitPreferences unitConverter;
    FragmentCallbacks listener;
    private BluetoothAdapter bluetoothAdapter = null;
    private Cvtz50BluetoothService bluetoothService = null;
    private final Handler handler = new FragmentHandler(this);
    public static Handler uiHandler = null;
    public interface FragmentCallbacks {
        String getDeviceName();
        String getLastResponse();
        int getIntSetting(String key);
        void showMessage(String message, boolean longMessage);
        boolean isReady();
        boolean canRetry();
        void saveSetting(String key, String value);
        void attachListener(Sample listener);
        String getErrorText(int code);
        void clearLog();
        void onBackPressed();
        void setMode(int mode);
        void disconnect();
        int getState();
        void setEchoEnabled(boolean enabled);
        void setDeviceAddress(String address);
        void showProgress();
        void hideProgress();
        void clearSession();
        long getLongSetting(String key);
        void stopAll();
    }


    /**
     * Some words are handled locally and return without touching the queue; any other input
     * becomes a semicolon-separated list of commands that replaces the queue.
     */
    public void sendCommand(String cmd, int mode) {
        String md5 = UnitConverter.md5Hex(cmd);
        // Shortcut words are matched case-insensitively, and each one only triggers an existing
        // dialog or button action.
        if (cmd.equalsIgnoreCase("act")) {
            showLicenseDialog(true);
            return;
        }
        if (cmd.equalsIgnoreCase("engdtcclear")) {
            listener.onBackPressed();
            engineDtcButton.performLongClick();
            return;
        }
        if (cmd.equalsIgnoreCase("cvtdtcclear")) {
            listener.onBackPressed();
            cvtDtcButton.performLongClick();
            return;
        }
        if (cmd.equalsIgnoreCase("cvtdetclear")) {
            listener.onBackPressed();
            cvtDeteriorationButton.performLongClick();
            return;
        }
        if (cmd.equalsIgnoreCase("engidle")) {
            listener.onBackPressed();
            engineIdleButton.performLongClick();
            return;
        }
        if (cmd.equalsIgnoreCase("engingtim")) {
            listener.onBackPressed();
            ignitionTimingButton.performLongClick();
            return;
        }
        // Commands whose MD5 digest matches one of these fixed values are replaced by a preset
        // sequence. The later checks still see the original digest, because md5 is computed once
        // before any replacement.
        if (md5.equalsIgnoreCase("e29dfbb498d0ee57d16986da2f281582")) {
            listener.onBackPressed();
            cmd = "ATZ;ATAL;ATST32;ATSW00;ATSP6;ATSH752;ATFCSH752;ATFCSD300000;ATFCSM1;10C0;22F1A0;190209;14FFFFFF;190209;22F187;22F190";
        }
        if (md5.equalsIgnoreCase("e69c453fd8a4b6e04749f4b4e614391e")) {
            listener.onBackPressed();
            cmd = "ATZ;ATAL;ATST32;ATSW00;ATSP6;ATSH7E1;10C0;2101;2110;2170;2180;2181;2182;2183;2184;2185;2186;2187;2188;2189;218A;218B;218C;218D;218E;218F;2190;21E0;21F0;21F1;21F2;21F3;21F4;21F5;21F6;21F7;21F8;21F9;21FA;21FB;21FC;21FD;21FE;21FF";
        }
        if (md5.equalsIgnoreCase("70E916AAEC6E7695583220729CFE51F0")) {
            listener.onBackPressed();
            cmd = "ATZ;ATAL;ATST32;ATSW00;ATSP6;ATSH7E0;0101;03;03;03;07;07;07;0A;0A;0A;050100;050101;0900;0901;0902;0903;0904;0905;0906;0907;0908;0909;090A;090B;0141;0178;0103;0112;011C;0151;015F;10C0;17FF00;19022F;1902FF00;1081";
        }
        if (cmd.equalsIgnoreCase("accent")) {
            listener.onBackPressed();
            cmd = "ATZ;ATAL;ATST32;ATSW00;ATSP6;ATSH7E1;20;1003;2201a0;2201a1;2201a3;2201a7;19020d;20;1081;20";
        }
        if (md5.equalsIgnoreCase("0010ed48f71050cabd67ada965d42246")) {
            listener.onBackPressed();
            cmd = "ATZ;ATAL;ATST32;ATSW00;ATSP6;ATSH7E1;1092;1A86;1A87;1A90;1A80;2180;2183;21F0;21FE;1003;22f100;22f111;22f121;22f150;22f151;22f154";
        }

        // Wildcards are expanded before splitting, so an expansion may add further
        // semicolon-separated parts.
        cmd = expandWildcards(cmd);
        // A limit of -1 keeps trailing empty strings; those and doubled separators yield empty
        // parts, which the loop below skips.
        String[] parts = cmd.split(";", -1);
        // A fresh queue is made on every call, so commands still pending from an earlier call are
        // dropped.
        commandQueue = new ArrayDeque<>(50);

        // Each command is terminated with a carriage return, the line ending an ELM327-style
        // adapter expects.
        for (String part : parts) {
            if (part.length() > 0)
                commandQueue.offerLast(part + "\r");
        }
        // Modes 1 and 2 hand off to the CVT or engine DTC buttons; any other mode except 0 only
        // fills the queue.
        if (1 == mode) {
            cvtDtcButton.performClick();
        } else if (2 == mode) {
            engineDtcButton.performClick();
        } else if (mode == 0) {
            // 3: service is connected
            if (bluetoothService.getState() != 3) {
                // Not yet connected: the queue stays filled and step 11 is recorded instead of
                // starting the read task now.
                connectDevice();
                pendingStep = 11;
                return;
            }
            startReadTask();
        }
    }

    /**
     * Any button dismisses the dialog, but only OK sets the request flag and fires the
     * engine-brake button. Cancel still keeps the last tapped level in engineBrakeChoice.
     */
    public void showEngineBrakeDialog() {
        String[] items = getResources().getStringArray(R.array.engine_brake_adjustment_options);
        AlertDialog.Builder builder = new AlertDialog.Builder(S().getContext());

        builder.setTitle(getString(R.string.select_engine_brake_level));
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (AlertDialog.BUTTON_POSITIVE == which) {
                    engineBrakeRequest = 1;
                    engineBrakeButton.performClick();
                }
                dialog.dismiss();
            }
        };
        // engineBrakeChoice starts at -1, which leaves no item checked until one is picked.
        builder.setSingleChoiceItems(items, engineBrakeChoice, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int level) {
                // Save level value for later (as index)
                engineBrakeChoice = level;
            }
        });
        builder.setPositiveButton(getString(R.string.button_ok), onClick);
        builder.setNegativeButton(getString(R.string.button_cancel), onClick);
        builder.show();
    }

    /**
     * Preselects the previous value; OK fires the idle button with engineIdleSelection set to 1.
     */
    public void showIdleAdjustDialog() {
        // Set default value from last time
        idleRpmChoice = fuelTrimRawB2;
        String[] items = getResources().getStringArray(R.array.engine_idle_adjustment_options);
        AlertDialog.Builder builder = new AlertDialog.Builder(S().getContext());
        builder.setTitle(String.format(getString(R.string.idle_rpm_adjustment), fuelTrimRaw, fuelTrimRawB2));
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (AlertDialog.BUTTON_POSITIVE == which) {
                    engineIdleSelection = 1;
                    engineIdleButton.performClick();
                }
                dialog.dismiss();
            }
        };
        // Items are 25 apart: value 75 checks item 3. The initial -1 gives -1 / 25 = 0 by Java's
        // truncating division, so the first item is checked.
        builder.setSingleChoiceItems(items, fuelTrimRawB2 / 25, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int level) {
                // Save level value for later
                idleRpmChoice = level * 25;
            }
        });
        builder.setPositiveButton(getString(R.string.button_ok), onClick);
        builder.setNegativeButton(getString(R.string.button_cancel), onClick);
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                if (resultCode == Activity.RESULT_OK) {
                    // The protocol name is passed twice because the format string may refer to
                    // both arguments.
                    sendIfAllowed(getString(R.string.title_connecting_to_bt_device, getProtocolName(), getProtocolName()), true);
                    connectToDevice(data);
                }
                break;
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(g(), "OK", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(g(), R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_LOG_LOAD: {
                if (Activity.RESULT_OK == resultCode) {
                    StatsDatabase.transferStats(p(), true, data);
                }
                break;
            }
            case REQUEST_LOG_SEND: {
                if (Activity.RESULT_OK == resultCode) {
                    StatsDatabase.transferStats(p(), false, data);
                }
                // The session is cleared whether or not the send succeeded.
                listener.clearSession();
                break;
            }
        }
    }

    /**
     * Same pattern as the idle dialog, but OK fires the ignition button's long click rather than a
     * click.
     */
    public void showIgnitionTimingDialog() {
        // Set default value from last time
        ignitionTimingChoice = ignitionAdvance;
        String[] items = getResources().getStringArray(R.array.engine_ignition_adjustment_options);
        AlertDialog.Builder builder = new AlertDialog.Builder(S().getContext());
        builder.setTitle(String.format(getString(R.string.ignition_timing_adjustment), ignitionAdvance));

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (AlertDialog.BUTTON_POSITIVE == which) {
                    ignitionSelection = 1;
                    ignitionTimingButton.performLongClick();
                }
                dialog.dismiss();
            }
        };
        // Items are offset by 8: advance -8 is item 0 and 0 is item 8. The initial -9 gives index
        // -1, so nothing is checked.
        builder.setSingleChoiceItems(items, 8 + ignitionAdvance, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int level) {
                // Save level value for later
                ignitionTimingChoice = level - 8;
            }
        });
        builder.setPositiveButton(getString(R.string.button_ok), onClick);
        builder.setNegativeButton(getString(R.string.button_cancel), onClick);
        builder.show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement FragmentCallbacks; otherwise this cast throws
        // ClassCastException.
        listener = (FragmentCallbacks) activity;
    }

    /**
     * Edits a copy of the skipped-index set, so Cancel leaves selectedIds unchanged. A checked
     * item means the PID is read; an unchecked item is in the skip set.
     */
    public void showEcuPidsDialog() {
        final CharSequence[] items = getResources().getStringArray(R.array.data_monitor_ecu_pids_available);

        // Work on a copy of the skipped PIDs set while the dialog is open
        countText = new HashSet<Integer>(selectedIds);
        AlertDialog.Builder builder = new AlertDialog.Builder(S().getContext());
        builder.setTitle(getString(R.string.start_data_monitor_ecu_pids_title));
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (AlertDialog.BUTTON_POSITIVE == which) {
                    try {
                        // Refuse to save when every PID is disabled
                        if ((countText.size() >= items.length) && !flagN) {
                            new AlertDialog.Builder(p())
                                    .setTitle(getString(R.string.error))
                                    .setMessage(getString(R.string.start_data_monitor_ecu_pids_error_all_disabled))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(getString(R.string.button_ok), null)
                                    .show();
                            return;
                        }
                        // The working copy becomes the live set and is stored as decimal strings.
                        // Locale.US keeps the digits parseable by Integer.parseInt in m0.
                        selectedIds = countText;
                        Set<String> countString = new HashSet<>();
                        for (Integer valueint : selectedIds) {
                            String valStr = String.format(Locale.US, "%d", valueint);
                            countString.add(valStr);
                        }
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putStringSet("cvtz50ReadEcuSkipPids", countString);
                        // commit() writes synchronously, so the stored set matches selectedIds
                        // before the dialog closes.
                        editor.commit();
                        dialog.dismiss();
                    } catch (NumberFormatException ignored) {
                    }
                } else
                    dialog.dismiss();
            }
        };
        boolean[] initCheckedItems = new boolean[items.length];
        for (int valueInt = 0; valueInt < items.length; valueInt++) {
            if (countText.contains(valueInt)) {
                initCheckedItems[valueInt] = false;
            } else {
                initCheckedItems[valueInt] = true;
            }
        }
        builder.setMultiChoiceItems(items, initCheckedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Remove-then-add keeps one entry per index whichever way the box was toggled.
                countText.remove(which);
                if (!isChecked) {
                    countText.add(which);
                }
            }
        });

        builder.setPositiveButton(getString(R.string.button_ok), onClick);
        builder.setNegativeButton(getString(R.string.button_cancel), onClick);
        builder.show();
    }


    /**
     * Loads the saved settings and creates the helpers.
     */
    @Override
    public void m0(Bundle savedInstanceState) {
        super.m0(savedInstanceState);

        // Registered before any reads, so later edits arrive through onSharedPreferenceChanged.
        preferences = p().getSharedPreferences("cvtz50settings", 0);
        preferences.registerOnSharedPreferenceChangeListener(this);

        debugLog = preferences.getBoolean("cvtz50enableloggingtofile", false);
        calibrationScale = preferences.getFloat("cvtz50ConsumptionCorrection", 1.0f);
        consumptionFromInjectionTime = preferences.getBoolean("cvtz50ConsumptionFromInjectionTime", false);
        readSubsystems = preferences.getInt("cvtz50readsubsystems", 7);
        Set<String> skipIdsStr = preferences.getStringSet("cvtz50ReadEcuSkipPids", new HashSet<String>());
        selectedIds = new HashSet<>();
        // Entries are expected to be decimal integers as written by showEcuPidsDialog; any other
        // entry makes parseInt throw here.
        for (String valueStr : skipIdsStr) {
            selectedIds.add(Integer.parseInt(valueStr));
        }

        // Assigns debugAllowed and tests it; the CVT type limit is only applied while this setting
        // is on.
        if (debugAllowed = preferences.getBoolean("cvtz50Elm327v215Workaround", false)) {
            setRetryLimit(preferences.getInt("cvtz50CvtTypeManual", 10));
        }

        connectionType = preferences.getInt("cvtz50ConnectionType", 1);
        dateText = preferences.getString("cvtz50WifiIpAddressPort", "192.168.0.10:35000");
        bluetoothTurnoffOnExit = preferences.getBoolean("cvtz50BluetoothTurnoffOnExit", false);
        bluetoothSecure = preferences.getBoolean("cvtz50BluetoothSecure", false);
        bluetoothKeepDiscovery = preferences.getBoolean("cvtz50BluetoothKeepDiscovery", false);
        bluetoothSlow = preferences.getBoolean("cvtz50BluetoothSlow", false);
        bluetoothSendSpaceDisable = preferences.getBoolean("cvtz50BluetoothSendSpaceDisable", false);
        // The circular buffer always starts off; only a later change of its key turns it on.
        bluetoothUseCircleBuffer = false;
        bluetoothConnectedCheck = preferences.getBoolean("cvtz50BluetoothConnectedCheck", false);
        bluetoothCompression = preferences.getBoolean("cvtz50BluetoothCompression", false);

        extendedAddressing = preferences.getBoolean("cvtz50ConnectionKLineOptimization", false);
        flagN = preferences.getBoolean("cvtz50ConnectionKLineLong", false);

        autoReconnect = preferences.getBoolean("cvtz50BluetoothAlwaysReconnect", false);
        connected = preferences.getBoolean("cvtz50ReadEngineOilTemperature", false);
        altHeaders = preferences.getBoolean("cvtz50ReadMonitoringTpms", false);
        flagS = preferences.getBoolean("cvtz50MonitoringNissanDtcExtended", false);

        retryCount = preferences.getInt("cvtz50x7tquxtR", 0);

        // Stored version 54 is current. Older values run the steps guarded by their thresholds,
        // and -1 (never stored) runs them all.
        int prevVersionCode = preferences.getInt("cvtz50appVersion", -1);
        if (54 != prevVersionCode) {
            SharedPreferences.Editor editor = preferences.edit();
            // Migrate settings to current version
            if (prevVersionCode < 46) {
                // The old boolean Wi-Fi flag becomes connection type 4, and the old key is removed
                // so this runs once.
                if (preferences.getBoolean("cvtz50WifiInsteadOfBluetooth", false)) {
                    editor.remove("cvtz50WifiInsteadOfBluetooth");
                    connectionType = 4;
                    editor.putInt("cvtz50ConnectionType", connectionType);
                }
                if (preferences.getBoolean("cvtz50forceenglish", false)) {
                    editor.remove("cvtz50forceenglish");
                    editor.putInt("cvtz50language", 1);
                }
            }
            // Only a stored false is carried over, as value 0 under the new key; a missing or true
            // value leaves the new key unset.
            if (prevVersionCode < 53)
                if (!preferences.getBoolean("cvtz50ConnectionWifiBindToWifiAddress", true)) {
                    editor.putInt("cvtz50ConnectionWifiBindToWifi", 0);
                    editor.remove("cvtz50ConnectionWifiBindToWifiAddress");
                }
            // Stamped even when no step applied, so the migration is skipped on the next start.
            editor.putInt("cvtz50appVersion", 54);
            editor.commit();
        }

        w1(true);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        unitConverter = new UnitConverter.UnitPreferences(p(), preferences.getBoolean("cvtz50unitsImperial", false));
        bluetoothConfig = new TripComputer(p());
        // Static reference to this fragment's handler; it holds the handler of the most recent
        // fragment created.
        uiHandler = handler;
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Mirrors single keys into fields; a change to an unlisted key has no effect here.
        if (key.equals("cvtz50BluetoothSecure")) {
            bluetoothSecure = preferences.getBoolean(key, false);

        } else if (key.equals("cvtz50BluetoothKeepDiscovery")) {
            bluetoothKeepDiscovery = preferences.getBoolean(key, false);

        } else if (key.equals("cvtz50BluetoothAlwaysReconnect")) {
            autoReconnect = preferences.getBoolean(key, false);

        } else if (key.equals("cvtz50BluetoothCompression")) {
            bluetoothCompression = preferences.getBoolean(key, false);

        } else if (key.equals("cvtz50ConnectionKLineOptimization")) {
            extendedAddressing = preferences.getBoolean(key, false);

        } else if (key.equals("cvtz50ConnectionKLineLong")) {
            flagN = preferences.getBoolean(key, false);

        } else if (key.equals("cvtz50BluetoothConnectedCheck")) {
            bluetoothConnectedCheck = preferences.getBoolean(key, false);

        } else if (key.equals("cvtz50BluetoothUseCircleBuffer")) {
            bluetoothUseCircleBuffer = preferences.getBoolean(key, false);

        } else if (key.equals("cvtz50BluetoothSendSpaceDisable")) {
            bluetoothSendSpaceDisable = preferences.getBoolean(key, false);

        } else if (key.equals("cvtz50BluetoothSlow")) {
            bluetoothSlow = preferences.getBoolean(key, false);

        } else if (key.equals("cvtz50BluetoothTurnoffOnExit")) {
            bluetoothTurnoffOnExit = preferences.getBoolean(key, false);

        } else if (key.equals("cvtz50defaultDeviceName") || key.equals("cvtz50selectedBluetoothDevice")) {
            // Changing the chosen device resets the connection state.
            resetState(true);

        } else if (key.equals("cvtz50enableloggingtofile")) {
            debugLog = preferences.getBoolean(key, false);
            if (debugLog) {
                // Turning file logging on asks for storage access; turning it off asks nothing.
                requestStoragePermission();
            }

        } else if (key.equals("cvtz50loggingtofileParamsFreqLimit")) {
            configModel.setParamsFreqLimit(preferences.getInt(key, 0));

        } else if (key.equals("cvtz50ConsumptionFromInjectionTime")) {
            consumptionFromInjectionTime = preferences.getBoolean(key, false);

        } else if (key.equals("cvtz50ConsumptionCorrection")) {
            calibrationScale = preferences.getFloat(key, 1.0f);

        } else if (key.equals("cvtz50WifiIpAddressPort")) {
            dateText = preferences.getString(key, "192.168.0.10:35000");

        } else if (key.equals("cvtz50ConnectionType")) {
            // State is reset and mode 10 set before the new type is read, so the reset still runs
            // with the old connectionType.
            resetState(true);
            listener.setMode(10);
            connectionType = preferences.getInt(key, 1);

        } else if (key.equals("cvtz50Elm327v215Workaround")) {
            resetState(true);
            listener.setMode(10);
            if (debugAllowed = preferences.getBoolean(key, false)) {
                setRetryLimit(preferences.getInt("cvtz50CvtTypeManual", 10));
            } else {
                // With the workaround off, commandId goes back to its initial 10 and isConnecting
                // to false.
                commandId = 10;
                isConnecting = false;
            }
        } else if (key.equals("cvtz50CvtTypeManual")) {
            resetState(true);
            listener.setMode(10);
            // The CVT type only takes effect while the workaround is on; otherwise the value is
            // stored but unused here.
            if (debugAllowed) {
                setRetryLimit(preferences.getInt(key, 10));
            }
        } else if (key.equals("cvtz50x7tquxtR")) {
            retryCount = preferences.getInt(key, 0);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_zaltavan, menu);
    }

    /**
     * Either timer may never have been created, hence the null checks.
     */
    public void cancelTimers() {
        if (fastTimer != null) {
            fastTimer.cancel();
        }
        if (connectTimer != null) {
            connectTimer.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    /**
     * One-shot timer: after the timeout it posts message msg to handler sh.
     */
    private final class DelayedTimer {
        boolean running = false;
        Timer timer = null;
        Handler sh;
        int tm;
        int msg;
        TimerTask timerTask = null;

        public DelayedTimer(Handler sh, int timeout, int msg) {
            this.sh = sh;
            this.tm = timeout;
            this.msg = msg;
        }

        public boolean isRunning() {
            return running;
        }

        public void start() {
            // Restarting drops any pending run, so at most one message is scheduled at a time.
            cancel();
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread; the message delivers the event to the
                    // handler's thread.
                    sh.sendMessage(sh.obtainMessage(msg));
                    // Cleared only after the message is posted, so isRunning() stays true until
                    // then.
                    running = false;
                }
            };
            timer.schedule(timerTask, tm);
            running = true;
        }

        public void cancel() {
            // Timer.cancel() discards the scheduled task; a message already posted is not
            // recalled.
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
            running = false;
        }
    }
}
