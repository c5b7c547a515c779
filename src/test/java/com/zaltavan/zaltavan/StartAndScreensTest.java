/*
 * Drives MainActivity through the paused main looper, finding dialogs by their title string and
 * pressing their buttons. Each press idles the looper so that follow-up dialogs, finishing and
 * stored settings are visible to the next assertion. Most tests pre-store the disclaimer
 * acceptance so that they start at the licence gate instead. The licence tests chain activation,
 * offline device ID, key entry and result dialogs. They check that the diagnostics in the result
 * message carry CRC32 values of the device ID and key. The remaining tests cover screen modes and
 * Back, the options menu, the theme switch and how settings are stored.
 */
package com.zaltavan.zaltavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zaltavan.cvtz50demo.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

/** The start, the disclaimer, the licence gate with offline key entry, the screens, the menu and the settings. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartAndScreensTest {

    /**
     * This is the same preferences file the app is expected to read. Values written here before
     * start take effect at creation.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE);
    }

    /**
     * In paused mode, posted tasks run only when the looper is idled. idle runs every task that is
     * due without advancing the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Kept as a field because a recreated activity is only reachable through the controller.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Starts with the disclaimer already accepted. */
    private MainActivity startAccepted() {
        // commit writes synchronously, so the flag is stored before the activity is created.
        prefs().edit().putBoolean("cvtz50disclaimerAccepted", true).commit();
        return start();
    }

    /**
     * Matches against the resolved title text, not a resource ID. It scans every dialog ever shown
     * and keeps the last one that still shows with that title, so it returns null when none is
     * open. When several dialogs share a title, such as the offline ones, only the one left
     * showing counts.
     */
    private static AlertDialog shown(int titleRes) {
        String title = RuntimeEnvironment.getApplication().getString(titleRes);
        AlertDialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                found = (AlertDialog) dialog;
            }
        }
        return found;
    }

    private static void press(AlertDialog dialog, int which) {
        // The idle lets the click's dismissal and any dialog it opens take effect before the
        // caller looks.
        dialog.getButton(which).performClick();
        idle();
    }

    private static boolean visible(MainActivity activity, int id) {
        // Checks only the view's own visibility, not its parents'.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void firstStartShowsMainButtonsAndDisclaimerWhoseAcceptIsStored() {
        MainActivity activity = start();

        assertTrue(visible(activity, R.id.relativeLayout1));
        for (int id : new int[] {R.id.button_cvtparams, R.id.button_cvtdiag, R.id.button_ecudiag, R.id.button_statistics,
                R.id.button_customcommand}) {
            Button button = activity.findViewById(id);
            // isShown also requires every ancestor to be visible, which the layout check above
            // does not.
            assertTrue(button.isShown());
            assertTrue(button.getText().length() > 0);
        }
        AlertDialog disclaimer = shown(R.string.disclaimer_title);
        assertNotNull(disclaimer);
        // The disclaimer cannot be dismissed with Back; only its buttons close it.
        assertFalse(shadowOf(disclaimer).isCancelable());

        press(disclaimer, DialogInterface.BUTTON_POSITIVE);

        // getBoolean defaults to false here, so true proves the app wrote the flag.
        assertTrue(prefs().getBoolean("cvtz50disclaimerAccepted", false));
        assertFalse(disclaimer.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void disclaimerExitClosesTheActivity() {
        MainActivity activity = start();

        press(shown(R.string.disclaimer_title), DialogInterface.BUTTON_NEGATIVE);

        assertTrue(activity.isFinishing());
        // Exit finishes the activity without storing acceptance, so the disclaimer comes back on
        // the next start.
        assertFalse(prefs().getBoolean("cvtz50disclaimerAccepted", false));
    }

    @Test
    public void licenceRefusedShowsActivationDialogAndNoDisclaimerOnceAccepted() {
        MainActivity activity = startAccepted();

        assertNull(shown(R.string.disclaimer_title));
        assertNotNull(shown(R.string.license_protection_activation_required_title));
        assertFalse(activity.isReady());
        // The default true means a false result proves the app wrote the value.
        assertFalse(prefs().getBoolean("cvtz50LPCheckerTag", true));
        // The subtitle is the failed-status text followed by the number in parentheses; the number
        // is compared as it stands.
        assertEquals(activity.getString(R.string.license_protection_status_failed) + " (561)",
                String.valueOf(activity.getActionBar().getSubtitle()));
    }

    /** Goes from the activation dialog through Offline and the device ID to the key entry, enters the key and presses OK. */
    private static AlertDialog enterKey(MainActivity activity, String key, String[] deviceId) {
        // The negative button of the activation dialog leads to the offline dialog that shows the
        // device ID. deviceId is a one-slot array used to hand that ID back to the caller.
        press(shown(R.string.license_protection_activation_required_title), DialogInterface.BUTTON_NEGATIVE);
        AlertDialog idDialog = shown(R.string.license_protection_offline_activation_title);
        // The dialog's custom view is an EditText holding the device ID.
        deviceId[0] = ((EditText) shadowOf(idDialog).getView()).getText().toString();
        press(idDialog, DialogInterface.BUTTON_POSITIVE);
        // The key-entry dialog shares the offline title. shown finds it because the ID dialog was
        // closed by the press above.
        AlertDialog entry = shown(R.string.license_protection_offline_activation_title);
        assertEquals(activity.getString(R.string.license_protection_offline_activation_key),
                String.valueOf(shadowOf(entry).getMessage()));
        ((EditText) shadowOf(entry).getView()).setText(key);
        press(entry, DialogInterface.BUTTON_POSITIVE);
        assertFalse(entry.isShowing());
        // Returns the result dialog, which again carries the offline title.
        return shown(R.string.license_protection_offline_activation_title);
    }

    /**
     * Non-hex characters such as dashes are dropped and digits are paired into bytes. For example,
     * "0A-1b" becomes bytes 0x0A and 0x1B. With an odd count the final digit is ignored.
     */
    private static long crcOfHex(String hex) {
        String digits = hex.toUpperCase().replaceAll("[^0-9A-F]", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return crc.getValue();
    }

    /** Returns the result code of the rejection, after checking the other diagnostics. */
    private static int rejected(MainActivity activity, AlertDialog result, String deviceId, String key) {
        // The message must end with four numbers in parentheses. The second and third must match
        // CRC32 of the device ID bytes and the key bytes, and the first is returned. The key is
        // stored even though it was rejected.
        String message = String.valueOf(shadowOf(result).getMessage());
        String rejectedText = activity.getString(R.string.license_protection_offline_activation_key_rejected);
        assertTrue(message, message.startsWith(rejectedText + "\n("));
        // The $ anchor requires the numbers to close the message, and the last one must be 54.
        Matcher m = Pattern.compile("\\((\\d+), (\\d+), (\\d+), 54\\)$").matcher(message);
        assertTrue(message, m.find());
        assertEquals(crcOfHex(deviceId), Long.parseLong(m.group(2)));
        assertEquals(crcOfHex(key), Long.parseLong(m.group(3)));
        assertFalse(activity.isReady());
        assertEquals(key, prefs().getString("cvtz50LicenseProtectionOfflineActivationKey", null));
        // OK closes the result dialog, leaving no offline dialog showing.
        press(result, DialogInterface.BUTTON_POSITIVE);
        assertFalse(result.isShowing());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void offlineWrongKeyIsRejectedWithDiagnostics() {
        MainActivity activity = startAccepted();
        String[] deviceId = new String[1];
        String key = "0123-4567-89AB-CDEF";

        AlertDialog result = enterKey(activity, key, deviceId);

        // The device ID is groups of four upper-case hex digits joined by dashes, with at least
        // two groups.
        assertTrue(deviceId[0].matches("[0-9A-F]{4}(-[0-9A-F]{4})+"));
        int code = rejected(activity, result, deviceId[0], key);
        // the key is not 68 hex digits (1000), and its signature check fails too (nonzero)
        assertTrue(String.valueOf(code), code > 1000);
    }

    @Test
    public void offlineEmptyKeyIsRejectedAndCancelShowsNothing() {
        MainActivity activity = startAccepted();
        String[] deviceId = new String[1];

        // An empty key yields result code 200.
        assertEquals(200, rejected(activity, enterKey(activity, "", deviceId), deviceId[0], ""));

        // Reopening the dialog directly repeats the chain; pressing Cancel on the key entry must
        // produce no result dialog.
        activity.mainFragment.showLicenseDialog(true);
        idle();
        press(shown(R.string.license_protection_activation_required_title), DialogInterface.BUTTON_NEGATIVE);
        press(shown(R.string.license_protection_offline_activation_title), DialogInterface.BUTTON_POSITIVE);
        AlertDialog entry = shown(R.string.license_protection_offline_activation_title);
        press(entry, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shown(R.string.license_protection_offline_activation_title));
    }

    @Test
    public void screensSwitchAndBackReturnsToMain() {
        MainActivity activity = startAccepted();
        // Each row is a mode, the single layout that must be visible in it, and the state expected
        // after one Back. From mode 30, Back goes to 20; from the others it goes to 10.
        int[][] screens = {{20, R.id.relativeLayout2, 10}, {30, R.id.relativeLayout3, 20}, {40, R.id.relativeLayout4, 10},
                {50, R.id.relativeLayout5, 10}};
        int[] layouts = {R.id.relativeLayout1, R.id.relativeLayout2, R.id.relativeLayout2_scrollable, R.id.relativeLayout3,
                R.id.relativeLayout4, R.id.relativeLayout5};
        for (int[] screen : screens) {
            activity.setMode(screen[0]);
            for (int layout : layouts) {
                // The mode number is the assertion message. Every other layout, including the
                // scrollable variant of layout 2, must be hidden.
                assertEquals(screen[0] + "", layout == screen[1], visible(activity, layout));
            }
            activity.onBackPressed();
            idle();
            assertEquals(screen[2], activity.getState());
        }
        assertTrue(visible(activity, R.id.relativeLayout1));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        idle();
        // Back on the main screen, state 10, finishes the activity instead of switching screens.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsItemOpensTheSettingsScreen() {
        MainActivity activity = startAccepted();

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_settings));
        idle();

        assertTrue(activity.getFragmentManager().findFragmentById(android.R.id.content) instanceof SettingsFragment);
        // fragmentPushed is read directly from the activity; it must be set when the settings
        // fragment replaces the content.
        assertTrue(activity.fragmentPushed);
    }

    @Test
    public void subsystemItemsToggleAndNeverClearTheLastOne() {
        MainActivity activity = startAccepted();
        Cvtz50Fragment fragment = activity.mainFragment;
        // With nothing stored, the subsystem value starts at 7.
        assertEquals(7, fragment.readSubsystems);

        shadowOf(activity).clickMenuItem(R.id.start_data_monitor_cvt);
        // Each menu item toggles its own bit, stored at once. Clearing CVT turns 7 into 6, and
        // clearing AWD then leaves 2.
        assertEquals(6, prefs().getInt("cvtz50readsubsystems", -1));
        shadowOf(activity).clickMenuItem(R.id.start_data_monitor_awd);
        assertEquals(2, prefs().getInt("cvtz50readsubsystems", -1));
        shadowOf(activity).clickMenuItem(R.id.start_data_monitor_ecu);
        // With 2 as the only remaining bit, the ECU item leaves it set rather than storing 0.
        assertEquals(2, prefs().getInt("cvtz50readsubsystems", -1));
        shadowOf(activity).clickMenuItem(R.id.start_data_monitor_cvt);
        assertEquals(3, fragment.readSubsystems);
        // Setting CVT again gives 3, and the fragment field matches the stored value.
        assertEquals(3, prefs().getInt("cvtz50readsubsystems", -1));
    }

    @Test
    public void statisticsExportAndImportFireTheDocumentPicker() {
        MainActivity activity = startAccepted();

        shadowOf(activity).clickMenuItem(R.id.statistics_export_import);
        idle();
        // In the export/import dialog, the positive button starts export and the neutral button
        // starts import.
        press(shown(R.string.statistics_export_import), DialogInterface.BUTTON_POSITIVE);
        Intent export = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.getAction());
        // The suggested file name embeds eight digits before .dat.
        assertTrue(export.getStringExtra(Intent.EXTRA_TITLE).matches("ZaltaVan_stats_\\d{8}\\.dat"));
        assertEquals("application/octet-stream", export.getType());

        shadowOf(activity).clickMenuItem(R.id.statistics_export_import);
        idle();
        press(shown(R.string.statistics_export_import), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** The background colour the activity's theme gives its window. */
    private static int background(MainActivity activity) {
        android.util.TypedValue value = new android.util.TypedValue();
        // resolveAttribute must succeed; with the final true, value.data holds the resolved colour
        // rather than a reference.
        assertTrue(activity.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true));
        return value.data;
    }

    @Test
    public void switchThemeStoresTheThemeAndSwitchesBack() {
        MainActivity activity = startAccepted();
        int manifestBackground = background(activity);

        shadowOf(activity).clickMenuItem(R.id.switch_theme);
        idle();
        // The stored theme is the platform's Theme.Material style ID; getInt defaults to 0, so the
        // value proves a write.
        assertEquals(android.R.style.Theme_Material, prefs().getInt("cvtz50theme", 0));
        // the activity is recreated with the stored theme
        MainActivity recreated = controller.get();
        // Recreation replaces the instance, so the old reference must not be reused after the
        // switch.
        assertTrue(recreated != activity);
        assertTrue(visible(recreated, R.id.relativeLayout1));
        // the light manifest theme and the dark Theme.Material override differ on screen
        assertTrue(manifestBackground != background(recreated));

        shadowOf(recreated).clickMenuItem(R.id.switch_theme);
        idle();
        // A second switch stores -1, and the recreated activity goes back to the manifest theme's
        // background.
        assertEquals(-1, prefs().getInt("cvtz50theme", 0));
        assertEquals(manifestBackground, background(controller.get()));
    }

    @Test
    public void specialFunctionsNotAllowedShowsMessage() {
        MainActivity activity = startAccepted();

        shadowOf(activity).clickMenuItem(R.id.menu_special_functions);
        idle();

        // The newest dialog is taken without matching its title, so this assumes the menu click
        // opened exactly one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.experimental_features_not_allowed), String.valueOf(shadowOf(dialog).getMessage()));
    }

    @Test
    public void startMonitorItemWithNoPairedAdapterOpensTheDevicePicker() {
        MainActivity activity = startAccepted();

        shadowOf(activity).clickMenuItem(R.id.freeze_data_monitor);
        idle();

        // With no paired adapter, the activity switches to state 40 and starts DeviceListActivity,
        // and the test checks the started intent's component.
        assertEquals(40, activity.getState());
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), picker.getComponent().getClassName());
    }

    private static SettingsFragment openSettings(MainActivity activity) {
        // Returns whatever fragment now fills the content area; the cast fails if the menu opened
        // something else.
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        idle();
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void settingsShowConnectionTypeAndWifiAddressAndStoreTheTypeAsInt() {
        // The address is stored as a string before start, so the preference shows it as its text.
        prefs().edit().putString("cvtz50WifiIpAddressPort", "127.0.0.1:35000").commit();
        MainActivity activity = startAccepted();
        SettingsFragment settings = openSettings(activity);

        ListPreference type = (ListPreference) settings.findPreference("cvtz50ConnectionType");
        // With no stored type, the list shows value "1" and its entry Bluetooth.
        assertEquals("1", type.getValue());
        assertEquals("Bluetooth", String.valueOf(type.getEntry()));
        assertEquals("127.0.0.1:35000", ((EditTextPreference) settings.findPreference("cvtz50WifiIpAddressPort")).getText());

        activity.setMode(20);
        // The list preference holds its value as a string, yet the stored result below is read as
        // an int 4.
        type.setValue("4");
        idle();
        assertEquals(4, prefs().getInt("cvtz50ConnectionType", -1));
        // the fragment follows the change and goes back to the main screen
        assertEquals(10, activity.getState());
    }
}
