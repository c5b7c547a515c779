/*
 * Starts MainActivity with preferences written beforehand and checks where they take effect. start
 * accepts the disclaimer and can set the private activated flag by reflection before setup runs
 * the lifecycle. One test checks that language 2 gives Russian button texts and status. The other
 * points the Wi-Fi address at a free local port, changes the bind setting on the settings screen,
 * and waits for the connection failure toast from the service.
 */
package com.zaltavan.zaltavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.Button;

import com.zaltavan.cvtz50demo.R;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The language setting reaching the screen, and a setting changed on the settings screen reaching the service. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE);
    }

    private MainActivity start(boolean activated) throws Exception {
        // Stored as accepted, so startup does not stop at the disclaimer.
        prefs().edit().putBoolean("cvtz50disclaimerAccepted", true).commit();
        controller = Robolectric.buildActivity(MainActivity.class);
        if (activated) {
            // The field is set between building and setup, so the lifecycle methods already see it
            // as true.
            java.lang.reflect.Field field = MainActivity.class.getDeclaredField("activated");
            field.setAccessible(true);
            field.setBoolean(controller.get(), true);
        }
        controller.setup();
        // Runs the work posted during setup before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void russianLanguageShowsTheButtonsAndTheStatusInRussian() throws Exception {
        prefs().edit().putInt("cvtz50language", 2).commit();
        MainActivity activity = start(false);

        // The texts are compared exactly, so any change to the Russian resource strings breaks the
        // test.
        assertEquals("Параметры вариатора", ((Button) activity.findViewById(R.id.button_cvtparams)).getText().toString());
        assertEquals("Ошибки двигателя", ((Button) activity.findViewById(R.id.button_ecudiag)).getText().toString());
        // the refused licence check in the status line
        String status = String.valueOf(activity.getActionBar().getSubtitle());
        assertTrue(status, status.startsWith("Проверка лицензии не пройдена"));
    }

    @Test
    public void noWifiBindingChosenInTheSettingsReachesTheService() throws Exception {
        int port;
        // Port 0 gets a free port from the system; closing the socket leaves nothing listening
        // there, so a connection to it is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        prefs().edit().putInt("cvtz50ConnectionType", 4).putString("cvtz50WifiIpAddressPort", "127.0.0.1:" + port).commit();
        MainActivity activity = start(true);
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment settings = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);

        ListPreference bind = (ListPreference) settings.findPreference("cvtz50ConnectionWifiBindToWifi");
        // The list preference shows the value as the string "1", but the assertion below shows it
        // is stored as the int 0.
        assertEquals("1", bind.getValue());
        bind.setValue("0");
        assertEquals(0, prefs().getInt("cvtz50ConnectionWifiBindToWifi", -1));

        activity.findViewById(R.id.button_cvtparams).performClick();
        String refused;
        // A direct connection to the same port captures the platform's refusal message, which is
        // used to build the expected toast; it is "" if the connection succeeds.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 5000);
            refused = "";
        } catch (Exception e) {
            refused = e.getMessage();
        }
        // unbound, the service tries once: one reason (bound, it retries with the other binding and gives two)
        String expected = activity.getString(R.string.bt_unable_to_connect, activity.mainFragment.getProtocolName()) + refused;
        // The connection attempt runs off the main thread, so this polls up to 200 times, idling
        // and sleeping 50 ms each, until a toast appears.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }
}
