package com.zaltavan.zaltavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

/** Connecting to the ELM327 stand-in over Wi-Fi TCP from the CVT parameters button, and the chart. */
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

    @Test
    public void tapOnCvtTempValueChartsTheSamples() throws Exception {
        MainActivity activity = start(1);
        View cvtTemp = activity.contentFragment.getView().findViewById(R.id.textViewCvtTemp);
        cvtTemp.performClick();
        ShadowLooper.idleMainLooper();
        DataChartFragment chart = activity.settingsFragment;
        assertEquals(R.id.textViewCvtTemp, chart.selectedId);
        View chartView = find(chart.getView(), org.achartengine.GraphicalView.class);
        assertNotNull(chartView);
        Cvtz50Fragment.Sample sample = SampleTest.sample(activity.mainFragment, SampleTest.liveAnswer());
        chart.addSample(sample, true);
        chart.addSample(sample, true);
        java.lang.reflect.Field first = DataChartFragment.class.getDeclaredField("firstSeries");
        first.setAccessible(true);
        assertEquals(2, ((model.DataSeries) first.get(null)).getItemCount());
        assertEquals(String.format(chart.valueFormat, (double) sample.cvtTemp), chart.valueView.getText().toString());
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
