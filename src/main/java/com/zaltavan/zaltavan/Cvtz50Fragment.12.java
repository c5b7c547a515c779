package com.zaltavan.zaltavan;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class Cvtz50Fragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener  {

    private boolean connectionDown		= false;
    private boolean debugLog			= false;
    private boolean optionEnabled		= false;
    private boolean autoReconnect		= false;
    private boolean debugAllowed		= false;
    private boolean connected			= false;
    private boolean altHeaders			= false;

    private boolean extraEnabled = false;

    private int connectionType			= 1;
    private TextView statusText = null;
    private Button connectButton = null;
    private Button logButton = null;
    private Button settingsButton = null;
    private Button disconnectButton = null;
    private Button atzButton = null;
    private Button backButton = null;

    private Button engineBrakeButton = null;

    private int pendingStep				= 0;

    private DelayedTimer fastTimer			= null;
    private DelayedTimer mmTimer 			= null;

    private boolean forceReconnect				= false;

    private String dateText;

    SharedPreferences preferences;

    private int ecuReadCount = 0;
    private int cvtDtcRequest = 0;
    private int deteriorationRequest = 0;
    private int engineBrakeRequest = 0;
    private int engineIdleSelection = 0;
    private int ignitionSelection = 0;

    private boolean sampleFlag = false;
    private int engineBrakeChoice = -1;
    private int idleRpm = -1;
    private int fuelTrimRaw = -1;
    private int fuelTrimRawB2 = -1;
    private int ignitionAdvance = -9;
    private int ignitionTimingChoice = -9;
    private int retryLimit = 3;

    public int readSubsystems = 7;
    Set<Integer> selectedIds = null;
    Set<Integer> hiddenIds = null;

    int pageState;

    private boolean pageShown = false;
    private int pageIndex = 0;

    private boolean connecting			= false;

    public PageState bluetoothConfig	= null;

    private boolean serviceBound		= false;


    // ***************************************************************************************
    //
    //		DelayedTimer class
    //
    // ***************************************************************************************

    private final class DelayedTimer {
        Timer timer						= null;
        TimerTask timerTask				= null;

        Handler handler;

        int millis;
        int message;

        boolean hot						= false;

        /**
         * message is the Handler's what code, sent once millis have elapsed after start.
         */
        public DelayedTimer(Handler handler, int millis, int message) {
            this.handler = handler;
            this.millis  = millis;
            this.message = message;
        }

        public boolean hot() {
            return hot;
        }

        /**
         * The previous Timer is always cancelled first, so at most one message is pending per
         * DelayedTimer, and a restart pushes the deadline back by the full millis.
         */
        public void start() {
            cancel();

            timer = new Timer();

            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread; the message is handled later on the
                    // Handler's thread, and hot is cleared only after sending.
                    handler.sendMessage(handler.obtainMessage(message));
                    hot = false;
                }
            };

            // Timer.schedule rejects a negative delay with IllegalArgumentException; a delay of
            // zero fires at once.
            timer.schedule(timerTask, millis);

            hot = true;
        }

        /**
         * Cancelling the Timer also ends its thread; a task already running still sends its
         * message.
         */
        public void cancel() {
            if (timer != null)
                timer.cancel();

            timer = null;
            hot   = false;
        }
    }

    // ***************************************************************************************
    //
    //		PeriodicTicker class
    //
    // ***************************************************************************************

    private final class PeriodicTicker {
        Timer timer						= null;
        TimerTask timerTask				= null;

        Handler handler;

        public PeriodicTicker(Handler handler) {
            this.handler = handler;
        }

        /**
         * Sends what code 6 at once and then every 250 ms. With scheduleAtFixedRate, ticks missed
         * while the thread was held up are sent in quick succession to keep four per second on
         * average.
         */
        public void start() {
            // The reference is replaced without cancelling an earlier Timer, so stop must come
            // before a second start.
            timer = new Timer();

            timerTask = new TimerTask() {
                @Override
                public void run() {
                    handler.sendMessage(handler.obtainMessage(6));
                }
            };

            timer.scheduleAtFixedRate(timerTask, 0, 250);
        }

        /**
         * Calling stop before start or twice does nothing, since timer is then null.
         */
        public void stop() {
            if (timer != null)
                timer.cancel();

            timer = null;
        }
    }

    // ***************************************************************************************
    //
    //		Sample class
    //
    // ***************************************************************************************

    public final class Sample implements Serializable {
        /**
         * One sample's display text, filled from the replies in responses; as an inner class it
         * reads the outer debugAllowed and bluetoothConfig.
         */
        public String torqueText;
        public String uValueText;
        public double boostFactor;
        public String channel1Text;
        public String vValueText;
        public String channel2Text;
        public String aValueText;
        public String channel3Text;
        public String bValueText;
        public String channel4Text;
        public String cValueText;
        public String airPressureText;
        public String dValueText;
        public String cell1Text;
        public String eValueText;
        public String cell2Text;
        public String fValueText;
        public String cell3Text;
        public String gValueText;
        public String cell4Text;
        public String hValueText;
        public String cell5Text;
        public String iValueText;
        public String cell6Text;
        public String jValueText;
        public String loadText;
        public String kValueText;
        public String offsetText;
        public String lValueText;
        public String flagAText;
        public String mValueText;
        public String flagBText;
        public String nValueText;
        public String flagCText;
        public String oValueText;
        public boolean alarm;
        public String flagDText;
        public String pValueText;
        public String throttleText;
        public String qValueText;
        public boolean ecuFlag;
        public String rValueText;
        public String formattedValue;
        public String sValueText;
        public boolean cvtFlag;
        public String tValueText;
        public String yValueText;
        public String wValueText;
        public String xValueText;
        public String coolingFanText;
        public String coolantStatusText;
        /**
         * parseBitmapsB writes -1 here for every byte position its reply lacks, so this array has
         * to exist, with room for the largest index read, before that parse runs.
         */
        int[] rawBytes;
        public String aValueText2;
        int[][] dataBytes;
        public String bValueText2;
        public long timestamp;
        public String cValueText2;
        public String gear;
        public String rpmText;
        public double fuelFactor;
        public String coolantTemp;
        public String pressureText;
        public String temperatureText;
        public String airFlowText;
        public int throttlePct;
        public String airFlow;
        public String outputText;
        public String boostPressure2;
        public String speedText;
        public String coolantText;
        public double baseFactor;
        public String boostText;
        public String fuelRate;
        public String lambdaValueText;
        public String gainText;
        public String tempAText;
        public String tempBText;
        boolean parsed = false;
        /**
         * Keys 1100 to 1105 hold the replies each parse method reads, one key per reply.
         */
        Hashtable<Integer, String> responses;
        public int ecuErrorCount;
        public int cvtErrorCount;

        // ***********************************************************************************
        //
        //		Sample.parseBitmapsA - fills dataBytes from the replies 6102 to 6107, the
        //      data bytes of each reply following its four character reply code
        //
        // ***********************************************************************************
        private void parseBitmapsA() {
            String response;

            // A fresh array is made on each call, so a row whose reply is missing or rejected
            // reads as zeros rather than as the previous sample's values. Rows hold 30 entries,
            // above the largest count (17) read below.
            dataBytes = new int [6][30];

            // The filter keeps only uppercase hex digits and colons, so lowercase letters, spaces
            // and line breaks are dropped before the length check.
            response = responses.get(1100).replaceAll("[^0-9A-F:]", "");
            if (response != null && response.length() >= 3 && (debugAllowed || matchesAddressPrefix(response, "009;008;00A;00B"))) {
                response = compressMacAddress(response);

                if (startsWithAnyPrefix(response, "6102") ) {
                    // the data starts after the reply code
                    response = response.substring(4);
                    // Seven data bytes need 14 hex characters after the four character code, so
                    // "6102" plus 14 digits (18 in all) is the shortest reply accepted; bytes past
                    // the seventh are ignored.
                    if (7 * 2 <= response.length())
                    {
                        for (int bC = 0; bC <= 7 -1; bC++) {
                            dataBytes[0][bC] = Integer.parseInt(response.substring(bC * 2, 2 + bC * 2), 16);
                        }
                        // One accepted reply is enough to mark the whole sample parsed, even if
                        // every other row stays zero.
                        parsed = true;
                    }
                }
            }
            response = responses.get(1101).replaceAll("[^0-9A-F:]", "");
            if (response != null && response.length() >= 3 && (debugAllowed || matchesAddressPrefix(response, "013;012;010;017"))) {
                response = compressMacAddress(response);

                if (startsWithAnyPrefix(response, "6103") ) {
                    response = response.substring(4);
                    // Seventeen bytes need 34 characters after "6103".
                    if (17 * 2 <= response.length())
                    {
                        for (int bC = 0; bC <= 17 -1; bC++) {
                            dataBytes[1][bC] = Integer.parseInt(response.substring(bC * 2, 2 + bC * 2), 16);
                        }
                        parsed = true;
                    }
                }
            }
            response = responses.get(1102).replaceAll("[^0-9A-F:]", "");
            if (response != null && response.length() >= 3 && (debugAllowed || matchesAddressPrefix(response, "00C;009;00A;00D;012"))) {
                response = compressMacAddress(response);
                if (startsWithAnyPrefix(response, "6104") ) {
                    response = response.substring(4);
                    if (10 * 2 <= response.length())
                    {
                        for (int bC = 0; bC <= 10 -1; bC++) {
                            dataBytes[2][bC] = Integer.parseInt(response.substring(bC * 2, 2 + bC * 2), 16);
                        }
                        parsed = true;
                    }
                }
            }
            response = responses.get(1103).replaceAll("[^0-9A-F:]", "");
            if (response != null && response.length() >= 3 && (debugAllowed || matchesAddressPrefix(response, "012;011;010;018;019"))) {
                response = compressMacAddress(response);
                if (startsWithAnyPrefix(response, "6105") ) {
                    response = response.substring(4);
                    if (16 * 2 <= response.length())
                    {
                        for (int bC = 0; bC <= 16 -1; bC++) {
                            dataBytes[3][bC] = Integer.parseInt(response.substring(bC * 2, 2 + bC * 2), 16);
                        }
                        parsed = true;
                    }
                }
            }
            // the replies 6106 and 6107 are checked against their reply code only
            response = responses.get(1104).replaceAll("[^0-9A-F]", "");
            // Here colons are dropped as well. Ten characters are the code plus three bytes; with
            // eight or nine characters only two bytes are read below and dataBytes[4][2] stays 0.
            if (response != null && response.length() >= 10 && response.substring(0, 4).equalsIgnoreCase("6106") ) {
                response = response.substring(4);
                for (int bC = 0; bC <= 3 -1; bC++) {
                    dataBytes[4][bC] = Integer.parseInt(response.substring(bC * 2, 2 + bC * 2), 16);
                }
                parsed = true;
            } else if (response != null && response.length() >= 8 && response.substring(0, 4).equalsIgnoreCase("6106") ) {
                // shorter reply carrying two data bytes
                response = response.substring(4);
                for (int bC = 0; bC <= 2 -1; bC++) {
                    dataBytes[4][bC] = Integer.parseInt(response.substring(bC * 2, 2 + bC * 2), 16);
                }
                parsed = true;
            }
            response = responses.get(1105).replaceAll("[^0-9A-F]", "");
            // Only the three byte form is accepted; a shorter 6107 reply leaves row 5 at zero and
            // does not set parsed.
            if (response != null && response.length() >= 10 && response.substring(0, 4).equalsIgnoreCase("6107") ) {
                response = response.substring(4);
                for (int bC = 0; bC <= 3 -1; bC++) {
                    dataBytes[5][bC] = Integer.parseInt(response.substring(bC * 2, 2 + bC * 2), 16);
                }
                parsed = true;
            }
        }

        // ***********************************************************************************
        //
        //		Sample.parseBitmapsB - fills dataBytes from the replies 6110, 61D1 and 61D2,
        //      read from the start of each reply; a missing byte marks rawBytes with -1
        //
        // ***********************************************************************************

        private void parseBitmapsB() {
            String response;

            // Reallocated on each call like parseBitmapsA; rows hold 67 entries, the most any
            // reply below reads.
            dataBytes = new int[3][67];

            response = responses.get(1100).replaceAll("[^0-9A-F:]", "");
            if (response != null && response.length() >= 3 && (debugAllowed || matchesAddressPrefix(response, "02E;02F"))) {
                response = compressMacAddress(response);
                // Fourteen characters guarantee only 7 byte pairs, yet the loop asks for 46; a 14
                // character reply fills indices 0 to 6 and marks 7 to 45 in rawBytes.
                if (startsWithAnyPrefix(response, "6110") && 14 <= response.length()) {
                    // Unlike parseBitmapsA, the index starts at the reply code itself, so row 0
                    // begins with 0x61 and 0x10 (97 and 16), and data byte n of the reply lands at
                    // index n + 2.
                    for (int bC = 0; bC < 46; bC++) {
                        try {
                            dataBytes[0][bC] = Integer.parseInt(response.substring(bC * 2, 2 + bC * 2), 16);
                        }
                        catch (IndexOutOfBoundsException is) {
                            rawBytes[bC] = -1;
                        }
                    }
                    parsed = true;
                }
            }
            response = responses.get(1101).replaceAll("[^0-9A-F:]", "");
            if (response != null && response.length() >= 3 && (debugAllowed || matchesAddressPrefix(response, "043"))) {
                response = compressMacAddress(response);

                // The 34 character minimum guarantees 17 bytes; bytes 17 to 66 are read only when
                // the reply is long enough.
                if (startsWithAnyPrefix(response, "61D1") && 34 <= response.length()) {
                    for (int bC = 0; bC < 67; bC++) {
                        try {
                            dataBytes[1][bC] = Integer.parseInt(response.substring(bC * 2, 2 + bC * 2), 16);
                        }
                        catch (IndexOutOfBoundsException is) {
                            rawBytes[bC] = -1;
                        }
                    }
                    parsed = true;
                }
            }
            response = responses.get(1102).replaceAll("[^0-9A-F:]", "");

            if (response != null && response.length() >= 3 && (debugAllowed || matchesAddressPrefix(response, "034"))) {
                response = compressMacAddress(response);

                // Same rule as above, with up to 52 bytes read into row 2.
                if (startsWithAnyPrefix(response, "61D2") && 34 <= response.length()) {
                    for (int bC = 0; bC < 52; bC++) {
                        try {
                            dataBytes[2][bC] = Integer.parseInt(response.substring(bC * 2, 2 + bC * 2), 16);
                        }
                        catch (IndexOutOfBoundsException is) {
                            rawBytes[bC] = -1;
                        }
                    }
                    parsed = true;
                }
            }
        }


        public PageState getLink() {
            return bluetoothConfig;
        }

        public String getVersion() {
            return formattedValue;
        }

        // ***********************************************************************************
        //
        //		Sample.toLogLine method
        //
        // ***********************************************************************************
        public String toLogLine() {
            // Same scheme as toCsvLine: tab separated fields in a fixed order, with "null" for an
            // unset field.
            String logLine;

            logLine = "";

            logLine = coolantStatusText;
            logLine += "\t" + coolingFanText;
            logLine += "\t" + gValueText;
            logLine += "\t" + fValueText;
            logLine += "\t" + uValueText;
            logLine += "\t" + vValueText;

            logLine += "\t" + aValueText;
            logLine += "\t" + bValueText;
            logLine += "\t" + cValueText;
            logLine += "\t" + dValueText;
            logLine += "\t" + kValueText;
            logLine += "\t" + lValueText;
            logLine += "\t" + nValueText;
            logLine += "\t" + oValueText;
            logLine += "\t" + pValueText;
            logLine += "\t" + qValueText;
            logLine += "\t" + hValueText;
            logLine += "\t" + iValueText;
            logLine += "\t" + rValueText;
            logLine += "\t" + mValueText;
            logLine += "\t" + wValueText;
            logLine += "\t" + xValueText;
            logLine += "\t" + eValueText;
            logLine += "\t" + sValueText;
            logLine += "\t" + tValueText;
            logLine += "\t" + yValueText;
            logLine += "\t" + aValueText2;
            logLine += "\t" + bValueText2;
            logLine += "\t" + jValueText;


            if (ecuErrorCount != 0 || cvtErrorCount != 0) {
                logLine += "\t";

                if (ecuErrorCount != 0)
                    logLine += "ECU";

            }

            return logLine;
        }

        /**
         * Fields are tab separated in a fixed order that makes up the column layout; a null field
         * is written as the text "null" by string concatenation.
         */
        public String toCsvLine() {
            String csvLine;

            csvLine = "";

            // The gear is wrapped in parentheses when alarm is set, so a gear of "3" is written as
            // "(3)".
            csvLine = (alarm ? "(" : "") + gear + (alarm ? ")" : "");
            csvLine += "\t" + rpmText;
            csvLine += "\t" + speedText;
            csvLine += "\t" + gainText;
            csvLine += "\t" + coolantText;
            csvLine += "\t" + lambdaValueText;
            csvLine += "\t" + tempBText;
            csvLine += "\t" + channel3Text;
            csvLine += "\t" + channel2Text;
            csvLine += "\t" + channel1Text;
            csvLine += "\t" + airPressureText;
            csvLine += "\t" + channel4Text;
            csvLine += "\t" + cell1Text;
            csvLine += "\t" + formattedValue;
            csvLine += "\t" + cValueText2;
            csvLine += "\t" + coolantTemp;
            csvLine += "\t" + pressureText;
            csvLine += "\t" + temperatureText;
            csvLine += "\t" + airFlowText;
            csvLine += "\t" + airFlow;
            csvLine += "\t" + outputText;
            csvLine += "\t" + offsetText;
            csvLine += "\t" + torqueText;
            csvLine += "\t" + loadText;
            csvLine += "\t" + fuelRate;
            csvLine += "\t" + tempAText;
            csvLine += "\t" + flagAText;
            csvLine += "\t" + flagBText;
            csvLine += "\t" + flagCText;
            csvLine += "\t" + flagDText;
            csvLine += "\t" + boostText;
            csvLine += "\t" + cell2Text;
            csvLine += "\t" + cell3Text;
            csvLine += "\t" + cell4Text;
            csvLine += "\t" + cell5Text;
            csvLine += "\t" + cell6Text;
            csvLine += "\t" + throttleText;
            csvLine += "\t" + boostPressure2;
            csvLine += "\t" + jValueText;

            // The extra column is added only when an error count is nonzero; with both counts set
            // it reads "ECUCVT" with no separator.
            if (ecuErrorCount != 0 || cvtErrorCount != 0) {
                csvLine += "\t";

                if (ecuErrorCount != 0)
                    csvLine += "ECU";

                if (cvtErrorCount != 0)
                    csvLine += "CVT";

            }

            return csvLine;
        }

        /**
         * True once any single reply has been accepted by a parse method.
         */
        public boolean isValid() {
            return parsed;
        }

        // is this a negative response?
        public boolean isNegativeResponse() {
            String response;

            response = responses.get(1100);

            // Checks the unfiltered reply stored under 1100, so a leading space or a lowercase
            // "7f" does not count. The result is true only while no reply has been parsed.
            if (!parsed && response != null && response.length() >= 2 && response.substring(0, 2).equals("7F"))
                return true;

            return false;
        }
    }

    // ***************************************************************************************
    //
    //		ConnectThread class
    //
    // ***************************************************************************************

    private final class ConnectThread {
        boolean awaitingReply				= false;

        private Hashtable<Integer, String> pageData;
        PeriodicTicker pollTimer			= null;
        DelayedTimer timeoutA				= null;
        DelayedTimer pidReader				= null;

        String buffer;
        int pollInterval;
        String expectedPrompt;
        String altMarker;
        String rawResponse;
        boolean appending;
        int requestCount					= 0;
        private int paramPage				= 0;
        private int rowIndex				= 0;
        private int byteIndex				= 0;
        private int retryCount   			= 0;
        private int blankCount				= 0;
        private boolean skipDetection 		= false;
        Handler handler;
        boolean ignitionOn = false;
        boolean cvtPidSupported = false;
        boolean engineReplyFound = false;
        boolean dtcFlagSeen = false;
        boolean groupReadDone = false;
        String coolantTemp;
        String coolantTempSpec;
        String loadText;
        String loadSpec;
        String airFlowText;
        String airFlowSpec;
        String advanceText;
        String advanceSpec;
        String engineSpeed;
        double fuelScheduleMs;
        String voltage;
        String fuelTrimLowSpec;
        String fuelTrimHighSpec;
        String specBaseFuelLow;
        String specBaseFuelHigh;
        String specMafLow;
        String nextCommand;
        String baseFuelSchedule;
        String specBaseFuelLimitLow;
        String specBaseFuelLimitHigh;
        String specMafVoltageLow;
        String specMafVoltageHigh;
        String throttleVoltage;
        String mafVoltage;
        String throttlePercent;
        String calculatedLoad;
        String intVvtB1;
        String intVvtB2;
        String injPulseB1;
        String injPulseB1Raw;
        String injPulseB2;
        String engineSpeedRaw;
        String vehicleSpeed;
        String fuelTrimShortB1;
        String fuelTrimLongB1;
        int cvtDtcCount;
        String cvtFailureText;
        boolean cvtDtcDone;
        boolean deteriorationDone;
        boolean cvtReportDone;
        private boolean secondaryRead;
        int cvtDtcAmount;
        int ecuDtcCount;
        String errorText = "";
        int deteriorationRaw;
        int deteriorationFirst;
        String dtcList;
        boolean cvtDetectPending = false;

        /**
         * Sets the outer pageState and clears serviceBound on creation. timeoutA sends what code
         * 10 after 5000 ms; pidReader is not created here. Every text field starts as an empty
         * string rather than null.
         */
        public ConnectThread(Handler h, int targetPage) {
            pageState = targetPage;
            pollInterval	= 0;
            expectedPrompt	= "";
            altMarker		= "";
            buffer			= "";
            rawResponse = "";
            appending		= false;
            handler = h;
            pollTimer		= new PeriodicTicker(h);
            timeoutA		= new DelayedTimer(handler, 5000, 10);
            serviceBound	= false;
            coolantTemp = "";
            coolantTempSpec = "";
            loadText = "";
            loadSpec = "";
            airFlowText = "";
            airFlowSpec = "";
            advanceText = "";
            advanceSpec = "";
            engineSpeed = "";
            voltage = "";
            fuelTrimLowSpec = "";
            fuelTrimHighSpec = "";
            specBaseFuelLow = "";
            specBaseFuelHigh = "";
            specMafLow = "";
            nextCommand = "";
            baseFuelSchedule = "";
            specBaseFuelLimitLow = "";
            specBaseFuelLimitHigh = "";
            specMafVoltageLow = "";
            specMafVoltageHigh = "";
            throttleVoltage = "";
            mafVoltage = "";
            throttlePercent = "";
            calculatedLoad = "";
            intVvtB1 = "";
            intVvtB2 = "";
            injPulseB1 = "";
            injPulseB1Raw = "";
            injPulseB2 = "";
            engineSpeedRaw = "";
            vehicleSpeed = "";
            fuelTrimShortB1 = "";
            fuelTrimLongB1 = "";
            cvtDtcCount = 0;
            cvtFailureText = "";
            cvtDtcDone = false;
            deteriorationDone = false;
            cvtReportDone = false;
            cvtDetectPending = false;
            secondaryRead = false;
            cvtDtcAmount = 0;
            ecuDtcCount = 0;
            deteriorationRaw = 0;
            deteriorationFirst = -1;
            fuelScheduleMs = 0;
            // Initial capacity of 50 entries.
            pageData = new Hashtable<>(50);
        }

        Sample lastResult = null;

        /**
         * retryCount counts every reply and blankCount those containing "NO DATA"; both are raised
         * before handling, so replies whose handling throws are counted too.
         */
        private void processResponse() {
            try {
                retryCount++;

                if (buffer.contains("NO DATA"))
                    blankCount++;

                // The buffer is handed over and cleared, with both expected markers, before
                // handling, so data arriving afterwards starts a new reply.
                rawResponse = buffer;
                buffer = "";
                expectedPrompt = "";
                altMarker = "";
                handleResponse();

            } catch (Exception e) {
                // errors while handling a reply are ignored
            }

        }

        private void showBadAdapterAlert(final String errorDetail)
        {
            // connecting is set before the dialog, so the alert appears once until connecting is
            // reset, and never again after the user picks Cancel, which stores
            // cvtz50ignoreBadAdapter. OK closes the dialog without storing anything.
            if (!connecting && !preferences.getBoolean("cvtz50ignoreBadAdapter", false)) {
                connecting = true;

                sendIfAllowed(getString(com.zaltavan.cvtz50demo.R.string.bad_adapter_log), true);

                new AlertDialog.Builder(p())
                        .setTitle(getString(com.zaltavan.cvtz50demo.R.string.bad_adapter_alert_title))
                        .setMessage(errorDetail)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(getString(com.zaltavan.cvtz50demo.R.string.button_ok), null)
                        .setNegativeButton(getString(com.zaltavan.cvtz50demo.R.string.button_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final SharedPreferences.Editor edit = preferences.edit();
                                edit.putBoolean("cvtz50ignoreBadAdapter", true);
                                // commit writes synchronously, so the choice is on disk when
                                // onClick returns.
                                edit.commit();
                            }
                        })
                        .show();
            }
        }

        private void checkCommandError(String atCommand)
        {
            String reply = rawResponse;

            // An echo of ATSW00 in its own reply shows a separate internal error dialog; the check
            // below still runs afterwards.
            if (atCommand.equals("ATSW00") && reply.contains("ATSW00"))
                new AlertDialog.Builder(p())
                        .setTitle(getString(com.zaltavan.cvtz50demo.R.string.error))
                        .setMessage("Internal error")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(getString(com.zaltavan.cvtz50demo.R.string.button_ok), null)
                        .show();

            // A reply containing "?" but no "OK" is treated as an unsupported command; the
            // appended subtitle ends in ")" right after the command name.
            if (!reply.contains("OK") && reply.contains("?")) {
                appendSubtitle(getString(com.zaltavan.cvtz50demo.R.string.bad_adapter_command_missing) + atCommand + ")");
                String errorMessage = getString(com.zaltavan.cvtz50demo.R.string.bad_adapter_alert_message, atCommand);
                showBadAdapterAlert(errorMessage);
            }
        }

    }

}
