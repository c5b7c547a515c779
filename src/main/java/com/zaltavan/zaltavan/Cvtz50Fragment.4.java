package com.zaltavan.zaltavan;

import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.fragment.app.Fragment;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment that holds the connection state and maps request ids to adapter command strings. It is
 * registered as a shared-preference listener and unregisters itself in onDestroy.
 */
public class Cvtz50Fragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    FragmentCallbacks listener;
    int pageState;
    SharedPreferences preferences;
    private int retryCount;
    /**
     * Cleared by resetState(true) and read by sendIfAllowed.
     */
    private boolean active = false;
    private boolean bluetoothTurnoffOnExit = false;
    private boolean adapterEnabledByApp = false;
    private boolean extendedAddressing = false;
    private boolean altHeaders = false;
    private int connectionType = 1;
    private DelayedTimer connectTimer = null;
    /**
     * This is a bit set: 3 | 4 evaluates to 7. The readSubsystems == 2 test in getPidCommand is
     * therefore false until this field is reassigned.
     */
    public int readSubsystems = 3 | 4;
    private int countLowerM1 = 10;
    private int commandId = 10;
    private int awdProbeState = 10;
    private boolean autoConnect = false;
    public boolean connected2 = false;
    public DiagnosticLogger myLogger = null;
    public TripComputer bluetoothConfig = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private Cvtz50BluetoothService bluetoothService = null;
    private ConnectTask connectTask = null;
    private final Handler handler = new UiHandler(this);

    /**
     * One-shot timer that posts messageWhat to the handler after delayMs. Each instance has at
     * most one pending task, because start cancels the previous one.
     */
    private final class DelayedTimer {
        Handler handler;
        int delayMs;
        int messageWhat;

        Timer timer = null;
        TimerTask timerTask = null;
        boolean running = false;

        public DelayedTimer(Handler handler, int delayMs, int messageWhat) {
            this.handler = handler;
            this.delayMs = delayMs;
            this.messageWhat = messageWhat;
        }

        public boolean isRunning() {
            return running;
        }

        public void start() {
            // Cancelling first drops any earlier pending task and its Timer thread. Repeated start
            // calls therefore restart the delay instead of queueing extra messages.
            cancel();
            // A java.util.Timer cannot be scheduled again after cancel, so every start needs a new
            // one.
            timer = new Timer();
            // create new TimerTask
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // This runs on the Timer's own thread, not the UI thread. Posting through the
                    // handler moves the work onto the handler's looper.
                    handler.sendMessage(handler.obtainMessage(messageWhat));
                    running = false;
                }
            };
            // schedule TimerTask in delayMs
            timer.schedule(timerTask, delayMs);
            // Set after scheduling. run clears it again once the message has been posted.
            running = true;
        }

        /**
         * Can be called when nothing is pending. Timer.cancel does not interrupt a task that is
         * already executing; it only stops further runs.
         */
        public void cancel() {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
            running = false;
        }
    }

    /**
     * Drops the current connect task and stops the connect timer. partial also clears active,
     * which sendIfAllowed reads.
     */
    public void resetState(final boolean partial) {
        if (connectTask != null) {
            connectTask.reset();
            connectTask = null;
        }

        if (partial) {
            active = false;
        }

        if (connectTimer != null) {
            connectTimer.cancel();
        }

        notifyStatus(getString(com.zaltavan.cvtz50demo.R.string.button_ok));
    }

    @Override
    public void onDestroy() {
        // Disconnecting first stops polling and the service while the objects released below still
        // exist.
        disconnect();

        if (bluetoothAdapter != null) {
            // The adapter is turned off only when this app enabled it and the turn-off-on-exit
            // option is set. An adapter the user enabled is left on.
            if (adapterEnabledByApp) {
                if (bluetoothTurnoffOnExit) {
                    // Any failure from disable is ignored so the remaining cleanup still runs.
                    try {
                        bluetoothAdapter.disable();
                    } catch (Exception e) {
                    }
                }
            }
        }

        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        if (myLogger != null) {
            myLogger.release();
        }

        if (bluetoothService != null) {
            bluetoothService.release();
        }

        if (bluetoothConfig != null) {
            bluetoothConfig.release();
        }

        // Called last, after this fragment's own resources are released.
        super.onDestroy();
    }

    /**
     * Order: polling stops, then the connection state is reset with active cleared, then the
     * service is stopped.
     */
    public void disconnect() {
        stopPolling();
        resetState(true);
        if (bluetoothService != null) {
            bluetoothService.stop();
        }
    }

    public void sendIfAllowed(final String val, final boolean alwaysBluetooth) {
        // && binds tighter than ||, so this reads (alwaysBluetooth && !active && !connected2) ||
        // (connected2 && !alwaysBluetooth). An alwaysBluetooth value goes through only while
        // neither active nor connected2 is set. Any other value goes through only while connected2
        // is set.
        if (alwaysBluetooth && (!active && !connected2) || (connected2 && !alwaysBluetooth)) {
            listener.setDeviceAddress(val);
        }
    }

    /**
     * This only asks the listener to show progress. listener is dereferenced without a null check,
     * so it must be attached before this is called.
     */
    public void flushListener() {
        listener.showProgress();
    }

    /**
     * Maps connectionType codes 1, 3, 4 and 8. Any other code yields the placeholder name instead
     * of throwing. The initial value 1 gives "bluetooth".
     */
    public String getProtocolName() {
        switch (connectionType) {
            case 1:
                return "bluetooth";
            case 3:
                return "BLE";
            case 4:
                return "WiFi";
            case 8:
                return "USB";
            default:
                break;
        }
        return "UNEXPECTED CONN TYPE";
    }

    /**
     * Case-insensitive prefix test on the normalized response. A response shorter than match is
     * rejected first, so substring cannot throw.
     */
    boolean matchesResponsePrefix(String resp, final String match) {
        String displayPidRaw = normalizeHex(resp);
        int respLen = displayPidRaw.length();
        int cmdLen = match.length();

        if (respLen < cmdLen) {
            return false;
        }

        if (displayPidRaw.substring(0, cmdLen).equalsIgnoreCase(match)) {
            return true;
        }

        return false;
    }

    String getCommandWithCr(final int pid) {
        // Commands built here always use the non-basic form (basicDisplay false). The trailing
        // carriage return terminates the command line sent to the adapter.
        return getPidCommand(pid, false) + "\r";
    }

    public void forwardMessage(final int resultCode, final String msg, final boolean alwaysBluetooth) {
        // Messages are dropped when no logger is attached.
        if (myLogger != null) {
            myLogger.addMessage(resultCode, msg, alwaysBluetooth);
        }
    }

    // Adapter command for a request id, chosen by the current module and protocol settings.
    String getPidCommand(final int pid, final boolean basicDisplay) {
        // scratch is false only when extendedAddressing is on and basicDisplay is off. In that
        // case the commands below that check it get a trailing "1"; for example, pid 30 gives
        // "22110104011" instead of "2211010401".
        boolean scratch = (basicDisplay) || !extendedAddressing;

        // These ids are answered before any table, so they do not depend on the module, command or
        // probe settings.
        if (6 == pid) return buildAdapterCommand();
        if (1015 == pid) return "2101";
        if (1016 == pid) return "ATSH7E1";
        if (1017 == pid) return "ATCRA7E9";

        // Tables are tried in order: the countLowerM1 table, then the commandId table, then the
        // awdProbeState table, then the fallback. A pid with no case in one table falls through to
        // the next. For example, pid 1030 with the initial settings skips this switch and gets
        // "2111" from the commandId 10 table.
        if (10 == countLowerM1) {
            switch (pid) {
                case 28:
                    return "1A81";
                case 29:
                    return "1A82";
                case 30:
                    return "2211010401" + (scratch ? "" : "1");
                case 40:
                    return "2211060401" + (scratch ? "" : "1");
                case 45:
                    return "22111F0401" + (scratch ? "" : "1");
                case 50:
                    return "2211230401" + (scratch ? "" : "1");
                case 60:
                    return "2211240401" + (scratch ? "" : "1");
                case 70:
                    return "2211250401" + (scratch ? "" : "1");
                case 80:
                    return "2211260401" + (scratch ? "" : "1");
                case 90:
                    return "2211470401" + (scratch ? "" : "1");
                case 100:
                    return "2211480401" + (scratch ? "" : "1");
                case 101:
                    return "2212250401" + (scratch ? "" : "1");
                case 102:
                    return "2212260401" + (scratch ? "" : "1");

                case 103:
                    return "22111A0401" + (scratch ? "" : "1");
                case 104:
                    return "22111B0401" + (scratch ? "" : "1");

                case 110:
                    return "22121B0401" + (scratch ? "" : "1");
                case 120:
                    return "22121C0401" + (scratch ? "" : "1");
                case 130:
                    return "2212210401" + (scratch ? "" : "1");
                case 140:
                    return "2212220401" + (scratch ? "" : "1");

                case 150:
                    return "2212040401" + (scratch ? "" : "1");
                case 160:
                    return "2212080401" + (scratch ? "" : "1");
                case 170:
                    return "22110A0401" + (scratch ? "" : "1");
                case 180:
                    return "22111E0401" + (scratch ? "" : "1");
                case 190:
                    return "22120F0401" + (scratch ? "" : "1");

                case 200:
                    return "2211170401" + (scratch ? "" : "1");
                case 210:
                    return "2211350401" + (scratch ? "" : "1");
                case 220:
                    return "2211630401" + (scratch ? "" : "1");
                case 230:
                    return "2211140401" + (scratch ? "" : "1");

                case 240:
                    return "2212060401" + (scratch ? "" : "1");
                case 241:
                    return "2212070401" + (scratch ? "" : "1");

                case 250:
                    return "2212010401" + (scratch ? "" : "1");
                case 260:
                    return "2211020401" + (scratch ? "" : "1");
                case 270:
                    return "2212090401" + (scratch ? "" : "1");

                // These ids never take the "1" suffix, whatever scratch is.
                case 310:
                    return "22110D0401";
                case 311:
                    return "2213020401";
                case 312:
                    return "2213050401";
                case 313:
                    return "2213070401";
                case 314:
                    return "22130A0401";
                case 315:
                    return "22130B0401";
                case 316:
                    return "22130C0401";

                // Strings containing %02X are returned unformatted; the caller must run
                // String.format with one int. For example, "3B01%02X00" with 0x1A gives
                // "3B011A00".
                case 500:
                    return "31%02XFFFF";
                case 510:
                    return "32%02X";
                case 520:
                    return "33%02X";

                case 20:
                    return "ATSH8110FC";

                case 280:
                    return "A330" + (scratch ? "" : "1");
                case 290:
                    // Returns an empty command, so getCommandWithCr produces only "\r".
                    return "";
                case 10:
                    return "ATSP5";
                case 300:
                    return "14A1";

                case 320:
                    return "22112E0401";
                case 330:
                    return "22112D0401";
                case 340:
                    return "300C%02X00";
                case 350:
                    return "3B01%02X00";
                case 360:
                    return "3B01%02X55";
                case 370:
                    return "3B01%02XFF";
                case 380:
                    return "3B02%02X00";
                case 390:
                    return "3B02%02X55";
                case 400:
                    return "3B02%02XFF";

            }

        } else if (20 == countLowerM1) {
            // && binds tighter than ||, so pageState 9 alone is enough. Otherwise pageState 3,
            // readSubsystems exactly 2 and autoConnect are all required. When the condition holds,
            // the six ids below get these forms instead of the ones in the last switch, so this
            // switch must stay before that one.
            if ((3 == pageState) && (2 == readSubsystems) && autoConnect || (9 == pageState)) {
                switch (pid) {
                    case 30:
                        return "221101";
                    case 40:
                        return "221106";
                    case 230:
                        return "221114";
                    case 250:
                        return "221201";
                    case 260:
                        return "221102";
                    case 270:
                        return "221209";
                }
            }
            // None of these ids appears in the following switch, so splitting them into two
            // switches does not change any result.
            switch (pid) {
                case 25:
                    return "10C0";
                case 26:
                    return "1081";
                case 240:
                    return "221206";
                case 241:
                    return "221207";
                case 290:
                    return "03";
                case 291:
                    return "17FF00";
            }
            switch (pid) {
                case 28:
                    return "2181";
                case 29:
                    return "2183";
                case 30:
                    return "0105";
                case 40:
                    return "010F";
                case 45:
                    return "22111F";
                case 50:
                    return "221123";
                case 60:
                    return "221124";
                case 70:
                    return "221125";
                case 80:
                    return "221126";
                case 90:
                    return "221147";
                case 100:
                    return "221148";

                case 103:
                    return "22111A";
                case 104:
                    return "22111B";

                case 110:
                    return "22121B";
                case 120:
                    return "22121C";

                case 280:
                    return "0101";
                case 300:
                    return "04";

                case 130:
                    return "221221";
                case 140:
                    return "221222";

                case 160:
                    return "221208";

                case 310:
                    return "22110D";
                case 311:
                    return "221302";
                case 312:
                    return "221305";
                case 313:
                    return "221307";
                case 314:
                    return "22130A";
                case 315:
                    return "22130B";
                case 316:
                    return "22130C";

                case 250:
                    return "010C";
                case 260:
                    return "010D";
                case 270:
                    return "0110";

                case 101:
                    return "221225";
                case 102:
                    return "221226";

                case 150:
                    return "221204";

                case 230:
                    return "012F";

                case 200:
                    return "221117";
                case 210:
                    return "221135";
                case 220:
                    return "221163";

                case 170:
                    return "22110A";

                case 180:
                    return "22111E";
                case 190:
                    return "22120F";

                case 340:
                    return "300C20%02X";
                case 350:
                    return "3B01%02X00";
                case 360:
                    return "3B01%02X55";
                case 370:
                    return "3B01%02XFF";
                case 375:
                    return "3B01%02X";

                case 380:
                    return "3B02%02X00";
                case 390:
                    return "3B02%02X55";
                case 400:
                    return "3B02%02XFF";
                case 405:
                    return "3B02%02X";

                case 20:
                    return "ATSH7E0";
                case 10:
                    return "ATSP6";
                case 320:
                    return "22112E";
                case 330:
                    return "22112D";
                case 500:
                    return "31%02X00";
                case 510:
                    return "31%02X01";
                case 520:
                    return "32%02X00";
            }
        }

        if (10 == commandId) {
            switch (pid) {
                case 1030:
                    return "2111";
                case 1040:
                    return "2102";
                case 1050:
                    return "2110";
                case 1060:
                    return "17FF00";
                case 1070:
                    return "14FF00";
                case 1080:
                    return "2103";
                case 1095:
                // Here 1095 and 1100 share one command; in the commandId 11 table they map to
                // different commands.
                case 1100:
                    return "2101";

                // %X has no padding. The caller's value 5 gives "2115", while 0x1F gives "2111F",
                // one digit longer.
                case 1035:
                    return "211%X";

                case 1090:
                    return "3B0200000000";

                case 1020:
                    return "10C0";
                case 1010:
                    return "ATSH7E1";
                case 1000:
                    return "ATSP6";
            }
        } else if (40 == commandId) {
            switch (pid) {
                case 1030:
                    return "2111";
                case 1040:
                    return "2102";
                case 1050:
                    return "2110";
                case 1060:
                    return "19022F";
                case 1070:
                    return "14FFFFFF";
                case 1080:
                    return "2103";
                case 1095:
                case 1100:
                    return "2101";

                case 1035:
                    return "211%X";

                case 1090:
                    return "3B0200000000";

                case 1020:
                    return "10C0";
                case 1010:
                    return "ATSH7E1";
                case 1000:
                    return "ATSP6";
            }
        } else if (11 == commandId) {
            switch (pid) {
                case 1030:
                    return "2111";
                case 1040:
                    return "2102";
                case 1050:
                    return "2110";
                case 1060:
                    return "19022F";
                case 1070:
                    return "14FFFFFF";
                case 1080:
                    return "2103";
                case 1095:
                    return "221123";

                case 1035:
                    return "211%X";

                case 1090:
                    return "3B0200000000";

                case 1020:
                    return "10C0";
                case 1010:
                    return "ATSH7E1";
                case 1000:
                    return "ATSP6";

                case 1100:
                    return "221204";
                case 1101:
                    return "221103";
                case 1102:
                    return "22110C";
                case 1103:
                    return "22110A";
                case 1104:
                    return "221111";
                case 1105:
                    return "22110B";
                case 1106:
                    return "22110E";
                case 1107:
                    return "221106";
                case 1108:
                    return "221210";
                case 1109:
                    return "221301";
                case 1110:
                    return "221219";
                case 1111:
                    return "221105";
                case 1112:
                    return "221214";
            }
        } else if ((90 == commandId) && (1080 == pid)) {
            switch (pid) {
                case 1080:
                    return "210D";
            }
        } else if (25 == commandId) {
            switch (pid) {
                case 1030:
                    return "2111";
                case 1035:
                    return "21C%X";
                case 1040:
                    return "2110";
                case 1050:
                case 1080:
                    return "21C0";

                case 1060:
                    return "1800FF00";
                case 1070:
                    return "14FF00";

                case 1020:
                    return "1092";
                case 1010:
                    return "ATSH7E1";
                case 1095:
                    return "2101";

                case 1090:
                    return "3103";

                case 1000:
                    return "ATSP6";

                case 1100:
                    return "2102";
                case 1101:
                    return "2103";
                case 1102:
                    return "2104";
                case 1103:
                    return "2105";
                case 1104:
                    return "2106";
                case 1105:
                    return "2107";
            }
        } else if ((20 == commandId) || (30 == commandId) || (90 == commandId)) {
            switch (pid) {
                case 1030:
                    return "2111";
                case 1040:
                    return "2122";
                case 1050:
                    return "2110";
                case 1035:
                    return "211%X";
                case 1080:
                    return "2110";

                case 1060:
                    return "1800FF00";
                case 1070:
                    return "14FF00";

                case 1020:
                    return "1092";
                case 1010:
                    return "ATSH7E1";
                case 1095:
                    return "2101";

                case 1090:
                    return "3103";
                case 1000:
                    return "ATSP6";

                case 1100:
                    return "2102";
                case 1101:
                    return "2103";
                case 1102:
                    return "2104";
                case 1103:
                    return "2105";
                case 1104:
                    return "2106";
                case 1105:
                    return "2107";
            }
        } else if (15 == commandId) {
            switch (pid) {
                case 1095:
                case 1100:
                    return "2191";
                case 1035:
                    return "219%X";

                case 1040:
                    return "2102";
                case 1050:
                    return "2194";
                case 1030:
                    return "2195";

                case 1060:
                    return "17FF00";
                case 1070:
                    return "14FF00";

                case 1090:
                    return "3B0200000000";
                case 1020:
                    return "10C0";
                case 1010:
                    return "ATSH7E1";
                case 1080:
                    return "2103";
                case 1000:
                    return "ATSP6";
            }
        } else if (50 == commandId) {
            switch (pid) {
                case 1060:
                    return "1800FF00";
                case 1070:
                    return "14FF00";

                case 1100:
                    return "21A6";

                case 1035:
                    return "21C%X";

                case 1020:
                    return "10C0";
                case 1010:
                    return "ATSH7E1";
                case 1095:
                    return "2101";
                case 1090:
                    return "3103";

                case 1040:
                    return "2110";
                case 1050:
                    return "21C0";
                case 1030:
                    return "2111";

                case 1080:
                    return "21C0";
                case 1000:
                    return "ATSP6";
            }
        } else if (60 == commandId) {
            switch (pid) {
                case 1000:
                    return "ATSP6";
                case 1010:
                    return "ATSH7E1";
                case 1020:
                    return "10C0";
                case 1030:
                    return "3E";
                case 1035:
                    return "1A8A";
                case 1040:
                    return "1A8E";
                case 1050:
                    return "1A9A";
                case 1060:
                    return "1800FF00";
                case 1070:
                    return "14FF00";
                case 1080:
                case 1090:
                case 1095:
                    return "3E";
                case 1100:
                    return "2104";
            }
        } else if (70 == commandId) {
            switch (pid) {
                case 1000:
                    return "ATSP6";
                case 1010:
                    return "ATSH7E1";
                case 1020:
                    return "10C0";
                case 1030:
                    return "3E";
                case 1035:
                    return "1A8A";
                case 1040:
                    return "1A8E";
                case 1050:
                    return "1A9A";
                case 1060:
                    return "1800FF00";
                case 1070:
                    return "14FF00";
                case 1080:
                case 1090:
                case 1095:
                    return "3E";
                case 1100:
                    return "2103";
            }
        } else if (80 == commandId) {
            switch (pid) {
                case 1000:
                    return "ATSP6";
                case 1010:
                    return "ATSH7E1";
                case 1020:
                    return "10C0";
                case 1030:
                    return "3E";
                case 1035:
                    return "1A80";
                case 1040:
                    return "1A8A";
                case 1050:
                    return "1A9A";
                case 1060:
                    return "18000000";
                case 1070:
                    return "140000";
                case 1080:
                case 1090:
                case 1095:
                    return "3E";
                case 1100:
                    return "2110";
                case 1101:
                    return "21D1";
                case 1102:
                    return "21D2";
            }
        }

        // With awdProbeState 20, altHeaders switches the headers from 748 to 745. It selects pid
        // 2110's command the other way round: "2110" only when altHeaders is set, "2101"
        // otherwise. With the initial value 10, pid 2010 gives "ATSH8522FC".
        if (20 == awdProbeState) {
            switch (pid) {
                case 2000:
                    return "ATSP6";
                case 2010:
                    return !altHeaders ? "ATSH748" : "ATSH745";
                case 2020:
                    return !altHeaders ? "ATFCSH748" : "ATFCSH745";
                case 2030:
                    return "ATFCSD300000";
                case 2040:
                    return "ATFCSM1";
                case 2050:
                    return "ATFCSM0";
                case 2100:
                    return "10C0";
                case 2110:
                    return altHeaders ? "2110" : "2101";
            }
        } else if (10 == awdProbeState) {
            switch (pid) {
                case 2000:
                    return "ATSP5";
                case 2010:
                    return "ATSH8522FC";
                case 2110:
                    return "2211100401";
            }
        }

        // Any pid that no table above matches, including an unknown id, gets this command, so this
        // method never returns null.
        return "3E";
    }
}
