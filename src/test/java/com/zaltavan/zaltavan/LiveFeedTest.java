package com.zaltavan.zaltavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltavan.cvtz50demo.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import org.achartengine.model.XYMultipleSeriesDataset;

import elm327.Elm327StandIn;

/** Live samples from the stand-in on to the trip computer, statistics, service widgets, voice alerts and log. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LiveFeedTest {
    private Elm327StandIn adapter;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (adapter != null) {
            adapter.close();
        }
    }

    /** Live data from the stand-in behind both checks (activated, echo off after ATZ), with these settings. */
    private MainActivity live(Object... settings) throws Exception {
        adapter = new Elm327StandIn("stubs/elm327/cvt-live.txt", 0);
        adapter.keepEchoOffAfterReset();
        adapter.start();
        controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = controller.get();
        android.content.SharedPreferences.Editor editor = activity.getApplicationContext()
                .getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE).edit()
                .putInt("cvtz50ConnectionType", 4)
                .putString("cvtz50WifiIpAddressPort", "127.0.0.1:" + adapter.getPort())
                .putBoolean("cvtz50disclaimerAccepted", true);
        for (int i = 0; i < settings.length; i += 2) {
            editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
        }
        editor.commit();
        java.lang.reflect.Field activated = MainActivity.class.getDeclaredField("activated");
        activated.setAccessible(true);
        activated.setBoolean(activity, true);
        controller.setup();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.button_cvtparams).performClick();
        return activity;
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void tripTotalsGrowAndTheMonthIsCommittedAndCharted() throws Exception {
        MainActivity activity = live();
        TripComputer trip = activity.mainFragment.bluetoothConfig;
        // speeds 60-72 km/h from the engine ECU's replies, integrated between samples
        assertTrue(await(() -> trip.totalDistance > 0.005 && trip.totalHours > 0));
        // the adapter goes away: the connection-lost path commits the segment into this month
        adapter.close();
        Calendar now = Calendar.getInstance();
        StatsDatabase stats = new StatsDatabase(activity);
        assertTrue(await(() -> {
            for (StatsDatabase.StatsRecord r : stats.readAllRecords()) {
                if (r.year == now.get(Calendar.YEAR) && r.month == now.get(Calendar.MONTH) && r.distance > 0.005) {
                    return true;
                }
            }
            return false;
        }));
        stats.close();
        // the statistics screen draws the month
        activity.clearSession();
        LinearLayout holder = activity.findViewById(R.id.chart_stats_distance);
        XYMultipleSeriesDataset distance = ReflectionHelpers.getField(holder.getChildAt(0), "dataset");
        assertEquals(1, distance.getSeriesAt(0).getItemCount());
        assertTrue(distance.getSeriesAt(0).getY(0) > 0.005);
    }

    @Test
    public void serviceNotificationAndWidgetFollowTheLiveSamples() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, Cvtz50Service.class);
        ServiceController<Cvtz50Service> service = Robolectric.buildService(Cvtz50Service.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Cvtz50Service.class), service.get().onBind(bind));
        ShadowSettings.setCanDrawOverlays(true);
        live("cvtz50enableServiceForeground", true, "cvtz50EnableWidget", true);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(await(() -> {
            Notification n = shadowOf(notifications).getNotification(1);
            return n != null && shadowOf(n).getContentText().toString().startsWith(app.getString(R.string.connected_data_ok));
        }));
        Notification n = shadowOf(notifications).getNotification(1);
        assertTrue(shadowOf(n).getContentTitle().toString(), shadowOf(n).getContentTitle().toString()
                .matches(app.getString(R.string.service_notification_title_cvt) + "(7[01]|90)°C.*"));
        // the app goes to the background: after a second the CVT temperature widget shows
        Object widget = ((java.util.Map<?, ?>) ReflectionHelpers.getField(service.get(), "widgets")).get("cvt_temperature");
        controller.pause();
        assertTrue(await(() -> ReflectionHelpers.callInstanceMethod(widget, "isShowing")));
        TextView value = ((View) ReflectionHelpers.getField(widget, "view")).findViewById(R.id.textViewWidgetText);
        assertTrue(value.getText().toString(), value.getText().toString().matches("7[01]|90"));
        // and hides on return
        controller.resume();
        assertTrue(await(() -> !(Boolean) ReflectionHelpers.callInstanceMethod(widget, "isShowing")));
    }

    @Test
    public void voiceAlertSpeaksTheTemperatureLevelReached() throws Exception {
        MainActivity activity = live("cvtz50EnableVoiceNotifications", true);
        // the third CVT page answer brings the fluid to 90 °C, one of the alert levels
        assertTrue(await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null
                && (activity.getString(R.string.tts_temperature) + "90").equals(
                        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText())));
        // 70 and 71 are no levels: nothing else was said
        assertEquals(1, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().size());
    }

    @Test
    public void logFileHoldsTheLiveLines() throws Exception {
        MainActivity activity = live("cvtz50enableloggingtofile", true);
        File params = new File(activity.getFilesDir(), "ZaltaVan_params.txt");
        assertTrue(await(() -> params.exists() && read(params).split("\n").length > 2));
        String[] lines = read(params).split("\r\n");
        assertTrue(lines[0], lines[0].startsWith("DATE\tTIME\tLEVER\t"));
        // one line a sample: date, time, then the sample's CSV line, its CVT temperature from the replies
        assertTrue(lines[1], lines[1].matches("(?s)\\d{4}-\\d\\d-\\d\\d\t[\\d:.]+\tD\t.*"));
        assertTrue(lines[1], lines[1].matches("(?s).*\t(7[01]|90)\t.*"));
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
