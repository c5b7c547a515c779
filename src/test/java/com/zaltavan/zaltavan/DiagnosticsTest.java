/*
 * Runs MainActivity's diagnostic buttons, their long-clicks and their dialogs against an
 * Elm327StandIn replaying cvt-diag.txt over loopback TCP, with one activity per test. start builds
 * the activity without creating it, seeds the connection settings and the activated flag, and
 * returns the preferences so a test can add settings before setup runs the lifecycle. Each test
 * clicks or long-clicks a button, then polls with await, stepping the paused main looper in 2 ms
 * steps while the app's threads run, until the screen, a dialog or the session state shows the
 * result. The dialog helpers find the latest dialog by its text and pick list items the way a user
 * would.
 */
package com.zaltavan.zaltavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.zaltavan.cvtz50demo.R;

import elm327.Elm327StandIn;

/** The diagnostic buttons, their long-clicks and dialogs against the ELM327 stand-in (cvt-diag.txt). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DiagnosticsTest {
    private Elm327StandIn adapter;
    private ActivityController<MainActivity> controller;
    /**
     * Set by start and used by every helper, so start must run first.
     */
    private MainActivity activity;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (adapter != null) {
            adapter.close();
        }
    }

    /** Starts the app on the stand-in (or on port), behind the licence gate when activate is set. */
    private SharedPreferences start(boolean activate, int port) throws Exception {
        // The adapter is started even when the app is pointed at another port, so the relay in the
        // timeout test has something to forward to.
        adapter = new Elm327StandIn("stubs/elm327/cvt-diag.txt", 0);
        adapter.start();
        adapter.keepEchoOffAfterReset();
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        SharedPreferences settings = activity.getApplicationContext().getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE);
        settings.edit().putInt("cvtz50ConnectionType", 4).putBoolean("cvtz50disclaimerAccepted", true)
                .putString("cvtz50WifiIpAddressPort", "127.0.0.1:" + (port == 0 ? adapter.getPort() : port)).commit();
        java.lang.reflect.Field activated = MainActivity.class.getDeclaredField("activated");
        activated.setAccessible(true);
        // false leaves the licence check free to refuse, as the last test needs.
        activated.setBoolean(activity, activate);
        return settings;
    }

    /**
     * Kept apart from start so settings a test adds after start are stored before the activity is
     * created.
     */
    private void setup() {
        controller.setup();
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper in short steps until the condition holds or the seconds have passed. */
    private static boolean await(int seconds, BooleanSupplier condition) throws InterruptedException {
        // The deadline is computed in long milliseconds; each round advances the looper 2 ms and
        // sleeps 2 ms, so looper time roughly keeps pace with real time.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(2)) {
            ShadowLooper.idleMainLooper(2, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        // One final check at the deadline.
        return condition.getAsBoolean();
    }

    private boolean shows(String text) throws InterruptedException {
        // 15 s for any step, since the replies come back through the app's real threads.
        return await(15, () -> screen(activity.getWindow().getDecorView()).contains(text));
    }

    private static String screen(View view) {
        // Recurses through groups and keeps leaf TextViews only, each text ending in a newline;
        // other views add nothing.
        if (view instanceof ViewGroup) {
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(screen(((ViewGroup) view).getChildAt(i)));
            }
            return out.toString();
        }
        return view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
    }

    private void click(int id, boolean longClick) {
        View button = activity.findViewById(id);
        if (longClick) {
            button.performLongClick();
        } else {
            button.performClick();
        }
    }

    /** Waits for a dialog whose texts contain title and returns it. */
    private AlertDialog dialog(String title) throws InterruptedException {
        assertTrue(title, await(15, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(title)));
        // The cast fails if the latest dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks the list item and presses OK. */
    private static void choose(AlertDialog dialog, int item) {
        ListView list = dialog.getListView();
        // The row view comes from the list's adapter, and position and id are both item, so the
        // row is checked before OK is pressed.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private boolean sessionEnded() throws InterruptedException {
        return await(15, () -> {
            try {
                // connectTask is private on Cvtz50Fragment and is looked up again on every poll.
                java.lang.reflect.Field task = Cvtz50Fragment.class.getDeclaredField("connectTask");
                task.setAccessible(true);
                Object session = task.get(activity.mainFragment);
                // getDeclaredMethod finds isActive only on the session's own class.
                java.lang.reflect.Method active = session == null ? null : session.getClass().getDeclaredMethod("isActive");
                // A null session and an inactive one both count as ended.
                return session == null || !(Boolean) active.invoke(session);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void cvtAndEngineTroubleCodesAreReadWithTheirTextsAndClearedByLongClick() throws Exception {
        start(true, 0);
        setup();
        click(R.id.button_cvtdiag, false);
        assertTrue(shows("CVT DTC found: 2"));
        // Each code's text ends with a space before the newline, as the screen shows it.
        assertTrue(shows("P0705 Transmission range sensor circuit \nP0710 CVT fluid temperature sensor circuit "));
        click(R.id.button_cvtdiag, true);
        assertTrue(shows("DTC cleared."));
        click(R.id.button_ecudiag, false);
        assertTrue(shows("DTC: 0101\nFuel system status B1: Mode4"));
        assertTrue(shows("Engine speed: 768 rpm+4\nVehicle speed: 0 km/h\nBase fuel schedule: 3.00 ms"));
        assertTrue(shows("Engine DTC found: 1\n\nP0101"));
        click(R.id.button_ecudiag, true);
        assertTrue(shows("DTC cleared."));
    }

    @Test
    public void deteriorationIsReadThenNoDataThenClearedByLongClick() throws Exception {
        start(true, 0);
        setup();
        click(R.id.button_cvtdeterioration, false);
        assertTrue(shows("CVT fluid deterioration: 225000\nThe value is above 210000"));
        click(R.id.button_cvtdeterioration, false);
        // The same button a second time gets no value, and the unable message.
        assertTrue(shows("Unable to read the CVT fluid deterioration."));
        click(R.id.button_cvtdeterioration, true);
        assertTrue(shows("CVT fluid deterioration counter cleared."));
    }

    @Test
    public void cvt7DeteriorationIsClearedAfterItsSecurityAccess() throws Exception {
        // Added to the returned preferences before setup, so the activity starts with the
        // workaround on and the manual CVT type set to 90.
        start(true, 0).edit().putBoolean("cvtz50Elm327v215Workaround", true).putInt("cvtz50CvtTypeManual", 90).commit();
        setup();
        click(R.id.button_cvtdeterioration, false);
        assertTrue(shows("CVT fluid deterioration: 14062 (raw 225000)\nMethod in use: 1"));
        click(R.id.button_cvtdeterioration, true);
        assertTrue(shows("CVT fluid deterioration counter cleared."));
    }

    @Test
    public void aTimedOutReadGivesTheUnableMessage() throws Exception {
        // A relay between app and stand-in that drops the answer to 2103, as a hung adapter does.
        ServerSocket front = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        start(true, front.getLocalPort()).edit().putBoolean("cvtz50Elm327v215Workaround", true).commit();
        Thread relay = new Thread(() -> {
            // try-with-resources closes the listening socket, the app's connection and the
            // adapter-side connection when the relay ends.
            try (ServerSocket f = front; Socket app = f.accept(); Socket car = new Socket(InetAddress.getLoopbackAddress(), adapter.getPort())) {
                InputStream fromApp = app.getInputStream();
                InputStream fromCar = car.getInputStream();
                StringBuilder command = new StringBuilder();
                // Every byte from the app goes to the adapter at once; bytes up to the carriage
                // return build the command.
                for (int b; (b = fromApp.read()) != -1; ) {
                    car.getOutputStream().write(b);
                    if (b != '\r') {
                        command.append((char) b);
                        continue;
                    }
                    StringBuilder answer = new StringBuilder();
                    // The empty-bodied loop reads the adapter's answer up to and including the >
                    // prompt, appending as it goes, and stops early at end of stream.
                    for (int c; (c = fromCar.read()) != -1 && answer.append((char) c).charAt(answer.length() - 1) != '>'; ) {
                    }
                    // Every answer is read from the adapter, but the one to 2103 is not passed on,
                    // so the app is left waiting.
                    if (!command.toString().trim().equals("2103")) {
                        app.getOutputStream().write(answer.toString().getBytes("US-ASCII"));
                    }
                    // Cleared after each carriage return so the next command starts empty; trim
                    // drops line feeds and spaces around the command.
                    command.setLength(0);
                }
            } catch (Exception e) {
                // the app went away
            }
        });
        // Daemon, so a relay still blocked in read does not keep the JVM alive after the test.
        relay.setDaemon(true);
        relay.start();
        setup();
        click(R.id.button_cvtdeterioration, false);
        assertTrue(shows("Reading CVT fluid deterioration…"));
        // Nothing unable yet right after the progress text: the message has to come from the
        // timeout, not from a quick failure.
        assertFalse(screen(activity.getWindow().getDecorView()).contains("Unable"));
        // after the 5 s timeout the ELM327 v2.1.5 workaround feeds "TIMOUT" to the waiting step
        assertTrue(shows("Unable to read the CVT fluid deterioration."));
    }

    @Test
    public void customCommandsTypedInTheMonitorAreSentAndTheirRepliesShown() throws Exception {
        start(true, 0);
        setup();
        click(R.id.button_customcommand, false);
        EditText input = activity.findViewById(R.id.monitor_input);
        assertEquals(View.VISIBLE, input.getVisibility());
        // Three commands separated by semicolons, all sent by one send action and run in order.
        input.setText("17FF00;2103;ATXX");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // after the adapter set-up, each command in turn with the adapter's answer
        String expected = "ZaltaVan:  17FF00\nWiFi:  57 02 07 05 60 07 10 60>\nZaltaVan:  2103\nWiFi:  61 03 00 03 6E E8>\nZaltaVan:  ATXX\nWiFi:  ?>";
        TextView monitor = activity.findViewById(R.id.monitor_text);
        // Carriage returns are stripped before comparing, since the expected transcript uses
        // newlines only.
        assertTrue(monitor.getText().toString(), await(15, () -> monitor.getText().toString().replace("\r", "").contains(expected)));
        // The session ends on its own after the last command.
        assertTrue(sessionEnded());
    }

    @Test
    public void typedCommandDigestCoversEveryByteOfItsText() {
        // the digest sendCommand compares typed commands by: "ü" is two bytes in UTF-8
        assertEquals("c03410a5204b21cd8229ff754688d743", UnitConverter.md5Hex("\u00fc"));
    }

    @Test
    public void cvtInfoReportShowsCalibrationHistoryCountersAndPartNumber() throws Exception {
        start(true, 0);
        setup();
        click(R.id.button_cvtinfo, false);
        assertTrue(shows("CVT info\nCalibration: 3B5A 0C21 1104 0000 0000 0000  (01 02 03 04)\nDTC history:\n"
                + "P0705 Transmission range sensor circuit (store time 100.0)\nP0710 CVT fluid temperature sensor circuit (store time 50.0)\n"));
        assertTrue(shows("Value 1: 5\nValue 2: 291\nTime 1: 1000.0\nTime 2: 600.0\nTCM part number: 310**-1XF0A"));
    }

    @Test
    public void cvtInfoLongClickRunsThePidSweepToItsEnd() throws Exception {
        start(true, 0);
        setup();
        click(R.id.button_cvtinfo, true);
        // 120 s instead of the 15 s used elsewhere; Complete in the latest dialog marks the end of
        // the sweep.
        assertTrue(await(120, () -> ShadowDialog.getLatestDialog() != null
                && screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Complete")));
        assertTrue(sessionEnded());
    }

    @Test
    public void engineBrakeLevelIsReadAndWrittenAndARefusedLevelFails() throws Exception {
        start(true, 0);
        setup();
        click(R.id.button_enginebrake, false);
        AlertDialog levels = dialog("Engine brake level");
        // Position 0 is checked when the dialog opens, from the level the car reported.
        assertEquals(0, levels.getListView().getCheckedItemPosition());
        choose(levels, 2);
        assertTrue(shows("Engine brake level changed."));
        click(R.id.button_enginebrake, false);
        // the car answers "?" to level 3
        choose(dialog("Engine brake level"), 3);
        assertTrue(shows("Changing the engine brake level failed."));
    }

    @Test
    public void idleRpmIsReadWithItsStatusAndAdjusted() throws Exception {
        start(true, 0);
        setup();
        click(R.id.button_ecuidleadjlearn, false);
        // The dialog is found by a title holding the rpm and the adjustment that were read.
        AlertDialog idle = dialog("Idle rpm: 750, adjustment: 25");
        assertTrue(shows("CLSD THL POS: ON\nP/N POSI SW: ON\nPW/ST SIGNAL: OFF"));
        assertTrue(shows("A/V LEARN: CMPLT\nIDLE MODE: ON"));
        choose(idle, 2);
        assertTrue(shows("Idle rpm adjusted."));
    }

    @Test
    public void idleAirVolumeIsLearnedOnLongClick() throws Exception {
        start(true, 0);
        setup();
        click(R.id.button_ecuidleadjlearn, true);
        assertTrue(shows("Idle air volume learning completed."));
    }

    @Test
    public void powerBalanceShowsMinimumAndCurrentRpmUntilClosed() throws Exception {
        start(true, 0);
        setup();
        click(R.id.button_ecupowerbalance, false);
        // Prefix match: any title starting now 7 is taken, whatever digits follow.
        AlertDialog balance = dialog("Power balance: min 725 rpm, now 7");
        ListView list = balance.getListView();
        // An item click alone, without OK: the dialog stays open and keeps updating, as the wait
        // for now 775 rpm shows.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertTrue(await(15, () -> screen(balance.getWindow().getDecorView()).contains("now 775 rpm")));
        // The negative button closes the dialog, and that must end the session.
        balance.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(sessionEnded());
    }

    @Test
    public void ignitionTimingIsReadAndAdjustedOnLongClick() throws Exception {
        start(true, 0);
        setup();
        click(R.id.button_ecupowerbalance, true);
        AlertDialog timing = dialog("Ignition timing adjustment: 0°");
        // Position 8 is the one checked for the 0° that was read.
        assertEquals(8, timing.getListView().getCheckedItemPosition());
        choose(timing, 10);
        assertTrue(shows("Ignition timing adjusted."));
    }

    @Test
    public void statisticsButtonAndMenuChoicesForEcuPidsAndSubsystems() throws Exception {
        SharedPreferences settings = start(true, 0);
        setup();
        click(R.id.button_statistics, false);
        ShadowLooper.idleMainLooper();
        // 50 is the state the statistics button leaves the activity in.
        assertEquals(50, activity.getState());
        Shadows.shadowOf(activity).clickMenuItem(R.id.data_monitor_ecu_pids);
        AlertDialog pids = dialog("Engine PIDs to read");
        ListView list = pids.getListView();
        // Clicking item 1 marks it, and OK stores the chosen positions as strings.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        pids.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(java.util.Set.of("1"), settings.getStringSet("cvtz50ReadEcuSkipPids", null));
        Shadows.shadowOf(activity).clickMenuItem(R.id.start_data_monitor_awd);
        // The AWD menu item writes the subsystem mask to the preferences, here 3.
        assertEquals(3, settings.getInt("cvtz50readsubsystems", 0));
    }

    @Test
    public void withoutActivationAButtonStopsAtTheLicenceDialog() throws Exception {
        start(false, 0);
        setup();
        // the licence check at the start has refused; its dialog is closed first
        AlertDialog licence = dialog(activity.getString(R.string.license_protection_activation_required));
        // Dismissed, so a later isShowing can only come from the button opening the same dialog
        // again.
        licence.dismiss();
        click(R.id.button_cvtdeterioration, false);
        assertTrue(await(15, licence::isShowing));
        // No ATZ on screen: the adapter set-up never began.
        assertFalse(screen(activity.getWindow().getDecorView()).contains("ATZ"));
    }
}
