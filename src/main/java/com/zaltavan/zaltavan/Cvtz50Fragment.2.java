package com.zaltavan.zaltavan;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zaltavan.cvtz50demo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

public class Cvtz50Fragment extends Fragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final int FLOW_SF_REQUEST = 12;
    private static final String PREF_FREQPIDLOGGING = "cvtz50loggingtofileParamsFreqLimit";
    private static final String SP = " ";

    FragmentCallbacks listener;
    private Button ecuDiagButton;
    private Button cvtDiagButton;
    private Button atzButton;
    private Button cvtParamsButton;
    private Button adjustButton;
    private Button engineBrakeButton;
    private Button ecuPowerBalanceButton;
    private Button ecuIdleAdjLearnButton;
    private Button backButton;
    private Button customCommandButton;
    private TextView statusText;
    SharedPreferences preferences;
    private boolean active = false;
    private boolean permissionRequestPending = false;
    private boolean adapterEnabledByApp = false;
    private boolean optionEnabled = false;
    private boolean modeEnabled = false;
    private int connectionType = 1;
    private int pendingStep = 0;
    private DelayedTimer delayedTimer = null;
    // Bit mask of subsystems to read: 1 = CVT, 2 = ECU, 4 = AWD.
    public int readSubsystems = 7;
    private boolean freezeRequested = false;
    private int counter = 0;
    private boolean stateFlag = false;
    public boolean connected2 = false;
    private String lastMessage = "";
    public AlertDialog errorDialog = null;
    public DiagnosticLogger configModel = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private Cvtz50BluetoothService bluetoothService = null;
    private ObdSession connectTask = null;
    private final Handler handler = new FragmentHandler(this);

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences.Editor editor = this.preferences.edit();
            switch (item.getItemId()) {
            case R.id.data_monitor_ecu_pids:
                showEcuPidsDialog();
                return true;
            case R.id.freeze_data_monitor:
                // While monitoring, this item freezes the display. Otherwise it starts monitoring
                // through the CVT parameters button's own click handler.
                if (this.active) {
                    this.freezeRequested = true;
                    resetState(true);
                } else {
                    this.cvtParamsButton.performClick();
                }
                return true;
            case R.id.menu_settings:
                cancelTimers();
                this.listener.hideProgress();
                return true;
            case R.id.menu_special_functions:
                if (this.preferences.getBoolean("cvtz50ExperimentalFeaturesAllowed", false)) {
                    runSpecialFunctions();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.experimental_features_not_allowed);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.button_ok, (DialogInterface.OnClickListener) null);
                    builder.create().show();
                }
                return true;
            case R.id.start_data_monitor_awd:
                int i = this.readSubsystems;
                // Clearing the last selected subsystem sets its bit again, so the mask never drops
                // to 0 and at least one subsystem is always read. The same rule applies to the CVT
                // and ECU items below.
                if ((i & 4) != 0) {
                    this.readSubsystems = i & (~4);
                    if (this.readSubsystems == 0) {
                        this.readSubsystems = 4;
                    }
                } else {
                    this.readSubsystems = i | 4;
                }
                // commit() writes synchronously, so the new mask is stored before the menu is
                // redrawn.
                editor.putInt("cvtz50readsubsystems", this.readSubsystems);
                editor.commit();
                return true;
            case R.id.start_data_monitor_cvt:
                int i2 = this.readSubsystems;
                if ((i2 & 1) != 0) {
                    this.readSubsystems = i2 & (~1);
                    if (this.readSubsystems == 0) {
                        this.readSubsystems = 1;
                    }
                } else {
                    this.readSubsystems = i2 | 1;
                }
                editor.putInt("cvtz50readsubsystems", this.readSubsystems);
                editor.commit();
                return true;
            case R.id.start_data_monitor_ecu:
                int i3 = this.readSubsystems;
                if ((i3 & 2) != 0) {
                    this.readSubsystems = i3 & (~2);
                    if (this.readSubsystems == 0) {
                        this.readSubsystems = 2;
                    }
                } else {
                    this.readSubsystems = i3 | 2;
                }
                editor.putInt("cvtz50readsubsystems", this.readSubsystems);
                editor.commit();
                return true;
            case R.id.statistics_export_import:
                new AlertDialog.Builder(getContext()).setTitle(getString(R.string.statistics_export_import))
                        .setMessage(getString(Build.VERSION.SDK_INT >= 19 ? R.string.statistics_export_import_description_shared_storage : R.string.statistics_export_import_description))
                        .setPositiveButton(getString(R.string.button_export), new DialogInterface.OnClickListener() {
                            @Override // android.content.DialogInterface.OnClickListener
                            public void onClick(DialogInterface dialog, int which) {
                                Cvtz50Fragment.this.openStatsFile(true);
                            }
                        }).setNeutralButton(getString(R.string.button_import), new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public void onClick(DialogInterface dialog, int which) {
                        Cvtz50Fragment.this.openStatsFile(false);
                    }
                }).setNegativeButton(getString(R.string.button_cancel), (DialogInterface.OnClickListener) null).show();
                return true;
            case R.id.switch_theme:
                this.listener.disconnect();
                return true;
            default:
                return false;
        }
    }

    public void writeParam(String param, String value) {
        // Any failure is swallowed. The subtitle is updated before the save, so it can show a
        // value that was never stored.
        try {
            updateSubtitle(value);
            this.listener.saveSetting(param, value);
        } catch (Exception ex) {
        }
    }

    // Callback invoked from the native library.
    public void Cvtz50JavaApi(int cmd, int mode, Object msg, Object args) {
        // The native side can call this off the main thread, so toasts (2) and cmd 5 go through
        // the handler, while the other commands act right here.
        switch (cmd) {
            case 1:
                String input = (String) msg;
                this.bluetoothService.writeString(input);
                return;
            case 2:
                Message msgA = this.handler.obtainMessage(40);
                Bundle bundle = new Bundle();
                bundle.putString("toast", (String) msg);
                msgA.setData(bundle);
                this.handler.sendMessage(msgA);
                return;
            case 3:
                Intent intent = new Intent(getContext(), ActivityReportText.class);
                intent.setFlags(65536);
                intent.setFlags(536870912);
                intent.putExtra((String) null, (String) msg);
                startActivity(intent);
                return;
            case 5:
                Message msgB = this.handler.obtainMessage(50);
                Bundle bundle2 = new Bundle();
                bundle2.putString((String) null, (String) msg);
                msgB.setData(bundle2);
                this.handler.sendMessage(msgB);
                return;
            case 6:
                try {
                    Activity activityInProgress = ActivityInProgress.activeInstance;
                    ActivityInProgress.activeInstance = null;
                    if (activityInProgress != null) {
                        activityInProgress.finish();
                    }
                } catch (Exception e) {
                }
                // Any in-progress screen is always closed first; mode 0 only closes it, and any
                // other mode opens a fresh one with msg as its text.
                if (mode != 0 && ActivityInProgress.activeInstance == null) {
                    Intent intent2 = new Intent(getContext(), ActivityInProgress.class);
                    intent2.setFlags(65536);
                    intent2.putExtra((String) null, (String) msg);
                    startActivity(intent2);
                    return;
                }
                return;
            case 7:
                Intent intent3 = new Intent(getContext(), ActivityMessageBox.class);
                intent3.putExtra((String) null, (String) msg);
                startActivity(intent3);
                return;
            case 8:
                Intent intent4 = new Intent(getContext(), ActivitySf.class);
                intent4.putExtra((String) null, (String) msg);
                startActivity(intent4);
                return;
            default:
                return;
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.statistics_export_import).setVisible(50 == this.listener.getState());
        menu.findItem(R.id.start_data_monitor_cvt).setChecked((this.readSubsystems & 1) != 0);
        menu.findItem(R.id.start_data_monitor_ecu).setChecked((this.readSubsystems & 2) != 0);
        menu.findItem(R.id.start_data_monitor_awd).setChecked((this.readSubsystems & 4) != 0);
        // ECU PID selection is offered only when ECU is the sole subsystem, meaning the mask is
        // exactly 2.
        menu.findItem(R.id.data_monitor_ecu_pids).setVisible(2 == this.readSubsystems);
        if (this.active) {
            menu.findItem(R.id.freeze_data_monitor).setTitle(R.string.freeze_data_monitor);
        } else {
            menu.findItem(R.id.freeze_data_monitor).setTitle(R.string.start_data_monitor);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        super.onResume();
        Cvtz50BluetoothService bluetoothService = this.bluetoothService;
        if (bluetoothService != null && bluetoothService.getState() == 0) {
            this.bluetoothService.stop();
        }
    }

    public void logToFile(String str) {
        DiagnosticLogger configModel = this.configModel;
        if (configModel != null) {
            configModel.log(str);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onStart() {
        super.onStart();
        int i = this.connectionType;
        if (1 == i || 3 == i) {
            BluetoothAdapter bluetoothAdapter = this.bluetoothAdapter;
            // Only connection types 1 and 3 use Bluetooth. adapterEnabledByApp is set only when
            // enable() returned without throwing, which records that the app turned the adapter
            // on.
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                try {
                    this.bluetoothAdapter.enable();
                    this.adapterEnabledByApp = true;
                } catch (Exception e) {
                }
            }
        }
        // The UI is set up only while no Bluetooth service exists, so coming back to the
        // foreground doesn't build it a second time.
        if (this.bluetoothService == null) {
            setupUi();
        }
    }

    String normalizeHex(String str) {
        String upperCase = str.toUpperCase().replaceAll("[^0-9A-F:]", "");
        // A leading colon would otherwise be taken for a frame separator by the check below.
        if (upperCase.length() >= 1 && upperCase.substring(0, 1).equals(":")) {
            upperCase = upperCase.substring(1);
        }
        String stripLeadingZeroGroup = stripLeadingZeroGroup(upperCase);
        // A colon as the second character means single-character frame labels. Each character
        // directly before a colon is dropped along with the colon, so "0:410C1:1AF8" becomes
        // "410C1AF8".
        if (stripLeadingZeroGroup.length() >= 2 && stripLeadingZeroGroup.substring(1, 2).equals(":")) {
            stripLeadingZeroGroup = stripLeadingZeroGroup.replaceAll(".:", "");
        }
        return stripLeadingZeroGroup.replaceAll("[^0-9A-F]", "");
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle bundle) {
        this.ecuDiagButton = (Button) view.findViewById(R.id.button_ecudiag);
        this.cvtDiagButton = (Button) view.findViewById(R.id.button_cvtdiag);
        this.atzButton = (Button) view.findViewById(R.id.button_cvtdeterioration);
        this.cvtParamsButton = (Button) view.findViewById(R.id.button_cvtparams);
        this.adjustButton = (Button) view.findViewById(R.id.button_cvtinfo);
        this.engineBrakeButton = (Button) view.findViewById(R.id.button_enginebrake);
        this.ecuPowerBalanceButton = (Button) view.findViewById(R.id.button_ecupowerbalance);
        this.ecuIdleAdjLearnButton = (Button) view.findViewById(R.id.button_ecuidleadjlearn);
        this.backButton = (Button) view.findViewById(R.id.button_statistics);
        this.customCommandButton = (Button) view.findViewById(R.id.button_customcommand);
        TextView textView = (TextView) view.findViewById(R.id.textViewBanner);
        this.statusText = textView;
        textView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override // android.view.View.OnLongClickListener
            public boolean onLongClick(View v) {
                Cvtz50Fragment.this.listener.onBannerLongClick();
                return true;
            }
        });
        // The storage permission request waits until the view exists.
        if (this.permissionRequestPending) {
            requestStoragePermission();
        }
        this.configModel = new DiagnosticLogger(getActivity(), getContext(), this);
        // The minimum logging interval comes from preferences. Its default of 0 sets no limit
        // between log entries.
        this.configModel.setMinIntervalMillis(this.preferences.getInt(PREF_FREQPIDLOGGING, 0));
        // An empty last message falls back to the device name.
        if (this.lastMessage.length() < 1) {
            this.lastMessage = this.listener.getDeviceName();
        }
        String buildAdapterCommand = buildAdapterCommand();
        JniApiEx(buildAdapterCommand);
    }

    String appendDtcDescription(String str) {
        // Matching is exact and case-sensitive. An unknown code comes back with only a trailing
        // space added.
        String str2 = str + SP;
        if (str.contentEquals("P0615")) {
            return str2 + getString(R.string.dtc_0615);
        } else if (str.contentEquals("P0703")) {
            return str2 + getString(R.string.dtc_0703);
        } else if (str.contentEquals("P0705")) {
            return str2 + getString(R.string.dtc_0705);
        } else if (str.contentEquals("P0710")) {
            return str2 + getString(R.string.dtc_0710);
        } else if (str.contentEquals("P0715")) {
            return str2 + getString(R.string.dtc_0715);
        } else if (str.contentEquals("P0720")) {
            return str2 + getString(R.string.dtc_0720);
        } else if (str.contentEquals("P0725")) {
            return str2 + getString(R.string.dtc_0725);
        } else if (str.contentEquals("P0740")) {
            return str2 + getString(R.string.dtc_0740);
        } else if (str.contentEquals("P0744")) {
            return str2 + getString(R.string.dtc_0744);
        } else if (str.contentEquals("P0745")) {
            return str2 + getString(R.string.dtc_0745);
        } else if (str.contentEquals("P0746")) {
            return str2 + getString(R.string.dtc_0746);
        } else if (str.contentEquals("P0776")) {
            return str2 + getString(R.string.dtc_0776);
        } else if (str.contentEquals("P0778")) {
            return str2 + getString(R.string.dtc_0778);
        } else if (str.contentEquals("P0826")) {
            return str2 + getString(R.string.dtc_0826);
        } else if (str.contentEquals("P0840")) {
            return str2 + getString(R.string.dtc_0840);
        } else if (str.contentEquals("P0841")) {
            return str2 + getString(R.string.dtc_0841);
        } else if (str.contentEquals("P0845")) {
            return str2 + getString(R.string.dtc_0845);
        } else if (str.contentEquals("P0868")) {
            return str2 + getString(R.string.dtc_0868);
        } else if (str.contentEquals("P1701")) {
            return str2 + getString(R.string.dtc_1701);
        } else if (str.contentEquals("P1705")) {
            return str2 + getString(R.string.dtc_1705);
        } else if (str.contentEquals("P1722")) {
            return str2 + getString(R.string.dtc_1722);
        } else if (str.contentEquals("P1723")) {
            return str2 + getString(R.string.dtc_1723);
        } else if (str.contentEquals("P1726")) {
            return str2 + getString(R.string.dtc_1726);
        } else if (str.contentEquals("P1740")) {
            return str2 + getString(R.string.dtc_1740);
        } else if (str.contentEquals("P1745")) {
            return str2 + getString(R.string.dtc_1745);
        } else if (str.contentEquals("P1777")) {
            return str2 + getString(R.string.dtc_1777);
        } else if (str.contentEquals("P1778")) {
            return str2 + getString(R.string.dtc_1778);
        } else if (str.contentEquals("U1000")) {
            return str2 + getString(R.string.dtc_1000);
        } else if (str.contentEquals("0000")) {
            return str2 + getString(R.string.dtc_0000);
        } else {
            return str2;
        }
    }

    String decodeDtc(String code) {
        // Codes shorter than four characters and codes with anything other than uppercase hex
        // digits come back unchanged, so Integer.parseInt below never sees bad input.
        if (code.length() < 4) {
            return code;
        }
        // All-zero and all-ones words both map to "0000", which has its own description entry.
        if (code.equals("FFFF") || code.equals("0000")) {
            return "0000";
        }
        if (code.matches(".*[^0-9A-F].*")) {
            return code;
        }
        int firstNibble = Integer.parseInt(code.substring(0, 1), 16);
        String suffix = code.substring(1);
        String prefix;
        // The top two bits of the first nibble pick the letter (11 U, 10 B, 01 C, 00 P) and the
        // low two bits become the first digit. For example, "0705" gives P0705, "1701" gives P1701
        // and "C123" gives U0123.
        if (12 == (firstNibble & 12)) {
            prefix = "U";
        } else if (8 == (firstNibble & 8)) {
            prefix = "B";
        } else if (4 == (firstNibble & 4)) {
            prefix = "C";
        } else {
            prefix = "P";
        }
        int family = firstNibble & 3;
        return String.format(Locale.US, "%s%d%s", prefix, family, suffix);
    }

    public void showLicenseDialog(boolean enable) {
        // An existing dialog is reused. If showing it throws, execution falls through so the old
        // dialog is discarded and a new one is built.
        if (enable) {
            AlertDialog alertDialog = this.errorDialog;
            if (alertDialog != null) {
                try {
                    if (!alertDialog.isShowing()) {
                        this.errorDialog.show();
                    }
                    return;
                } catch (Exception e) {
                }
            }
            // Clears any previous dialog before its reference is replaced.
            showLicenseDialog(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(getView().getContext());
            builder.setTitle(getString(R.string.license_protection_activation_required_title));
            builder.setMessage(getString(R.string.license_protection_activation_required));
            builder.setPositiveButton(getString(R.string.license_protection_activate_online), new DialogInterface.OnClickListener() {
                @Override // android.content.DialogInterface.OnClickListener
                public void onClick(DialogInterface dialog, int which) {
                    Cvtz50Fragment.this.listener.clearLog();
                    // Both buttons end by calling showLicenseDialog(false), which dismisses the
                    // dialog and drops the stored reference.
                    Cvtz50Fragment.this.showLicenseDialog(false);
                }
            });
            builder.setNegativeButton(getString(R.string.license_protection_activate_offline), new DialogInterface.OnClickListener() {
                @Override // android.content.DialogInterface.OnClickListener
                public void onClick(DialogInterface dialog, int which) {
                    Cvtz50Fragment.this.showOfflineActivation(0);
                    Cvtz50Fragment.this.showLicenseDialog(false);
                }
            });
            this.errorDialog = builder.create();
            this.errorDialog.show();
            return;
        }
        AlertDialog alertDialog2 = this.errorDialog;
        if (alertDialog2 != null) {
            try {
                if (alertDialog2.isShowing()) {
                    this.errorDialog.dismiss();
                }
            } catch (Exception e2) {
            }
            this.errorDialog = null;
        }
    }

    public void showOfflineActivation(int entireError) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getView().getContext());
        EditText editText = new EditText(getView().getContext());
        // Multi-line text input.
        editText.setInputType(131073);
        // The same error text fills the field and is handed to the listener, so the listener gets
        // the original text even if the user edits the field.
        String errorText = this.listener.getErrorText(entireError);
        editText.setText(errorText);
        builder.setTitle(getString(R.string.license_protection_offline_activation_title));
        builder.setMessage(getString(R.string.license_protection_offline_activation_device_id));
        builder.setView(editText);
        OfflineActivationListener offlineActivationListener = new OfflineActivationListener(this, errorText);
        builder.setPositiveButton(getString(R.string.button_ok), offlineActivationListener);
        builder.show();
    }

    public void runSpecialFunctions() {
        Toast.makeText(getContext(), "Special Functions Active", Toast.LENGTH_LONG).show();
        this.listener.showMessage(getString(R.string.processing), false);
        cancelTimers();
        // If the link is not in state 3, a connection is started and FLOW_SF_REQUEST is recorded
        // so the special-functions flow can go on once the connection completes.
        if (this.bluetoothService.getState() != 3) {
            connectDevice();
            this.pendingStep = FLOW_SF_REQUEST;
            return;
        }
        // The previous session state is reset before the native call so it starts from a clean
        // state.
        resetState(true);
        this.connected2 = false;
        if (this.listener.isReady()) {
            JniApiJason("");
        } else {
            JniApi(4, -1, null);
        }
    }

    List<String> parseDataWords(String rawData, String prefix, int wordLength, int mode) {
        List<String> data_words = new ArrayList<>();
        String raw = compressMacAddress(rawData);
        // The prefix match ignores case. On a mismatch or short input the list comes back empty.
        if (raw.length() >= prefix.length() && raw.substring(0, prefix.length()).equalsIgnoreCase(prefix)) {
            String raw2 = raw.substring(prefix.length());
            // Mode 30 skips one byte after the prefix, reads words until the data runs out
            // whatever wordLength says, and skips two more bytes after each word.
            if (30 == mode && raw2.length() >= 2) {
                raw2 = raw2.substring(2);
            }
            // With wordLength -1 the first byte after the prefix gives the word count. For
            // example, prefix "43" and "430207050710" give count 2 and the words "0705" and
            // "0710". If only two characters follow the prefix, the count stays -1 and no words
            // are read.
            if (-1 == wordLength && raw2.length() > 2 && 30 != mode) {
                wordLength = Integer.parseInt(raw2.substring(0, 2), 16);
                raw2 = raw2.substring(2);
            }
            while (raw2.length() >= 4 && (data_words.size() < wordLength || 30 == mode)) {
                data_words.add(raw2.substring(0, 4));
                raw2 = raw2.substring(4);
                // Mode 20 drops one separator byte after every word.
                if (20 == mode && raw2.length() >= 2) {
                    raw2 = raw2.substring(2);
                } else if (30 == mode && raw2.length() >= 4) {
                    raw2 = raw2.substring(4);
                }
            }
        }
        // Filler words are removed only after reading, so they still count toward wordLength.
        ListIterator<String> itr = data_words.listIterator();
        while (itr.hasNext()) {
            String q = itr.next();
            if (q.equalsIgnoreCase("0000") || q.equalsIgnoreCase("FFFF")) {
                itr.remove();
            }
        }
        return data_words;
    }

    String formatDataWords(String rawData, String prefix, int wordLength, int mode) {
        List<String> data_words = parseDataWords(rawData, prefix, wordLength, mode);
        String dtcs = "";
        // Each entry starts with a newline and ends with a space. An empty list gives "".
        for (String dtc_raw : data_words) {
            dtcs = dtcs + "\n";
            dtcs = dtcs + appendDtcDescription(decodeDtc(dtc_raw)) + SP;
        }
        return dtcs;
    }

    public int parseHexValue(String rawData, String prefix, int length) {
        if (rawData == null) {
            return -1;
        }
        String data_raw = normalizeHex(rawData).replaceAll("[^0-9A-F]", "");
        int ddddidx = data_raw.length();
        int prelen = prefix.length();
        int datalen = length * 2;
        // Returns 0 both for a prefix mismatch and for too little data, so a real value of 0 can't
        // be told apart from a failure. Null gives -1.
        if (ddddidx < prelen + datalen || !data_raw.substring(0, prefix.length()).equalsIgnoreCase(prefix)) {
            return 0;
        }
        // length is in bytes, so two hex digits are read per byte. For example, prefix "41" with
        // length 2 on "410C1AF8" gives 0x1AF8 = 6904. With length 4, a first digit of 8 to F
        // exceeds int range and throws NumberFormatException.
        return Integer.parseInt(data_raw.substring(prefix.length(), prefix.length() + datalen), 16);
    }

    public void startReadTask() {
        // The old state is reset before a new session replaces connectTask.
        resetState(true);
        this.connectTask = new ObdSession(this.handler, 11);
        this.connectTask.begin();
    }
}
