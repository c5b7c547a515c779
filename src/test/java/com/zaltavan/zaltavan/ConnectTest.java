package com.zaltavan.zaltavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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

import com.zaltavan.cvtz50demo.R;

import elm327.Elm327StandIn;

/** Connecting to the ELM327 stand-in over Wi-Fi TCP from the CVT parameters button; live values, chart and data monitor. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ConnectTest {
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

    private MainActivity start(int port) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = controller.get();
        Context app = activity.getApplicationContext();
        app.getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE).edit()
                .putInt("cvtz50ConnectionType", 4)
                .putString("cvtz50WifiIpAddressPort", "127.0.0.1:" + port)
                .putBoolean("cvtz50disclaimerAccepted", true).commit();
        java.lang.reflect.Field activated = MainActivity.class.getDeclaredField("activated");
        activated.setAccessible(true);
        activated.setBoolean(activity, true);
        controller.setup();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Idles the main looper in short steps until the condition holds or about 10 s have passed. */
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

    private static String screen(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void cvtParamsButtonConnectsAndResetsTheAdapter() throws Exception {
        adapter = new Elm327StandIn("stubs/elm327/cvt-live.txt", 0);
        adapter.start();
        MainActivity activity = start(adapter.getPort());
        activity.findViewById(R.id.button_cvtparams).performClick();
        View root = activity.getWindow().getDecorView();
        // The ATZ banner came back: the reset is logged and the banner shown in the status line.
        assertTrue(await(() -> screen(root).contains("Adapter reset OK.")));
        assertTrue(screen(root), screen(root).contains("\nConnected: ELM327\n"));
        // the set-up goes on to CVT detection
        assertTrue(screen(root), await(() -> screen(root).contains("CVT: unknown")));
        String text = screen(root);
        assertTrue(text, text.contains("Resetting the adapter (ATZ)…Adapter reset OK."));
        assertTrue(text, text.contains("Setting protocol (ATSP6)…"));
        // Command 6 (from the signing digest the host lacks) is not ATE0, so the stand-in keeps
        // echoing: the ATSW00 echo raises the "Internal error" dialog and the echoed 2101 reply
        // fails detection ("CVT: unknown" above).
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertTrue(screen(dialog.getWindow().getDecorView()).contains("Internal error"));
    }

    @Test
    public void nothingListeningShowsUnableToConnect() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        MainActivity activity = start(port);
        activity.findViewById(R.id.button_cvtparams).performClick();
        String expected = activity.getString(R.string.bt_unable_to_connect, "").substring(0, 19);
        assertTrue(await(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(expected)));
    }

    /** Starts live data from the stand-in behind both checks: activated, and echo off after ATZ. */
    private MainActivity live() throws Exception {
        adapter = new Elm327StandIn("stubs/elm327/cvt-live.txt", 0);
        adapter.keepEchoOffAfterReset();
        adapter.start();
        MainActivity activity = start(adapter.getPort());
        activity.findViewById(R.id.button_cvtparams).performClick();
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void liveValuesFillTheValuesScreenFormatted() throws Exception {
        MainActivity activity = live();
        View values = activity.contentFragment.getView();
        // the first pass reads the CVT, the engine ECU follows
        assertTrue(await(() -> activity.currentScreen == 20 && !text(values, R.id.textViewEngineTemp).endsWith("-50")));
        // CVT page: fluid count 0x90/0x91/0xB1 gives 70/71/90 °C; ratio byte 0x5A/0x50/0x46 gives 0.90/0.80/0.70
        assertTrue(text(values, R.id.textViewCvtTemp), text(values, R.id.textViewCvtTemp).matches("CVT temperature, °C: (7[01]|90)"));
        assertTrue(text(values, R.id.textViewGearRatio).matches("Gear ratio: 0\\.[789]0"));
        // engine ECU on the K-line: coolant byte - 50, intake byte - 50, speed byte x 2
        assertTrue(text(values, R.id.textViewEngineTemp), text(values, R.id.textViewEngineTemp).matches("Engine temperature, °C: 9[0-2]"));
        assertEquals("Intake temperature, °C: 25", text(values, R.id.textViewIntakeTemp));
        assertEquals("Fuel level: 52", text(values, R.id.textViewFuelLevelSePercent));
        String ratio = text(values, R.id.textViewGearRatio);
        assertTrue("values follow the replies", await(() -> !text(values, R.id.textViewGearRatio).equals(ratio)));
        assertTrue(screen(activity.getWindow().getDecorView()).contains("Connected, data OK"));
    }

    @Test
    public void tapOnCvtTempChartsTheLiveValues() throws Exception {
        MainActivity activity = live();
        assertTrue(await(() -> activity.currentScreen == 20));
        activity.contentFragment.getView().findViewById(R.id.textViewCvtTemp).performClick();
        ShadowLooper.idleMainLooper();
        DataChartFragment chart = activity.settingsFragment;
        assertEquals(30, activity.currentScreen);
        assertEquals(R.id.textViewCvtTemp, chart.selectedId);
        assertTrue(text(chart.getView(), R.id.textViewChartTitle).startsWith("CVT temperature, °C"));
        int points = chart.pointIndex;
        assertTrue(await(() -> chart.pointIndex > points + 1));
        assertTrue(chart.valueView.getText().toString().matches("7[01]|90"));
    }

    @Test
    public void dataMonitorReadsTheChosenSubsystemsAndFreezes() throws Exception {
        adapter = new Elm327StandIn("stubs/elm327/cvt-live.txt", 0);
        adapter.keepEchoOffAfterReset();
        adapter.start();
        MainActivity activity = start(adapter.getPort());
        // CVT and AWD off: the engine alone (the ECU-only mask 2)
        shadowOf(activity).clickMenuItem(R.id.start_data_monitor_cvt);
        shadowOf(activity).clickMenuItem(R.id.start_data_monitor_awd);
        assertEquals(2, activity.mainFragment.readSubsystems);
        // not monitoring: the freeze item starts it
        shadowOf(activity).clickMenuItem(R.id.freeze_data_monitor);
        View values = activity.contentFragment.getView();
        assertTrue(await(() -> text(values, R.id.textViewEngineTemp).matches("Engine temperature, °C: 9[0-2]")));
        // the text monitor holds the lines the first pass wrote from the replies
        String monitor = text(activity.monitorFragment.getView(), R.id.monitor_text);
        assertTrue(monitor, monitor.matches("(?s)CVT: Nissan Murano Z50\\nECU: unknownCVT fluid temperature: (7[01]|90), counter: (14[45]|177).*"));
        // no CVT page in these samples: -50 marks the missing temperature
        assertEquals("CVT temperature, °C: -50", text(values, R.id.textViewCvtTemp));
        // monitoring: the freeze item stops it, and the values stay as they are
        java.lang.reflect.Field active = Cvtz50Fragment.class.getDeclaredField("active");
        active.setAccessible(true);
        assertTrue(active.getBoolean(activity.mainFragment));
        shadowOf(activity).clickMenuItem(R.id.freeze_data_monitor);
        assertTrue(await(() -> {
            try {
                return !active.getBoolean(activity.mainFragment);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }));
        String frozen = text(values, R.id.textViewEngineTemp) + text(values, R.id.textViewSpeed);
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertEquals(frozen, text(values, R.id.textViewEngineTemp) + text(values, R.id.textViewSpeed));
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
