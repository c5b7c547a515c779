package com.zaltavan.zaltavan;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.zaltavan.cvtz50demo.R;
import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class Cvtz50Fragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private String deviceAddress2 = "";

    private boolean scanning = false;

    private boolean active = false;
    private boolean connectionDown = false;
    private boolean debugLog = false;
    private boolean consumptionFromInjectionTime = false;
    private boolean bluetoothSlow = false;
    private boolean bluetoothSendSpaceDisable = false;
    private boolean bluetoothUseCircleBuffer = false;
    private boolean autoReconnect = false;
    private boolean debugAllowed = false;
    private int connectionType = 1;
    int pageState;
    private int pendingStep = 0;
    private DelayedTimer connectTimer = null;
    private boolean forceReconnect = false;

    private int ignitionTimingChoice = -9;
    public int readSubsystems = 7;
    Set<Integer> selectedIds = null;
    private AlertDialog alertDialog = null;
    private String lastMessage = "";

    public TripComputer bluetoothConfig = null;

    private Cvtz50BluetoothService bluetoothService = null;
    private ObdSession connectTask = null;
    private String deviceAddress = null;
    private int devicePPS = 0;

    private Button pageFourButton;
    private Button atzButton;
    private Button startStopButton;
    private Button engineBrakeButton;
    private Button adjustButton;
    private Button mainButton;
    private Button firstReadWriteButton;
    private Button secondReadWriteButton;

    private Button backButton;

    FragmentCallbacks listener;

    private boolean serviceBound = false;

    /**
     *      PRIVATE OBD CONNECTION CLASSES
     */
    private final class ObdSession {
        String nextCommand;
        String lastCommand;
        String coolantTemp;
        int pollInterval;
        String fuelTrimHighSpec;
        String fuelTrimShortB1;
        boolean awaitingReply = false;
        boolean ignitionOn = false;
        PeriodicTicker pollTimer = null;
        DelayedTimer timeoutA = null;
        DelayedTimer pidReader = null;
        private int byteIndex = 0;
        private int retryCount = 0;
        boolean appending;
        String buffer;
        String rawResponse;
        String expectedPrompt;
        String altMarker;
        String baseFuelSchedule;
        String awdValue;
        Handler handler;
        String engineSpeedRaw;
        String expectedReply;
        String errorText;
        private boolean cvtDetectPending;

        private void clearBuffers() {
            buffer = "";
            rawResponse = "";
        }

        private void startCommand(String s) {
            clearBuffers();
            sendCommand(s);
        }

        private void cancelTimers() {
            PeriodicTicker ticker = this.pollTimer;
            if (ticker != null) {
                ticker.stop();
            }
            DelayedTimer timer = this.pidReader;
            if (timer != null) {
                timer.cancel();
            }
            DelayedTimer timer2 = this.timeoutA;
            if (timer2 != null) {
                timer2.cancel();
            }
        }

        public void checkResponse() {
            // Whitespace and NUL bytes are stripped before matching, so the prompt and marker are
            // found even when the device pads or splits its output.
            String obj = this.buffer.replaceAll("[\\s\\x00]", "");
            if (this.awaitingReply) {
                // While a reply is awaited, "OBDII" is treated as "ELM327", so text from either
                // reads the same from here on.
                obj = obj.replace("OBDII", "ELM327");
            }
            // The reply is complete once the prompt is seen, followed by the second marker if one is set
            if (this.pollInterval == 0 || this.appending || obj.length() <= 0 || this.expectedPrompt.length() <= 0 || -1 == obj.lastIndexOf(this.expectedPrompt)
                    || (this.altMarker.length() != 0 && obj.lastIndexOf(this.altMarker) <= obj.lastIndexOf(this.expectedPrompt))) {
                return;
            }
            // With bluetoothSlow set, processing is deferred 500 ms (message 8, then stopWaiting)
            // so trailing bytes can still arrive.
            if (!bluetoothSlow) {
                processResponse();
                return;
            }
            DelayedTimer timer2 = this.pidReader;
            // A running delay is not restarted, so the 500 ms counts from the first
            // complete-looking reply, not from the last chunk.
            if (timer2 == null || (timer2 != null && !timer2.isRunning())) {
                this.pidReader = new DelayedTimer(this.handler, 500, 8);
                this.pidReader.start();
            }
        }

        public void drainInput() {
            String readString = bluetoothService.readBuffer.readAll();
            if (readString.length() > 0) {
                appendResponse(readString);
            }
        }

        public void onTimeout() {
            // Once the link is marked down, timeouts are ignored until a connected state (state 3)
            // clears the flag.
            if (connectionDown) {
                return;
            }
            // A timeout during CVT detection gives up on it, sets bluetoothSendSpaceDisable and
            // restarts the sequence through abort.
            if (this.cvtDetectPending) {
                sendIfAllowed(getString(R.string.obd_log_atz_timeout, this.buffer), true);
                bluetoothSendSpaceDisable = true;
                abort();
                return;
            }
            // Without debugging, a timeout in an active session is treated as a lost link: the
            // service is reset and the reconnect timer started. Otherwise the timeout is ignored.
            if (!debugAllowed) {
                if (active) {
                    bluetoothService.reset();
                    connectionDown = true;
                    connectTimer.start();
                    return;
                }
                return;
            }
            // In debug mode a synthetic reply goes through the normal receive path, so the
            // sequence can continue instead of stalling.
            appendResponse("TIMOUT>");
        }

        public void appendResponse(String s) {
            // Every chunk restarts the timeout while polling, so message 10 fires only after a
            // full timeout period of silence, not a fixed time after the command.
            if (this.pollInterval != 0) {
                this.timeoutA.start();
            }
            // With no expected prompt, nothing is buffered and the chunk is dropped; checkResponse
            // still runs but returns early on the empty prompt.
            if (this.expectedPrompt.length() > 0) {
                // checkResponse returns early while this flag is set.
                this.appending = true;
                this.buffer += s;
                // Past 2000 chars, the oldest 1000 are dropped. For example, 2050 chars leave the
                // newest 1050, so a prompt at the end is kept.
                if (this.buffer.length() > 2000) {
                    this.buffer = this.buffer.substring(1000);
                }
                this.appending = false;
            }
            checkResponse();
        }

        /**
         * Runs from message 8, which only the bluetoothSlow delay in checkResponse posts, so
         * pidReader is set here.
         */
        public void stopWaiting() {
            this.pidReader.cancel();
            this.pidReader = null;
            processResponse();
        }

        public boolean isActive() {
            return this.ignitionOn;
        }

        public void abort() {
            // Timers are cleared before begin restarts them, so the old poll ticker does not keep
            // running beside the new one.
            cancelTimers();
            begin();
        }

        public void begin() {
            // Nothing is sent until the listener reports ready; the license dialog is shown
            // instead.
            if (!listener.isReady()) {
                showLicenseDialog(true);
                return;
            }
            if (lastMessage.length() < 1) {
                lastMessage = listener.getDeviceName();
            }
            this.timeoutA.start();
            if (bluetoothUseCircleBuffer) {
                this.pollTimer.start();
            }
            // A nonzero pollInterval also enables reply checking and timeout restarts. Page 11
            // uses 1000, every other page uses 10.
            if (pageState == 11) {
                this.pollInterval = 1000;
            } else {
                this.pollInterval = 10;
            }
            this.ignitionOn = true;
            nextStep();
        }

        public void reset() {
            pageState = 0;
            // A zero pollInterval makes checkResponse ignore incoming data and stops
            // appendResponse from restarting the timeout.
            this.pollInterval = 0;
            this.ignitionOn = false;
            cancelTimers();
        }
    }

    /**
     * Holds the fragment weakly, so queued and timer-posted messages never keep a destroyed
     * fragment alive. Messages arriving after it is collected are dropped.
     */
    private static class FragmentHandler extends Handler {
        private final WeakReference<Cvtz50Fragment> fragmentRef;

        public FragmentHandler(Cvtz50Fragment fragment) {
            super();
            this.fragmentRef = new WeakReference<>(fragment);
        }

        public void handleMessage(Message message) {
            // Any exception in a case is swallowed, so one failing message does not affect later
            // ones.
            try
            {
            Cvtz50Fragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            FragmentActivity activity = fragment.getActivity();
            switch (message.what) {
                // Posted every 250 ms by PeriodicTicker when the circular buffer is used; pulls
                // whatever the service has buffered.
                case 6:
                    if (fragment.connectTask != null) {
                        fragment.connectTask.drainInput();
                        return;
                    }
                    return;
                case 2:
                    // Data received from the device
                    String message2 = (String) message.obj;
                    // Received text is logged only while the service is not bound.
                    if (!fragment.serviceBound) {
                        fragment.sendIfAllowed(fragment.deviceAddress + ":  " + message2, false);
                        fragment.forwardMessage(11, "< " + message2, fragment.debugLog);
                    }
                    if (fragment.connectTask != null) {
                        fragment.connectTask.appendResponse(message2);
                        return;
                    }
                    return;
                case 1:
                    // Connection state change
                    switch (message.arg1) {
                        case 0:
                            fragment.notifyStatus(fragment.getString(R.string.title_not_connected));
                            return;
                        case 2:
                            fragment.notifyStatus(fragment.getString(R.string.title_connecting, fragment.getProtocolName()));
                            return;
                        case 3:
                            fragment.scanning = false;
                            fragment.notifyStatus(fragment.getString(R.string.title_connected_to, fragment.deviceAddress));
                            fragment.sendIfAllowed(fragment.getString(R.string.title_connected_to_bt_device), true);
                            fragment.connectionDown = false;
                            // On reconnecting during an active session, it is restarted through
                            // the start/stop button instead of resuming a page.
                            if (fragment.active) {
                                fragment.sendIfAllowed(fragment.getString(R.string.bt_connection_restored), false);
                                fragment.startStopButton.performClick();
                                return;
                            }
                            // Resume the page that was open before the connection dropped
                            if (fragment.pendingStep == 0 && fragment.autoReconnect && fragment.pageState != 0) {
                                fragment.pendingStep = fragment.pageState;
                            }
                            if (fragment.pendingStep != 0) {
                                int pendingStep = fragment.pendingStep;
                                // Cleared before dispatch so each pending step runs only once,
                                // even if the click leads to another connect.
                                fragment.pendingStep = 0;
                                if (1 == pendingStep) {
                                    fragment.mainButton.performClick();
                                    return;
                                } else if (4 == pendingStep) {
                                    fragment.pageFourButton.performClick();
                                    return;
                                } else if (2 == pendingStep) {
                                    fragment.atzButton.performClick();
                                    return;
                                } else if (3 == pendingStep) {
                                    fragment.startStopButton.performClick();
                                    return;
                                } else if (6 == pendingStep) {
                                    fragment.adjustButton.performClick();
                                    return;
                                } else if (5 == pendingStep) {
                                    fragment.engineBrakeButton.performClick();
                                    return;
                                } else if (7 == pendingStep) {
                                    fragment.secondReadWriteButton.performClick();
                                    return;
                                } else if (8 == pendingStep) {
                                    fragment.secondReadWriteButton.performLongClick();
                                    return;
                                } else if (9 == pendingStep) {
                                    fragment.firstReadWriteButton.performClick();
                                    return;
                                } else if (10 == pendingStep) {
                                    fragment.firstReadWriteButton.performLongClick();
                                    return;
                                } else if (11 == pendingStep) {
                                    fragment.startReadTask();
                                    return;
                                } else if (12 == pendingStep) {
                                    fragment.runSpecialFunctions();
                                    return;
                                }
                            }
                            return;
                        default:
                            return;
                    }
                case 4:
                    fragment.deviceAddress = message.getData().getString("device_name");
                    if (activity != null) {
                        Toast.makeText(activity, fragment.getString(R.string.bt_connected_to) + fragment.deviceAddress, 0).show();
                        return;
                    }
                    return;
                case 5:
                    if (activity != null) {
                        String string = message.getData().getString("toast");
                        // Matched on the exact toast text; different wording would skip reconnect
                        // and message translation.
                        boolean z = string.equals("Device connection was lost") || string.contains("Unable to connect: ");
                        // The reconnect timer starts only for an active session, or with auto
                        // reconnect while a session is running or a scan is in progress.
                        if (z && (fragment.active || (fragment.autoReconnect && ((fragment.connectTask != null && fragment.connectTask.isActive()) || fragment.scanning)))) {
                            fragment.connectTimer.start();
                        }
                        if (z) {
                            fragment.scanning = false;
                        }
                        if (string.equals("Device connection was lost")) {
                            string = fragment.getString(R.string.bt_connection_lost);
                            fragment.sendIfAllowed(fragment.getString(R.string.bt_connection_lost), false);
                            fragment.connectionDown = true;
                            fragment.bluetoothConfig.stop();
                            fragment.bluetoothConfig.commitSegment();
                        } else if (string.contains("Unable to connect: ")) {
                            // While active, failed connect attempts stay silent; the reconnect
                            // timer started above retries.
                            if (fragment.active) {
                                return;
                            }
                            string = string.replace("Unable to connect: ", fragment.getString(R.string.bt_unable_to_connect, fragment.getProtocolName()));
                            fragment.sendIfAllowed(string, true);
                            // When the listener does not allow a retry, the message is neither
                            // logged to file nor toasted.
                            if (!fragment.listener.canRetry()) {
                                return;
                            }
                        }
                        fragment.logToFile(string);
                        Toast.makeText(activity, string, 0).show();
                        return;
                    }
                    return;
                case 9:
                    // Reconnect over WiFi unless the connection type is 1 or 3
                    if (1 != fragment.connectionType && 3 != fragment.connectionType) {
                        fragment.sendIfAllowed(fragment.getString(R.string.bt_reconnecting_to) + "WiFi", false);
                        fragment.connectDevice();
                        return;
                    }
                    fragment.sendIfAllowed(fragment.getString(R.string.bt_reconnecting_to) + fragment.deviceAddress2, false);
                    // scanning stays true until a connected state or a lost or failed connection
                    // clears it.
                    fragment.scanning = true;
                    fragment.connectToDevice(null);
                    return;
                case 7:
                    // Set before the click so it is already true when the start/stop click runs.
                    fragment.forceReconnect = true;
                    fragment.startStopButton.performClick();
                    return;
                case 8:
                    if (fragment.connectTask != null) {
                        fragment.connectTask.stopWaiting();
                        return;
                    }
                    return;
                case 10:
                    if (fragment.connectTask != null) {
                        fragment.connectTask.onTimeout();
                        return;
                    }
                    return;
                case 20:
                    fragment.logToFile(message.getData().getString("toast"));
                    return;
                case 30:
                    fragment.sendIfAllowed(message.getData().getString("toast"), true);
                    return;
                case 40:
                    fragment.notifyStatus(message.getData().getString("toast"));
                    return;
                case 50:
                    fragment.sendIfAllowed(message.getData().getString(null), true);
                    return;
                case 60:
                    return;
                default:
            }
            } catch (Exception e) {}

        }
    }

    /**
     * One-shot timer that posts messageWhat to the handler after delayMs, so the work runs on the
     * handler's thread, not the Timer thread.
     */
    private final class DelayedTimer {
        Timer timer = null;
        TimerTask timerTask = null;
        int delayMs;
        boolean running = false;
        Handler handler;
        int messageWhat;

        public DelayedTimer(Handler handler, int delayMs, int messageWhat) {
            this.handler = handler;
            this.delayMs = delayMs;
            this.messageWhat = messageWhat;
        }

        public boolean isRunning() {
            return this.running;
        }

        public void start() {
            // Any pending shot is cancelled first, so at most one is outstanding and a restart
            // waits the full delay again.
            cancel();
            // A new Timer, and with it a new thread, is made on each start because a cancelled
            // Timer cannot be scheduled again.
            this.timer = new Timer();
            this.timerTask = new TimerTask() {
                public void run() {
                    DelayedTimer.this.handler.sendMessage(DelayedTimer.this.handler.obtainMessage(DelayedTimer.this.messageWhat));
                    // Cleared after posting, so isRunning is false once the message is queued.
                    DelayedTimer.this.running = false;
                }
            };
            this.timer.schedule(this.timerTask, (long) this.delayMs);
            this.running = true;
        }

        public void cancel() {
            if (this.timer != null) {
                this.timer.cancel();
            }
            this.timer = null;
            this.running = false;
        }
    }

    /**
     * Posts message 6 immediately and then every 250 ms until stopped.
     */
    private final class PeriodicTicker {
        Timer timer = null;
        TimerTask timerTask = null;
        Handler handler;

        public PeriodicTicker(Handler handler) {
            this.handler = handler;
        }

        public void start() {
            this.timer = new Timer();
            this.timerTask = new TimerTask() {
                public void run() {
                    PeriodicTicker.this.handler.sendMessage(PeriodicTicker.this.handler.obtainMessage(6));
                }
            };
            this.timer.scheduleAtFixedRate(this.timerTask, 0, 250);
        }

        public void stop() {
            if (this.timer != null) {
                this.timer.cancel();
            }
            this.timer = null;
        }
    }

    public interface FragmentCallbacks {
        void attachListener(Sample sample);
        void setDeviceAddress(String deviceAddress);
        void setMode(int mode);
        boolean canRetry();
        boolean isReady();
        void stopAll();
        void showMessage(String message, boolean timeout);
        String getLastResponse();
        int getState();
        void disconnect();
        void showProgress();
        void hideProgress();
        int getIntSetting(String key);
        long getLongSetting(String key);
        void saveSetting(String key, String stringSetting);
        void onBackPressed();
        String getDeviceName();
        void clearSession();
        void clearLog();
        String getErrorText(int code);
        void setEchoEnabled(boolean enabled);
    }

}
