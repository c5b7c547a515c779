/*
 * Drives MainActivity under Robolectric with a paused main looper, against a real loopback TCP
 * server (Elm327StandIn replaying a reply table, or a bare ServerSocket) or against shadowed
 * Bluetooth sockets and GATT. Each test seeds the cvtz50settings preferences and the private
 * activated flag through start before the activity's lifecycle runs, then clicks CVT parameters or
 * a menu item. It then polls with await, which advances looper time while the app's own threads
 * run in real time. Assertions read what the user would see by flattening the text views of a
 * window, and reach the fragment's link, session and trip state by reflection. tearDown takes the
 * activity through pause, stop and destroy, then closes any adapter a test opened.
 */
package com.zaltavan.zaltavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.achartengine.model.XYMultipleSeriesDataset;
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
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.zaltavan.cvtz50demo.R;

import elm327.Elm327StandIn;

/** Connecting to the ELM327 stand-in over Wi-Fi TCP from the CVT parameters button; live values, chart and data monitor, and the samples on to the trip computer, service, voice and log. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ConnectTest {
    /**
     * Set only by tests that run an Elm327StandIn; tearDown closes it when non-null.
     */
    private Elm327StandIn adapter;
    /**
     * Kept so tearDown can end the activity and the service test can pause and resume it.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // Null when a test failed before start built the controller.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (adapter != null) {
            adapter.close();
        }
    }

    /** Starts the app pointed at the port, with these boolean settings (name, value, ...). */
    private MainActivity start(int port, Object... settings) throws Exception {
        // buildActivity only constructs the activity, and nothing runs its lifecycle until setup
        // below, so the preferences and the activated field are in place before onCreate can read
        // them.
        controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = controller.get();
        SharedPreferences.Editor editor = activity.getApplicationContext()
                .getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE).edit()
                .putInt("cvtz50ConnectionType", 4)
                .putString("cvtz50WifiIpAddressPort", "127.0.0.1:" + port)
                .putBoolean("cvtz50disclaimerAccepted", true);
        // settings alternate name and value, so ("a", true, "b", false) puts two booleans; an odd
        // count runs past the end of the array, and a non-String name or non-Boolean value fails
        // the cast.
        for (int i = 0; i < settings.length; i += 2) {
            editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
        }
        // commit writes synchronously, so the values are stored before setup creates the activity.
        editor.commit();
        // The private activated flag is forced on by reflection so the licence check lets the
        // buttons through; DiagnosticsTest shows the licence dialog when it stays false.
        java.lang.reflect.Field activated = MainActivity.class.getDeclaredField("activated");
        activated.setAccessible(true);
        activated.setBoolean(activity, true);
        controller.setup();
        // In paused looper mode posted work waits until the looper is idled; this runs what setup
        // queued.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Idles the main looper in short steps until the condition holds or about 10 s have passed. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms looper time plus 50 ms of real sleep give roughly 10 s of each.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            // The sleep gives the app's connect and reader threads, which run on real time, the
            // chance to progress between looper steps.
            Thread.sleep(50);
        }
        // One last check once the rounds run out, so a condition met during the final sleep still
        // counts.
        return condition.getAsBoolean();
    }

    private static String screen(View view) {
        StringBuilder out = new StringBuilder();
        // Depth-first: every TextView's text followed by a newline, so a whole line can be matched
        // as \nText\n when another text comes before it.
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
        // No keepEchoOffAfterReset here, unlike live(): the echo left on after ATZ is what the
        // dialog checks below depend on.
        adapter = new Elm327StandIn("stubs/elm327/cvt-live.txt", 0);
        adapter.start();
        MainActivity activity = start(adapter.getPort());
        activity.findViewById(R.id.button_cvtparams).performClick();
        // The decor view holds the whole window, so the status line and the log texts are all
        // searched.
        View root = activity.getWindow().getDecorView();
        // The ATZ banner came back: the reset is logged and the banner shown in the status line.
        assertTrue(await(() -> screen(root).contains("Adapter reset OK.")));
        // Passing screen(root) as the message prints the whole screen when the assertion fails.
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
        // Binding port 0 takes a free port, and closing the socket at once leaves nothing
        // listening there, so the app's connect is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        MainActivity activity = start(port);
        activity.findViewById(R.id.button_cvtparams).performClick();
        // Formatted with an empty argument and cut to its first 19 characters, so only the fixed
        // start of the message is compared, whatever the app passes as the argument.
        String expected = activity.getString(R.string.bt_unable_to_connect, "").substring(0, 19);
        assertTrue(await(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(expected)));
    }

    @Test
    public void adapterClosingTheLinkShowsConnectionLost() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            // accept gives up after 10 s with SocketTimeoutException, so the test fails instead of
            // hanging if the app never connects.
            server.setSoTimeout(10000);
            MainActivity activity = start(server.getLocalPort());
            activity.findViewById(R.id.button_cvtparams).performClick();
            // an orderly close: the app reads the end of the stream, not a reset
            server.accept().close();
            assertTrue(await(() -> ShadowToast.showedToast(activity.getString(R.string.bt_connection_lost))));
        }
    }

    @Test
    public void reconnectWhileLinkedKeepsTheNewLink() throws Exception {
        MainActivity activity = live();
        // Screen 20 is the values screen the live samples bring up, so the link is up by then.
        assertTrue(await(() -> activity.currentScreen == 20));
        Cvtz50BluetoothService link = ReflectionHelpers.getField(activity.mainFragment, "bluetoothService");
        // the reconnect timer's message while the link is up: the new connect closes the old link
        ReflectionHelpers.<android.os.Handler>getField(activity.mainFragment, "handler").sendEmptyMessage(9);
        ShadowLooper.idleMainLooper();
        // Polls the same service object read before the message, so this shows that service
        // reaching state 3 again after the reconnect.
        assertTrue(await(() -> link.getState() == 3));
        // 200 ms more of looper time lets a late connection-lost message from the closed old link
        // reach the toast before the check.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.bt_connection_lost)));
    }

    @Test
    public void stopWhileWifiConnectsMakesNoSecondSocket() throws Exception {
        // Backlog 1 and never accepted: the loop below opens sockets with a 300 ms connect timeout
        // until one times out, which it takes to mean the queue is full.
        try (ServerSocket server = new ServerSocket(0, 1)) {
            // the adapter's queue is full, so the app's connect waits
            List<Socket> queued = new ArrayList<>();
            for (boolean full = false; !full; ) {
                Socket socket = new Socket();
                queued.add(socket);
                try {
                    socket.connect(new InetSocketAddress("127.0.0.1", server.getLocalPort()), 300);
                } catch (SocketTimeoutException e) {
                    full = true;
                }
            }
            // The app's own connect then waits in that queue, so stopWhileConnecting finds
            // inetConnectThread mid-connect.
            stopWhileConnecting(start(server.getLocalPort()), "inetConnectThread");
            // The queued sockets, including the one that timed out, are closed before the server
            // socket is.
            for (Socket socket : queued) {
                socket.close();
            }
        }
    }

    /** Points the started app at the Bluetooth adapter with this address (type 1 SPP, 3 BLE). */
    private static void bluetooth(MainActivity activity, int type, String address) {
        activity.getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE).edit()
                .putInt("cvtz50ConnectionType", type).putString("cvtz50defaultDeviceName", address).commit();
    }

    /** The socket the app's secure SPP connect to this address gets. */
    private static BluetoothSocket spp(String address) throws Exception {
        // Fetched before the app connects, so the test holds the shadow socket and can block its
        // connect or end its input stream.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    @Test
    public void bluetoothByteModeEndOfStreamShowsConnectionLost() throws Exception {
        BluetoothSocket socket = spp("00:11:22:33:44:55");
        // Port 0 only fills the Wi-Fi address, which bluetooth() then makes unused by switching
        // the connection type.
        MainActivity activity = start(0, "cvtz50BluetoothSecure", true);
        // Written after setup but before the click that starts the connect.
        activity.getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE).edit().putBoolean("cvtz50BluetoothUseCircleBuffer", true).commit();
        bluetooth(activity, 1, "00:11:22:33:44:55");
        activity.findViewById(R.id.button_cvtparams).performClick();
        Cvtz50BluetoothService link = ReflectionHelpers.getField(activity.mainFragment, "bluetoothService");
        assertTrue(await(() -> link.getState() == 3));
        // the adapter closes its end: reads return end of stream
        shadowOf(socket).getInputStreamFeeder().close();
        assertTrue(await(() -> ShadowToast.showedToast(activity.getString(R.string.bt_connection_lost))));
    }

    @Test
    public void stopWhileBluetoothConnectsTriesNoFallback() throws Exception {
        // blockConnect holds btConnectThread inside connect until the socket is closed.
        shadowOf(spp("00:11:22:33:44:55")).blockConnect();
        MainActivity activity = start(0, "cvtz50BluetoothSecure", true);
        bluetooth(activity, 1, "00:11:22:33:44:55");
        stopWhileConnecting(activity, "btConnectThread");
    }

    /**
     * Clicks CVT parameters and, while the connect blocks, stops the link as leaving does (which
     * closes the connecting socket): the connect thread ends with no link and no message.
     */
    private static void stopWhileConnecting(MainActivity activity, String thread) throws Exception {
        activity.findViewById(R.id.button_cvtparams).performClick();
        Cvtz50BluetoothService link = ReflectionHelpers.getField(activity.mainFragment, "bluetoothService");
        // Read by name right after the click; if the field still held null, connect.join would
        // throw.
        Thread connect = ReflectionHelpers.getField(link, thread);
        // 300 ms of real time for the thread to reach its blocking connect before the stop.
        Thread.sleep(300);
        activity.mainFragment.disconnect();
        // Waits at most 8 s; a thread still blocked after that does not fail here, the state and
        // toast checks decide.
        connect.join(8000);
        ShadowLooper.idleMainLooper();
        // 0 is the state the link shows after a disconnect, as the BLE test also reads.
        assertEquals(0, link.getState());
        // No toast of any kind, neither connection lost nor unable to connect; the latest toast's
        // text is the failure message.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), ShadowToast.shownToastCount() == 0);
    }

    @Test
    public void bleDisconnectShowsConnectionLost() throws Exception {
        MainActivity activity = start(0);
        bluetooth(activity, 3, "00:11:22:33:44:55");
        activity.findViewById(R.id.button_cvtparams).performClick();
        Cvtz50BluetoothService link = ReflectionHelpers.getField(activity.mainFragment, "bluetoothService");
        Object thread = ReflectionHelpers.getField(link, "gattConnectThread");
        // The app's GATT object appears on gattConnectThread only after it connects, so there is
        // nothing to feed until then.
        assertTrue(await(() -> ReflectionHelpers.getField(thread, "gatt") != null));
        BluetoothGatt gatt = ReflectionHelpers.getField(thread, "gatt");
        // an adapter with the FFF0 service: notify FFF1 with its configuration descriptor, write FFF2
        BluetoothGattService service = new BluetoothGattService(uuid16("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid16("fff1"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(uuid16("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid16("fff2"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        // The service is registered before notifyConnection so the app's discovery finds FFF0 with
        // both characteristics.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection("00:11:22:33:44:55");
        // Checked at once without await, so the link must reach state 3 within the callbacks
        // notifyConnection runs.
        assertEquals(3, link.getState());
        // the adapter goes out of range
        shadowOf(gatt).notifyDisconnection("00:11:22:33:44:55");
        // The state drops to 0 at once as well; only the toast, shown through the main looper,
        // needs await.
        assertEquals(0, link.getState());
        assertTrue(await(() -> ShadowToast.showedToast(activity.getString(R.string.bt_connection_lost))));
    }

    private static UUID uuid16(String id) {
        // Expands a 16-bit id into the Bluetooth base UUID, e.g. fff1 gives
        // 0000fff1-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    @Test
    public void detectionReadsAPidMaskWithItsHighestBitSet() throws Exception {
        // cvt-live.txt with the 2101 answer of a unit that sends a 32-bit mask instead of the page
        File replies = File.createTempFile("replies", ".txt");
        replies.deleteOnExit();
        String table = new String(Files.readAllBytes(new File("stubs/elm327/cvt-live.txt").toPath()), StandardCharsets.UTF_8);
        // (?m) lets ^ and $ match at every line, so each line beginning 2101 => is replaced whole
        // and the other replies stay as they were.
        Files.write(replies.toPath(), table.replaceAll("(?m)^2101 =>.*$", "2101 => 61 01 88 19 40 00").getBytes(StandardCharsets.UTF_8));
        adapter = new Elm327StandIn(replies.getPath(), 0);
        // Echo stays off after ATZ, so replies come back without the command in front.
        adapter.keepEchoOffAfterReset();
        adapter.start();
        MainActivity activity = start(adapter.getPort());
        activity.findViewById(R.id.button_cvtparams).performClick();
        // the session reads the mask and goes on with detection
        assertTrue(await(() -> {
            // connectTask is null until the session starts, hence the null check before reading
            // its field.
            Object session = ReflectionHelpers.getField(activity.mainFragment, "connectTask");
            return session != null && ReflectionHelpers.<Boolean>getField(session, "cvtPidSupported");
        }));
    }

    @Test
    public void chartViewMadeAgainHoldsTwoSeries() throws Exception {
        MainActivity activity = start(0);
        androidx.fragment.app.FragmentManager fragments = activity.getSupportFragmentManager();
        // Detaching and attaching, each committed at once, destroys and remakes the fragment's
        // view while the static dataSet lives on, so the count must still be 2 after the view is
        // made a second time.
        fragments.beginTransaction().detach(activity.chartFragment).commitNow();
        fragments.beginTransaction().attach(activity.chartFragment).commitNow();
        XYMultipleSeriesDataset data = ReflectionHelpers.getStaticField(DataChartFragment.class, "dataSet");
        assertEquals(2, data.getSeriesCount());
    }

    @Test
    public void afterTheThemeSwitchTheChartScreenHoldsItsChart() throws Exception {
        start(0);
        // The view is looked up on controller.get() after the looper has run the theme switch.
        shadowOf(controller.get()).clickMenuItem(R.id.switch_theme);
        ShadowLooper.idleMainLooper();
        View chart = controller.get().chartFragment.getView().findViewById(R.id.chart);
        // Exactly one child: the chart is in its holder once, neither missing nor doubled.
        assertEquals(1, ((ViewGroup) chart).getChildCount());
    }

    /** Starts live data from the stand-in behind both checks: activated, and echo off after ATZ. */
    private MainActivity live(Object... settings) throws Exception {
        adapter = new Elm327StandIn("stubs/elm327/cvt-live.txt", 0);
        adapter.keepEchoOffAfterReset();
        adapter.start();
        MainActivity activity = start(adapter.getPort(), settings);
        // The click only starts the connect; callers await currentScreen or the values, since
        // nothing is ready when this returns.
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
        // Any later sample that changes the ratio text shows the screen keeps updating from new
        // replies and was not filled once.
        assertTrue("values follow the replies", await(() -> !text(values, R.id.textViewGearRatio).equals(ratio)));
        assertTrue(screen(activity.getWindow().getDecorView()).contains("Connected, data OK"));
    }

    @Test
    public void tapOnCvtTempChartsTheLiveValues() throws Exception {
        MainActivity activity = live();
        assertTrue(await(() -> activity.currentScreen == 20));
        activity.contentFragment.getView().findViewById(R.id.textViewCvtTemp).performClick();
        ShadowLooper.idleMainLooper();
        DataChartFragment chart = activity.chartFragment;
        // 30 is the chart screen, reached straight from the click once the looper has run.
        assertEquals(30, activity.currentScreen);
        assertEquals(R.id.textViewCvtTemp, chart.selectedId);
        assertTrue(text(chart.getView(), R.id.textViewChartTitle).startsWith("CVT temperature, °C"));
        int points = chart.pointIndex;
        // More than one new point after the snapshot, so the chart keeps taking samples while it
        // is shown.
        assertTrue(await(() -> chart.pointIndex > points + 1));
        assertTrue(chart.valueView.getText().toString().matches("7[01]|90"));
        // Back from the chart returns to the values screen (20), not to the main screen.
        activity.onBackPressed();
        assertEquals(20, activity.currentScreen);
    }

    @Test
    public void backWhileLiveStaysOnMainAndCvtParamsResumes() throws Exception {
        MainActivity activity = live();
        assertTrue(await(() -> activity.currentScreen == 20));
        activity.onBackPressed();
        // samples would bring the values screen back within a second
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        // 10 is the main screen, where back left the app.
        assertEquals(10, activity.currentScreen);
        activity.findViewById(R.id.button_cvtparams).performClick();
        assertTrue(await(() -> activity.currentScreen == 20));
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
        // (?s) lets .* run over the following lines; counters 144/145/177 are the decimal counts
        // 0x90/0x91/0xB1 that give 70/71/90 °C.
        assertTrue(monitor, monitor.matches("(?s)CVT: Nissan Murano Z50\\nECU: unknown\\nCVT fluid temperature: (7[01]|90), counter: (14[45]|177).*"));
        // no CVT page in these samples: -50 marks the missing temperature
        assertEquals("CVT temperature, °C: -50", text(values, R.id.textViewCvtTemp));
        // monitoring: the freeze item stops it, and the values stay as they are
        java.lang.reflect.Field active = Cvtz50Fragment.class.getDeclaredField("active");
        active.setAccessible(true);
        assertTrue(active.getBoolean(activity.mainFragment));
        shadowOf(activity).clickMenuItem(R.id.freeze_data_monitor);
        assertTrue(await(() -> {
            // Field.getBoolean throws a checked exception that a BooleanSupplier cannot, hence the
            // wrap in AssertionError.
            try {
                return !active.getBoolean(activity.mainFragment);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }));
        // Snapshot of two values that change with the samples; still equal after 3 s more shows no
        // further read updated them.
        String frozen = text(values, R.id.textViewEngineTemp) + text(values, R.id.textViewSpeed);
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertEquals(frozen, text(values, R.id.textViewEngineTemp) + text(values, R.id.textViewSpeed));
    }

    // Live samples on to the trip computer, statistics, service widgets, voice alerts and log.

    @Test
    public void tripTotalsGrowAndTheMonthIsCommittedAndCharted() throws Exception {
        MainActivity activity = live();
        // Held directly so its totals can be polled without going through the screen.
        TripComputer trip = activity.mainFragment.tripComputer;
        // speeds 60-72 km/h from the engine ECU's replies, integrated between samples
        assertTrue(await(() -> trip.totalDistance > 0.005 && trip.totalHours > 0));
        // the adapter goes away: the connection-lost path commits the segment into this month
        adapter.close();
        // The record's month is compared with Calendar.MONTH as given, which counts from 0.
        Calendar now = Calendar.getInstance();
        // A second StatsDatabase on the same context reads what the app committed; it is closed
        // once the month is found.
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
        // the Statistics button's screen draws the month
        activity.findViewById(R.id.button_statistics).performClick();
        ShadowLooper.idleMainLooper();
        LinearLayout holder = activity.findViewById(R.id.chart_stats_distance);
        // The holder's first child is the chart view, and its private dataset field holds the
        // drawn series; the single item is this month's distance.
        XYMultipleSeriesDataset distance = ReflectionHelpers.getField(holder.getChildAt(0), "dataset");
        assertEquals(1, distance.getSeriesAt(0).getItemCount());
        assertTrue(distance.getSeriesAt(0).getY(0) > 0.005);
    }

    @Test
    public void serviceNotificationAndWidgetFollowTheLiveSamples() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, Cvtz50Service.class);
        // The service is built by Robolectric and its binder registered for its component, so the
        // app's bindService reaches this instance.
        ServiceController<Cvtz50Service> service = Robolectric.buildService(Cvtz50Service.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Cvtz50Service.class), service.get().onBind(bind));
        // Overlays are allowed, so the widget can be shown at all.
        ShadowSettings.setCanDrawOverlays(true);
        live("cvtz50enableServiceForeground", true, "cvtz50EnableWidget", true);
        // The app's startService only records the intent; it is handed here to the built service's
        // startCommand.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(await(() -> {
            // Notification id 1 is the one the service posts; its text must start with the
            // connected-data-ok string.
            Notification n = shadowOf(notifications).getNotification(1);
            return n != null && shadowOf(n).getContentText().toString().startsWith(app.getString(R.string.connected_data_ok));
        }));
        Notification n = shadowOf(notifications).getNotification(1);
        assertTrue(shadowOf(n).getContentTitle().toString(), shadowOf(n).getContentTitle().toString()
                .matches(app.getString(R.string.service_notification_title_cvt) + "(7[01]|90)°C.*"));
        // the app goes to the background: after a second the CVT temperature widget shows
        Object widget = ((java.util.Map<?, ?>) ReflectionHelpers.getField(service.get(), "widgets")).get("cvt_temperature");
        // Pausing the activity is the app going to the background, as far as the service can tell.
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
        // The log is ZaltaVan_params.txt in the app's files directory.
        File params = new File(activity.getFilesDir(), "ZaltaVan_params.txt");
        // Split on \n, CRLF lines give one piece per line, so more than two pieces means a header
        // and at least two sample lines.
        assertTrue(await(() -> params.exists() && read(params).split("\n").length > 2));
        // Lines end in CRLF, so splitting on \r\n leaves no stray \r in the fields.
        String[] lines = read(params).split("\r\n");
        assertTrue(lines[0], lines[0].startsWith("DATE\tTIME\tLEVER\t"));
        // one line a sample: date, time, then the sample's CSV line, its CVT temperature from the replies
        assertTrue(lines[1], lines[1].matches("(?s)\\d{4}-\\d\\d-\\d\\d\t[\\d:.]+\tD\t.*"));
        assertTrue(lines[1], lines[1].matches("(?s).*\t(7[01]|90)\t.*"));
    }

    private static String read(File file) {
        try {
            // IOException becomes AssertionError so the read can be used inside await's lambda.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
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
