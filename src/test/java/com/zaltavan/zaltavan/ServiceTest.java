/*
 * Runs MainActivity and Cvtz50Service under Robolectric with a paused main looper, so posted work
 * runs only at the explicit idle calls. The tests cover the service's foreground notification and
 * its messenger updates, DiagnosticLogger's two files with their throttle and encoded blocks, and
 * the share-log menu flow that ends in a send intent with a content URI attachment. main holds the
 * activity each test started, so tearDown can stop it.
 */
package com.zaltavan.zaltavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.widget.EditText;

import com.zaltavan.cvtz50demo.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The background service, the diagnostic log and its sharing. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ServiceTest {
    /**
     * Robolectric's application supplies the preferences, files directory, cache directory and
     * notification manager the tests inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        // Only tests that called startMain have an activity to stop.
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    private MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Drains tasks posted during setup, so fragment fields such as diagnosticLogger exist
        // before they are read.
        ShadowLooper.idleMainLooper();
        return main.get();
    }

    @Test
    public void foregroundServicePostsAndUpdatesItsNotification() throws Exception {
        // commit writes synchronously, so the flag is set before the activity starts and decides
        // to start the service.
        app.getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE).edit()
                .putBoolean("cvtz50enableServiceForeground", true).commit();
        startMain();
        // Starting the activity with the flag on records a started-service intent, which the test
        // captures here.
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull(start);
        assertEquals(Cvtz50Service.ACTION_REQUEST_SHOW, start.getAction());

        // Builds the service from that same intent, then delivers it with flags 0 and start id 1.
        ServiceController<Cvtz50Service> controller = Robolectric.buildService(Cvtz50Service.class, start).create().startCommand(0, 1);
        Cvtz50Service service = controller.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.service_notification_title), shadowOf(notification).getContentTitle().toString());
        assertEquals(app.getString(R.string.service_notification_text), shadowOf(notification).getContentText().toString());

        // A bound client's update (message 1) replaces the texts; a null text keeps the last one.
        Messenger messenger = new Messenger(service.onBind(start));
        messenger.send(update("Status", "Connected"));
        // The bundle carries null strings, which must leave the previous title and text in place.
        messenger.send(update(null, null));
        ShadowLooper.idleMainLooper();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification updated = shadowOf(manager).getNotification(1);
        assertEquals("Status", shadowOf(updated).getContentTitle().toString());
        assertEquals("Connected", shadowOf(updated).getContentText().toString());

        // Switching it off leaves the foreground, removes the notification, and later updates
        // post none.
        controller.withIntent(new Intent(app, Cvtz50Service.class).setAction(Cvtz50Service.ACTION_REQUEST_HIDE)
                .putExtra(Cvtz50Service.EXTRA_FOREGROUND, false)).startCommand(0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(null, shadowOf(manager).getNotification(1));
        messenger.send(update("Status", "Later"));
        ShadowLooper.idleMainLooper();
        // After hiding, an update posts no notification at all.
        assertEquals(null, shadowOf(manager).getNotification(1));
        controller.destroy();
    }

    /**
     * The message's what field is the update action, and the texts travel under the keys
     * cvtz50title and cvtz50text; null values stay null.
     */
    private static Message update(String title, String text) {
        Message message = Message.obtain(null, Cvtz50Service.ACTION_NOTIFICATION_UPDATE);
        Bundle data = new Bundle();
        data.putString("cvtz50title", title);
        data.putString("cvtz50text", text);
        message.setData(data);
        return message;
    }

    @Test
    public void loggerWritesLinesToItsFiles() throws Exception {
        MainActivity activity = startMain();
        DiagnosticLogger logger = activity.mainFragment.diagnosticLogger;
        File dir = app.getFilesDir();
        // Deletes both files so every assertion starts from empty; delete simply returns false
        // when a file is missing.
        new File(dir, "ZaltaVan.txt").delete();
        new File(dir, "ZaltaVan_params.txt").delete();

        // With the last argument false, the line must not create the file.
        logger.writeLog(1, "not to file", false);
        assertFalse(new File(dir, "ZaltaVan.txt").exists());
        logger.writeLog(1, "first line", true);
        logger.writeLog(1, "second line", true);
        String text = read(new File(dir, "ZaltaVan.txt"));
        // Each line must be a date, a tab, a time made of digits, colons and dots, a tab, the
        // text, and then CRLF.
        assertTrue(text, text.matches("\\d{4}-\\d\\d-\\d\\d\t[\\d:.]+\tfirst line\r\n\\d{4}-\\d\\d-\\d\\d\t[\\d:.]+\tsecond line\r\n"));

        // Parameter lines get the column header once; a throttle drops lines inside the interval.
        logger.writeLog(2, "row1", true);
        // With a 60 s interval, row2 is still written but row3, written right after it, is
        // dropped.
        logger.setMinIntervalMillis(60000);
        logger.writeLog(2, "row2", true);
        logger.writeLog(2, "row3", true);
        String params = read(new File(dir, "ZaltaVan_params.txt"));
        assertTrue(params, params.startsWith("DATE\tTIME\tLEVER\t"));
        // Splitting on the header and subtracting one counts its occurrences, which must be
        // exactly one.
        assertEquals(1, params.split("DATE\tTIME").length - 1);
        assertTrue(params.contains("row1") && params.contains("row2"));
        assertFalse(params.contains("row3"));

        // Type 11 records are written only as whole encoded blocks; 12 flushes the rest.
        logger.writeLog(11, "short", true);
        // A short type 11 record is buffered, so the main log is unchanged byte for byte.
        assertEquals(text, read(new File(dir, "ZaltaVan.txt")));
        logger.flushPending();
        // Whatever follows the earlier text must come only from flushPending.
        String encoded = read(new File(dir, "ZaltaVan.txt")).substring(text.length());
        // Expects one or more blocks, each a "|" followed by 43 characters from the base64
        // alphabet and an optional newline.
        assertTrue(encoded, encoded.matches("(\\|[A-Za-z0-9+/]{43}\n?)+"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void shareDialogSendsMailWithAttachment() throws Exception {
        MainActivity activity = startMain();
        Intent send = new Intent(Intent.ACTION_SEND).setType("*/*");
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "mail.app.Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, mail);

        // Logs a line first, so there is diagnostic data to share.
        activity.mainFragment.diagnosticLogger.log("a line");
        shadowOf(activity).clickMenuItem(R.id.menu_share_log);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.menu_share_log_dialog_text), shadowOf(dialog).getMessage().toString());
        EditText input = findEditText(dialog.getWindow().getDecorView());
        input.setText("It stalls");
        // Clears earlier starts, so getNextStartedActivity returns the intent from the dialog's
        // positive button.
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent mailIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mailIntent.getAction());
        assertEquals("ZaltaVan Diagnostic Data", mailIntent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text typed into the dialog opens the body, followed by CRLF.
        assertTrue(mailIntent.getStringExtra(Intent.EXTRA_TEXT).startsWith("It stalls\r\n"));
        Uri attachment = mailIntent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", attachment.getScheme());
        assertEquals("com.zaltavan.zaltavan.provider", attachment.getAuthority());
        // The attachment data is written to the cache directory and starts with "|", like the
        // encoded log blocks.
        String written = read(new File(app.getCacheDir(), "ZaltaVan_diag.txt"));
        assertTrue(written, written.startsWith("|"));
    }

    /**
     * A depth-first search of the dialog's view tree that returns the first EditText, or null when
     * there is none.
     */
    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
