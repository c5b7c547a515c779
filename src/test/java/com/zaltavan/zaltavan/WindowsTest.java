/*
 * Drives the app's native-facing windows under Robolectric with a paused main looper, so messages
 * posted to Cvtz50Fragment.windowHandler stay queued until a test idles the looper. Most tests
 * start MainActivity, open a window with its whole input under the null extra key, and simulate
 * taps. They then find the queued message with what 60, check its three bundle values, and check
 * that idling consumes it. Other tests call Cvtz50Fragment.Cvtz50JavaApi directly to see which
 * window each command starts. The last test connects the app to a loopback server socket that
 * plays the adapter.
 */
package com.zaltavan.zaltavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zaltavan.cvtz50demo.R;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The native library's windows: ActivitySf, ActivityReportText, ActivityInProgress, ActivityMessageBox and Cvtz50JavaApi. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WindowsTest {
    /**
     * Controller of the MainActivity a test started, or null; tearDown takes it through pause,
     * stop and destroy so its fragment and handler don't outlive the test.
     */
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        // activeInstance is static, so an in-progress window left open by one test would otherwise
        // still count as active in the next.
        ActivityInProgress.activeInstance = null;
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    /**
     * setup() runs create, start, resume and visible; with the looper paused, the idle afterwards
     * is what runs the tasks those callbacks posted.
     */
    private MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return main.get();
    }

    /**
     * Opens a window with its whole input as one string extra under the null key, the key the
     * fragment's intents use (see javaApiCommandsOpenWindows). It does not go through
     * MainActivity, so the window's own parsing and views are checked alone.
     */
    private static <T extends android.app.Activity> T open(Class<T> type, String text) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), type);
        intent.putExtra((String) null, text);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The message 60 queued for the fragment's windowHandler, or null. */
    private static Message pending60() {
        // Reads the queue's private linked list of pending messages by reflection and follows each
        // message's next field. This works only because the paused looper leaves posted messages
        // unprocessed until a test idles it. Only the first match is returned, so a second queued
        // 60 stays hidden until the first is consumed.
        Message m = org.robolectric.util.ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        while (m != null) {
            if (m.getTarget() == Cvtz50Fragment.windowHandler && m.what == 60) {
                return m;
            }
            m = org.robolectric.util.ReflectionHelpers.getField(m, "next");
        }
        return null;
    }

    /**
     * Checks the bundle of the pending message 60: ints param1 and param2, and string param3, so
     * an absent key reads as 0 or null. It then checks that idling removes the message, which also
     * keeps a leftover from satisfying the next assert60 in the same test.
     */
    private static void assert60(int param1, int param2, String param3) {
        Message m = pending60();
        assertNotNull("message 60 for the fragment handler", m);
        Bundle data = m.getData();
        assertEquals(param1, data.getInt("param1"));
        assertEquals(param2, data.getInt("param2"));
        assertEquals(param3, data.getString("param3"));
        // The handler hands it to the native JniApi (the stand-in returns ""), without a crash.
        ShadowLooper.idleMainLooper();
        assertNull(pending60());
    }

    /**
     * Renders the row at position through the adapter and joins its name and extended name with a
     * slash; an item without name_ext gives an empty second half, as in "Read/".
     */
    private static String title(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.activity_sf_list_item_name)).getText() + "/"
                + ((TextView) row.findViewById(R.id.activity_sf_list_item_extended_name)).getText();
    }

    /**
     * Default list type: Apply stays hidden, and a tap sends the item at once, or after a Yes when
     * the item has a confirmation_question.
     */
    @Test
    public void selectionListTapAsksConfirmationAndSendsItemToFragment() {
        startMain();
        ActivitySf sf = open(ActivitySf.class,
                "{\"list\":[{\"id\":3,\"param\":\"1\",\"name\":\"Reset\",\"name_ext\":\"adaptation\",\"confirmation_question\":\"Sure?\"},"
                        + "{\"id\":4,\"name\":\"Read\"}]}");
        ListView list = sf.findViewById(R.id.activity_sf_list_items);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Reset/adaptation", title(list, 0));
        assertEquals("Read/", title(list, 1));
        assertEquals(View.GONE, sf.findViewById(R.id.activity_sf_button_apply).getVisibility());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sure?", shadowOf(dialog).getMessage().toString());
        // Nothing is queued while the question is open.
        assertNull(pending60());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog delivers its click through the main looper.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // The outgoing JSON keeps only id and param, and the param string "1" is written unquoted,
        // as raw JSON; name, name_ext and the question are dropped.
        assert60(0, 0, "{\"id\":3,\"param\":1}");

        // Without a question the tap sends at once.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // An item without param is sent with no param key at all.
        assert60(0, 0, "{\"id\":4}");
    }

    /**
     * List type 1 shows radio buttons plus Apply and Cancel; the item whose for_current_selection
     * equals current_selected ("b", the second item) starts checked.
     */
    @Test
    public void radioListPreselectsCurrentAndApplySendsIt() {
        startMain();
        ActivitySf sf = open(ActivitySf.class,
                "{\"list\":[{\"id\":1,\"name\":\"One\",\"for_current_selection\":\"a\"},"
                        + "{\"id\":2,\"param\":\"\\\"x\\\"\",\"name\":\"Two\",\"for_current_selection\":\"b\"}],"
                        + "\"type\":1,\"current_selected\":\"b\"}");
        ListView list = sf.findViewById(R.id.activity_sf_list_items);
        assertEquals(View.VISIBLE, sf.findViewById(R.id.activity_sf_button_apply).getVisibility());
        assertEquals(View.VISIBLE, sf.findViewById(R.id.activity_sf_button_cancel).getVisibility());
        RadioButton second = list.getAdapter().getView(1, null, list).findViewById(R.id.activity_sf_list_item_radioButton);
        assertEquals(View.VISIBLE, second.getVisibility());
        assertTrue(second.isChecked());

        // A tap in a radio list only moves the selection; Apply sends it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowLooper.idleMainLooper();
        assertNull(pending60());
        assertTrue(((RadioButton) list.getAdapter().getView(0, null, list).findViewById(R.id.activity_sf_list_item_radioButton)).isChecked());
        sf.findViewById(R.id.activity_sf_button_apply).performClick();
        // Apply sends the checked item, now the first, which has no param, so param3 is just
        // {"id":1}.
        assert60(0, 0, "{\"id\":1}");

        // Cancel closes the window and queues nothing.
        sf.findViewById(R.id.activity_sf_button_cancel).performClick();
        assertTrue(sf.isFinishing());
        assertNull(pending60());
    }

    @Test
    public void listWithUnknownPropertiesOrBadValue() {
        startMain();
        // Unknown names, at the top and in an item, are skipped; the rest is read in any order.
        ActivitySf sf = open(ActivitySf.class,
                "{\"version\":{\"a\":[1,2]},\"type\":0,\"list\":[{\"colour\":\"red\",\"name\":\"Known\",\"id\":5}]}");
        ListView list = sf.findViewById(R.id.activity_sf_list_items);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Known/", title(list, 0));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The id comes after name and an unknown colour and still reaches the message.
        assert60(0, 0, "{\"id\":5}");

        // A string where the id number belongs fails the whole parse: an empty list, nothing sent.
        ActivitySf bad = open(ActivitySf.class, "{\"list\":[{\"id\":\"five\",\"name\":\"Bad\"}],\"type\":1}");
        ListView badList = bad.findViewById(R.id.activity_sf_list_items);
        assertEquals(0, badList.getAdapter().getCount());
        // Apply stays hidden even though the input names type 1, so after a failed parse the
        // window behaves as for the default type.
        assertEquals(View.GONE, bad.findViewById(R.id.activity_sf_button_apply).getVisibility());
        // performClick runs the listener of a hidden view too, so this checks that Apply with no
        // list sends nothing.
        bad.findViewById(R.id.activity_sf_button_apply).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(pending60());
    }

    /**
     * In the report window the text goes into the WebView as HTML, and each button entry becomes a
     * control by its button_type: 0 (the default) gives a Button, 1 a CheckBox, and -1 no control.
     */
    @Test
    public void reportTextShowsHtmlAndButtonsSend60() {
        startMain();
        ActivityController<ActivityReportText> controller = Robolectric.buildActivity(ActivityReportText.class,
                new Intent().putExtra((String) null,
                        "{\"text\":\"<b>Done</b>\",\"buttons\":[{\"id\":5,\"param\":\"2\",\"name\":\"Again\"},"
                                + "{\"id\":6,\"name\":\"Keep\",\"button_type\":1},{\"id\":9,\"button_type\":-1}]}"))
                .setup();
        ShadowLooper.idleMainLooper();
        ActivityReportText report = controller.get();
        WebView web = report.findViewById(R.id.webViewActivityReportText);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("<b>Done</b>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        LinearLayout controls = report.findViewById(R.id.linearLayoutControlsActivityReportText);
        // Two controls, because the type -1 entry gets none.
        assertEquals(2, controls.getChildCount());
        Button again = (Button) controls.getChildAt(0);
        assertEquals("Again", again.getText().toString());
        assertTrue(controls.getChildAt(1) instanceof android.widget.CheckBox);
        assertEquals("Keep", ((TextView) controls.getChildAt(1)).getText().toString());

        again.performClick();
        // A Button sends its id and raw param, as the selection list does.
        assert60(0, 0, "{\"id\":5,\"param\":2}");
        controls.getChildAt(1).performClick();
        // The CheckBox sends its id alone.
        assert60(0, 0, "{\"id\":6}");
        // The exit item (type -1) is sent when the window closes.
        report.findViewById(R.id.buttonActivityReportTextBack).performClick();
        assertTrue(report.isFinishing());
        // The exit item's message is checked only after the controller has destroyed the window.
        controller.pause().stop().destroy();
        assert60(0, 0, "{\"id\":9}");

        // Plain text is shown as it is.
        ActivityReportText plain = open(ActivityReportText.class, "line one");
        assertEquals("line one", shadowOf((WebView) plain.findViewById(R.id.webViewActivityReportText)).getLastLoadDataWithBaseURL().data);
    }

    /**
     * Every property of a report button, given in the format's declared order, is parsed into the
     * entry: name_ext lands in detail and for_current_selection in key. No MainActivity is started
     * because only the parsed data is read.
     */
    @Test
    public void reportButtonInDeclaredOrderKeepsEveryProperty() {
        ActivityReportText report = open(ActivityReportText.class, "{\"buttons\":[{\"id\":1,\"param\":\"\",\"name\":\"Reset\","
                + "\"name_ext\":\"adaptation\",\"confirmation_question\":\"\",\"for_current_selection\":\"a\",\"button_type\":0}]}");
        assertEquals("adaptation", report.reportData.buttons[0].detail);
        assertEquals("a", report.reportData.buttons[0].key);
    }

    @Test
    public void closedReportLeavesNothingQueued() {
        // Built with no intent, so the window has no input text; three seconds of looper time let
        // its repeating check run several times before destroy.
        ActivityController<ActivityReportText> controller = Robolectric.buildActivity(ActivityReportText.class).setup();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        controller.pause().stop().destroy();
        // Its once-a-second progress check ends with the window.
        Message m = org.robolectric.util.ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        // Scans the whole queue; any message whose callback class is declared inside
        // ActivityReportText fails the test.
        for (; m != null; m = org.robolectric.util.ReflectionHelpers.getField(m, "next")) {
            assertFalse(m.getCallback() != null && m.getCallback().getClass().getEnclosingClass() == ActivityReportText.class);
        }
    }

    /**
     * While open, the in-progress window is held in the static activeInstance. Stop finishes it,
     * clears that field and queues a 60 with zeros and an empty param3.
     */
    @Test
    public void inProgressStopSends60AndMessageBoxOkFinishes() {
        startMain();
        ActivityInProgress progress = open(ActivityInProgress.class, "Working");
        assertEquals(progress, ActivityInProgress.activeInstance);
        assertEquals("Working", ((TextView) progress.findViewById(R.id.textViewActivityInProgressMessage)).getText().toString());
        progress.findViewById(R.id.buttonStop).performClick();
        assertTrue(progress.isFinishing());
        assertNull(ActivityInProgress.activeInstance);
        assert60(0, 0, "");

        // The message box only shows its text, and OK closes it.
        ActivityMessageBox box = open(ActivityMessageBox.class, "Hello");
        assertEquals("Hello", ((TextView) box.findViewById(R.id.textViewActivityMessageBoxMessage)).getText().toString());
        box.findViewById(R.id.buttonActivityMessageBoxOk).performClick();
        assertTrue(box.isFinishing());
    }

    @Test
    public void javaApiCommandsOpenWindows() {
        MainActivity activity = startMain();
        Cvtz50Fragment fragment = activity.mainFragment;
        // Each command gets mode 1 and its own text; windows lists the activity the fragment
        // should start for it, null where none starts.
        Class<?>[] windows = {ActivityReportText.class, null, null, ActivityInProgress.class, ActivityMessageBox.class, ActivitySf.class};
        int[] commands = {3, 4, 5, 6, 7, 8};
        for (int i = 0; i < commands.length; i++) {
            // Cleared each turn so an activity started by an earlier command isn't taken for this
            // one's.
            shadowOf(activity).clearNextStartedActivities();
            fragment.Cvtz50JavaApi(commands[i], 1, "text " + commands[i], null);
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (windows[i] == null) {
                assertNull(started);
                continue;
            }
            assertEquals(windows[i].getName(), started.getComponent().getClassName());
            // The text is passed on unchanged under the null extra key.
            assertEquals("text " + commands[i], started.getStringExtra(null));
        }
        // Command 6 with mode 0 closes the window in progress and opens none.
        ActivityInProgress progress = open(ActivityInProgress.class, "Working");
        // Command 6 with mode 0 acts on the open window through activeInstance, and it does so
        // synchronously, since no idle comes before the checks.
        fragment.Cvtz50JavaApi(6, 0, "", null);
        assertTrue(progress.isFinishing());
        assertNull(ActivityInProgress.activeInstance);
        // The window came from open, not from MainActivity, so only a start caused by command 6
        // could show up here.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Command 5 shows its text in the monitor; command 2 sets it as the status.
        fragment.Cvtz50JavaApi(5, 0, "from native", null);
        ShadowLooper.idleMainLooper();
        // The check uses contains because "text 5" from the loop above is in the monitor too.
        assertTrue(((TextView) activity.findViewById(R.id.monitor_text)).getText().toString().contains("from native"));
        fragment.Cvtz50JavaApi(2, 0, "ECU ready", null);
        ShadowLooper.idleMainLooper();
        assertEquals("ECU ready", activity.getActionBar().getSubtitle().toString());
    }

    @Test
    public void specialFunctionsStopAtTheLicenceGate() throws Exception {
        // A loopback ServerSocket on a free port (port 0, backlog 1) plays the adapter, and the
        // settings written before startMain point the app's connection at it.
        try (ServerSocket adapter = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Context context = org.robolectric.RuntimeEnvironment.getApplication();
            // Connection type 4 goes with the WiFi host:port key; commit() stores both before
            // MainActivity reads them.
            context.getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE).edit()
                    .putInt("cvtz50ConnectionType", 4)
                    .putString("cvtz50WifiIpAddressPort", "127.0.0.1:" + adapter.getLocalPort()).commit();
            MainActivity activity = startMain();

            // Not allowed: a dialog says so.
            assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_special_functions));
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.experimental_features_not_allowed), shadowOf(dialog).getMessage().toString());
            dialog.dismiss();

            // The flag is set after start, and the second click sees it, so the menu handler reads
            // the preference on each click.
            context.getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE).edit()
                    .putBoolean("cvtz50ExperimentalFeaturesAllowed", true).commit();
            assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_special_functions));
            ShadowLooper.idleMainLooper();
            assertEquals("Special Functions Active", ShadowToast.getTextOfLatestToast());
            assertTrue(((TextView) activity.findViewById(R.id.monitor_text)).getText().toString().contains(activity.getString(R.string.processing)));

            // The link comes up; the pending special functions run again, and without activation
            // take the JniApi(4, -1, null) path. Command 1 then writes to the adapter.
            adapter.setSoTimeout(5000);
            try (Socket socket = adapter.accept()) {
                // Forty rounds of 50 ms looper time plus 20 ms real sleep come to about 2 s on the
                // looper clock and 0.8 s of wall time. This lets the app's background connection
                // work take turns with the tasks it posts to the main looper.
                for (int i = 0; i < 40; i++) {
                    ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                    Thread.sleep(20);
                }
                ShadowLooper.idleMainLooper();
                // The path without activation must leave the activity open.
                assertFalse(activity.isFinishing());
                // Command 1 sends its text over the link; the trailing \r ends it as an adapter
                // command.
                activity.mainFragment.Cvtz50JavaApi(1, 0, "MARK\r", null);
                socket.setSoTimeout(5000);
                InputStream in = socket.getInputStream();
                StringBuilder got = new StringBuilder();
                // Reads for at most 5 s of wall time and idles the main looper 10 ms per round so
                // the app's queued writes run. It reads only bytes already available, so no read
                // blocks the loop. The app may send other bytes first, hence contains.
                long end = System.currentTimeMillis() + 5000;
                while (!got.toString().contains("MARK") && System.currentTimeMillis() < end) {
                    ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
                    if (in.available() > 0) {
                        // The buffer is sized by available(), and the string uses the count that
                        // read returns, which may be smaller.
                        byte[] b = new byte[in.available()];
                        got.append(new String(b, 0, in.read(b), StandardCharsets.US_ASCII));
                    } else {
                        Thread.sleep(10);
                    }
                }
                assertTrue(got.toString(), got.toString().contains("MARK"));
            }
        }
    }
}
