package com.zaltavan.zaltavan;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

public class Cvtz50Fragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * This must be set before refresh() runs with altHeaders; if it is not, the pressure text
     * keeps its previous value.
     */
    public UnitConverter.UnitPreferences unitConverter;
    private String responseText;
    private Button startButton;
    private Button stopButton;
    private Button atzButton;
    private Button backButton;
    int pageState;
    private Button mailButton;
    private Button mailCsvButton;
    private Button mailHtmlButton;
    private Button adjustButton;
    private Button engineBrakeButton;
    private Button optionsButton;
    private TextView statusText;
    SharedPreferences preferences;
    private int requestIndex;
    private String deviceAddress2 = "";
    private boolean active = false;
    private boolean connectionDown = false;
    private boolean debugLog = false;
    private double calibrationScale = 1.0;
    private boolean consumptionFromInjectionTime = false;
    private boolean bluetoothTurnoffOnExit = false;
    private boolean adapterEnabledByApp = false;
    private boolean bluetoothSecure = false;
    private boolean bluetoothKeepDiscovery = false;
    private boolean bluetoothSlow = false;
    private boolean bluetoothSendSpaceDisable = false;
    private boolean bluetoothUseCircleBuffer = false;
    private boolean bluetoothConnectedCheck = false;
    private boolean bluetoothCompression = false;
    private boolean extendedAddressing = false;
    private boolean flagN = false;
    private boolean autoReconnect = false;
    private boolean debugAllowed = false;
    private boolean connected = false;
    private boolean altHeaders = false;
    private boolean flagS = false;
    private int connectionType = 1;
    private int pendingStep = 0;
    private DelayedTimer fastTimer = null;
    private DelayedTimer connectTimer = null;
    private boolean forceReconnect = false;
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
    private int idleRpmChoice = -1;
    private int ignitionAdvance = -9;
    private int ignitionTimingChoice = -9;
    private int defaultLevel = 3;
    public int outputWidth = 7;
    Set<Integer> selectedIds = null;
    Set<Integer> countText = null;
    public int readStage = 0;
    private int sweepIndex = 0;
    private AlertDialog alertDialog = null;
    private int responseFormat = 10;
    private int commandId = 10;
    private boolean autoConnect = false;
    private final Handler handler = new FragmentHandler(this);

    /**
     * Inner class: refresh() reads the fragment's current commandId, responseFormat, altHeaders,
     * pageState, connected, consumptionFromInjectionTime and unitConverter. It therefore decodes
     * according to the fragment state at the moment of the call.
     */
    public final class Sample implements Serializable
    {
        public String text30;
        public double value230;
        public String text40;
        public int percent230;
        public String text50;
        public double value240;
        public String text60;
        public double value241;
        public String text70;
        public int value250;
        public String text80;
        public int value260;
        public String text170;
        public double extraValue;
        public double flowRate;
        public String text180;
        public String text190;
        public double cell1Value;
        public double consumption;
        public String text150;
        public String text270;
        public String inputValueText;
        public String total50and70Text;
        public String total60and80Text;
        public String text160;
        public double loadValue;
        public String text101;
        public int coolantDelta;
        public String text102;
        public String text103;
        public String text104;
        public String text200;
        public String text2110;
        public String text210;
        public String text220;
        public String text230;
        public double value2110;
        public String percentText230;
        public int value30;
        public String text240;
        public int value40;
        public String text241;
        public int value50;
        public String text250;
        public int value60;
        public String text260;
        public int value70;
        public String flowRateText;
        public int value80;
        public String consumptionText;
        public int value170;
        public long timestamp;
        public String counterText;
        public double value180;
        public String timeText;
        public String counterDeltaText;
        public double value190;
        public String summaryText;
        public double value150;
        public String lastText260;
        public double airFlow;
        public String detailText;
        public int lastValue260;
        public double inputValue;
        public String headerText;
        public int total50and70;
        public String footerText;
        public int level;
        public int total60and80;
        public String stateText;
        public int lowValue;
        public int value90;
        public String noteText;
        public int highValue;
        public int value100;
        public String lastText250;
        public double value101;
        public String labelText;
        public int lastValue250;
        public double value102;
        public String captionText;
        public double value103;
        public String titleText;
        public double value104;
        public String extraText;
        public double value160;
        public double value110;
        public double value120;
        public double value130;
        public double value140;
        public int value200;
        public int value210;
        public int value220;
        public int validSample = -1;
        public double flowRateScaled = 0.0;
        public double consumptionScaled = 0.0;
        public String response2110;
        public String response30;
        public String response40;
        public String response50;
        public String response60;
        public String response70;
        public String response80;
        public String response170;
        public String response180;
        public String response190;
        public String response150;
        public String response270;
        public String inputText;
        public String response90;
        public String response100;
        public String response101;
        public String response102;
        public String response103;
        public String response104;
        public String response160;
        public String response110;
        public String response120;
        public String response130;
        public String response140;
        public String response200;
        public String response210;
        public String response220;
        public String response230;
        public String response240;
        public String response241;
        public String response250;
        public String response260;
        public int index;
        public int dataSource;
        public double scaleFactor;
        public int counter;
        public int counterStart;

        /**
         * Every response field must be set before this runs. A value whose response does not match
         * its lookupCode prefix, or that decodes to its "no reading" sentinel, is shown as "*".
         */
        private void refresh()
        {
            timestamp = System.currentTimeMillis();
            // A new formatter uses the default locale and time zone, and its clock reading is
            // taken separately from timestamp above.
            timeText = new SimpleDateFormat("HH:mm:ss").format(new Date());

            // Dispatch on commandId. An id not listed here runs no decoder, but all the
            // conversions below still run on the current responses.
            if (10 == commandId)
            {
                formatFields();
            }
            else if (40 == commandId)
            {
                decodeStandard();
            }
            else if (15 == commandId)
            {
                parseFrameC();
            }
            else if (50 == commandId)
            {
                decodeCompact();
            }
            else if (60 == commandId)
            {
                decodeFrameB();
            }
            else if (70 == commandId)
            {
                decodeFrameC();
            }
            else if (80 == commandId)
            {
                decodeFrameA();
            }
            else if (20 == commandId)
            {
                decodeCompact2();
            }
            else if (25 == commandId)
            {
                decodeExtended();
            }
            else if (30 == commandId)
            {
                decodeFull();
            }
            else if (90 == commandId)
            {
                parseFrameA();
            }
            else if (11 == commandId)
            {
                parseFrameB();
            }

            // 1 only when all three limits hold, otherwise 0. The field starts at -1, so -1 means
            // refresh() has not run yet.
            validSample = cell1Value > 0.1 && Math.abs(coolantDelta) < 20 && loadValue < 1.01 ? 1 : 0;

            if (!altHeaders)
            {
                value2110 = parseHexValue(response2110, lookupCode(2110), 1) * 0.02;
                text2110 = String.format("%.2f", value2110);
                // Worked example: raw 45 gives value2110 0.90, and 0.90 / 1.8 × 50 gives a share
                // of 25. Anything from 1.8 upward is capped at 50.
                int share = (int)(value2110 / 1.8 * 50.0);
                if (share > 50)
                {
                    share = 50;
                }
                String.format("%d%%:%d%%", 100 - share, share);
            }
            else
            {
                try
                {
                    // Quarter-psi units converted to bar
                    double pressure1 = parseHexValue(response2110.substring(0, 4) + response2110.substring(8, 10), lookupCode(2110), 1) * 0.25 * 0.0689476;
                    double pressure2 = parseHexValue(response2110.substring(0, 4) + response2110.substring(10, 12), lookupCode(2110), 1) * 0.25 * 0.0689476;
                    double pressure3 = parseHexValue(response2110.substring(0, 4) + response2110.substring(12, 14), lookupCode(2110), 1) * 0.25 * 0.0689476;
                    double pressure4 = parseHexValue(response2110.substring(0, 4) + response2110.substring(14, 16), lookupCode(2110), 1) * 0.25 * 0.0689476;
                    text2110 = String.format("%.1f %.1f %.1f %.1f", unitConverter.toDisplayPressure(pressure1), unitConverter.toDisplayPressure(pressure2), unitConverter.toDisplayPressure(pressure3), unitConverter.toDisplayPressure(pressure4));
                }
                catch (Exception e)
                {
                    // A malformed response leaves the previous text
                }
            }

            if (10 == responseFormat)
            {
                // Offsets turn a zero raw byte into -50 or -100. Those sentinel values are what
                // the text formatting below shows as "*".
                value30 = parseHexValue(response30, lookupCode(30), 1) - 50;
                value40 = parseHexValue(response40, lookupCode(40), 1) - 50;

                value50 = parseHexValue(response50, lookupCode(50), 1) - 100;
                value60 = parseHexValue(response60, lookupCode(60), 1) - 100;
                value70 = parseHexValue(response70, lookupCode(70), 1) - 100;
                value80 = parseHexValue(response80, lookupCode(80), 1) - 100;

                // This subtracts from 110, so a zero raw byte gives 110, which is treated as no
                // reading.
                value170 = 110 - parseHexValue(response170, lookupCode(170), 1);
                // Division by 2.55 maps a byte onto 0 to 100, so raw 255 gives 100.
                value180 = parseHexValue(response180, lookupCode(180), 1) / 2.55;
                value190 = parseHexValue(response190, lookupCode(190), 2) * 0.005;
                value150 = parseHexValue(response150, lookupCode(150), 2) * 0.005;
                airFlow = parseHexValue(response270, lookupCode(270), 2) * 0.01;

                value90 = parseHexValue(response90, lookupCode(90), 1);
                value100 = parseHexValue(response100, lookupCode(100), 1);
                value101 = parseHexValue(response101, lookupCode(101), 2) * 0.005;
                value102 = parseHexValue(response102, lookupCode(102), 2) * 0.005;
                value103 = parseHexValue(response103, lookupCode(103), 1) * 0.01;
                value104 = parseHexValue(response104, lookupCode(104), 1) * 0.01;
                // Worked example: raw 2048 gives 1.0.
                value160 = parseHexValue(response160, lookupCode(160), 2) / 2048.0;
                value110 = parseHexValue(response110, lookupCode(110), 2) / 2048.0;
                value120 = parseHexValue(response120, lookupCode(120), 2) / 2048.0;
                value130 = parseHexValue(response130, lookupCode(130), 2) * 0.005;
                value140 = parseHexValue(response140, lookupCode(140), 2) * 0.005;
                value200 = (int)(parseHexValue(response200, lookupCode(200), 1) / 2.55);
                // Integer halving minus 64, so raw 150 gives 11, and raw 0 gives -64, which shows
                // "*".
                value210 = parseHexValue(response210, lookupCode(210), 1) / 2 - 64;
                value220 = parseHexValue(response220, lookupCode(220), 1) / 2 - 64;

                value230 = parseHexValue(response230, lookupCode(230), 1) * 0.04;
                // Worked example: raw 7 gives 0.28 and 100 percent, and raw 77 gives 3.08 and 0
                // percent. Raw bytes above 77 give negative percentages.
                percent230 = (int)((1.0 - (value230 - 0.28) / 2.8) * 100.0);

                value240 = parseHexValue(response240, lookupCode(240), 2) * 0.01;
                value241 = parseHexValue(response241, lookupCode(241), 2) * 0.01;

                // On page 3, when the data source is not 2 and the link is connected, value241 is
                // parsed again. This time it is a single byte under lookupCode(45) minus 50, and
                // it replaces the two-byte reading above.
                if (3 == pageState && 2 != dataSource && connected)
                {
                    value241 = parseHexValue(response241, lookupCode(45), 1) - 50.0;
                }
                // Worked example: raw 256 gives 3200 here, but 64 in the format-20 branch that
                // divides by 4.
                value250 = (int)(parseHexValue(response250, lookupCode(250), 2) * 12.5);
                value260 = parseHexValue(response260, lookupCode(260), 1) * 2;
            }
            else if (20 == responseFormat)
            {
                // && binds tighter than ||, so this reads (page 3 and source 2) or page 9. Those
                // cases use the same scaling as format 10. The other branch uses offsets of 40,
                // division by 2.55 and division by 4.
                if (3 == pageState && 2 == dataSource || 9 == pageState)
                {
                    value30 = parseHexValue(response30, lookupCode(30), 1) - 50;
                    value40 = parseHexValue(response40, lookupCode(40), 1) - 50;
                    airFlow = parseHexValue(response270, lookupCode(270), 2) * 0.01;

                    value230 = parseHexValue(response230, lookupCode(230), 1) * 0.04;
                    percent230 = (int)((1.0 - (value230 - 0.28) / 2.8) * 100.0);
                    value250 = (int)(parseHexValue(response250, lookupCode(250), 2) * 12.5);
                    value260 = parseHexValue(response260, lookupCode(260), 1) * 2;
                }
                else
                {
                    value30 = parseHexValue(response30, lookupCode(30), 1) - 40;
                    value40 = parseHexValue(response40, lookupCode(40), 1) - 40;
                    airFlow = parseHexValue(response270, lookupCode(270), 2) * 0.01;

                    value230 = parseHexValue(response230, lookupCode(230), 1) / 2.55;
                    percent230 = (int)value230;
                    value250 = parseHexValue(response250, lookupCode(250), 2) / 4;
                    value260 = parseHexValue(response260, lookupCode(260), 1);
                }

                value50 = parseHexValue(response50, lookupCode(50), 1) - 100;
                value60 = parseHexValue(response60, lookupCode(60), 1) - 100;
                value70 = parseHexValue(response70, lookupCode(70), 1) - 100;
                value80 = parseHexValue(response80, lookupCode(80), 1) - 100;

                value170 = 110 - parseHexValue(response170, lookupCode(170), 1);
                value180 = parseHexValue(response180, lookupCode(180), 1) / 2.55;
                value190 = parseHexValue(response190, lookupCode(190), 2) * 0.005;
                value150 = parseHexValue(response150, lookupCode(150), 2) * 0.005;

                value90 = parseHexValue(response90, lookupCode(90), 1);
                value100 = parseHexValue(response100, lookupCode(100), 1);
                value101 = parseHexValue(response101, lookupCode(101), 2) * 0.005;
                value102 = parseHexValue(response102, lookupCode(102), 2) * 0.005;
                value103 = parseHexValue(response103, lookupCode(103), 1) * 0.01;
                value104 = parseHexValue(response104, lookupCode(104), 1) * 0.01;
                value160 = parseHexValue(response160, lookupCode(160), 2) / 2048.0;
                value110 = parseHexValue(response110, lookupCode(110), 2) / 2048.0;
                value120 = parseHexValue(response120, lookupCode(120), 2) / 2048.0;
                value130 = parseHexValue(response130, lookupCode(130), 2) * 0.005;
                value140 = parseHexValue(response140, lookupCode(140), 2) * 0.005;
                value200 = (int)(parseHexValue(response200, lookupCode(200), 1) / 2.55);
                value210 = parseHexValue(response210, lookupCode(210), 1) / 2 - 64;
                value220 = parseHexValue(response220, lookupCode(220), 1) / 2 - 64;

                value240 = parseHexValue(response240, lookupCode(240), 2) * 0.01;
                value241 = parseHexValue(response241, lookupCode(241), 2) * 0.01;

                if (3 == pageState && 2 != dataSource && connected)
                {
                    value241 = parseHexValue(response241, lookupCode(45), 1) - 50.0;
                }
            }

            matchesResponsePrefix(response230, lookupCode(230));
            matchesResponsePrefix(response2110, lookupCode(2110));

            // -1000 and "*" mark the total as unavailable when either response is missing or
            // decoded to the -100 "no reading" value. Worked example: raw bytes 110 and 95 give
            // +10 and -5, so the total is 105.
            if (matchesResponsePrefix(response50, lookupCode(50)) && matchesResponsePrefix(response70, lookupCode(70)) && -100 != value50 && -100 != value70)
            {
                total50and70 = value50 + 100 + value70;
                total50and70Text = String.format("%d", total50and70);
            }
            else
            {
                total50and70 = -1000;
                total50and70Text = "*";
            }

            if (matchesResponsePrefix(response60, lookupCode(60)) && matchesResponsePrefix(response80, lookupCode(80)) && -100 != value60 && -100 != value80)
            {
                total60and80 = value60 + 100 + value80;
                total60and80Text = String.format("%d", total60and80);
            }
            else
            {
                total60and80 = -1000;
                total60and80Text = "*";
            }

            // A value of -50 or -40 shows "*" under either format, because either offset turns a
            // zero raw byte into one of these values. A real reading of exactly -40 or -50 is
            // therefore hidden too.
            text30 = matchesResponsePrefix(response30, lookupCode(30)) && -50 != value30 && -40 != value30 ? String.format("%d", value30) : "*";
            text40 = matchesResponsePrefix(response40, lookupCode(40)) && -50 != value40 && -40 != value40 ? String.format("%d", value40) : "*";

            text50 = matchesResponsePrefix(response50, lookupCode(50)) && -100 != value50 ? String.format("%+d", value50) : "*";
            text60 = matchesResponsePrefix(response60, lookupCode(60)) && -100 != value60 ? String.format("%+d", value60) : "*";
            text70 = matchesResponsePrefix(response70, lookupCode(70)) && -100 != value70 ? String.format("%+d", value70) : "*";
            text80 = matchesResponsePrefix(response80, lookupCode(80)) && -100 != value80 ? String.format("%+d", value80) : "*";

            text170 = matchesResponsePrefix(response170, lookupCode(170)) && 110 != value170 ? String.format("%d", value170) : "*";
            // These four show whatever decoded, with no zero or sentinel exclusion, as long as the
            // prefix matched.
            text180 = matchesResponsePrefix(response180, lookupCode(180)) ? String.format("%.0f", value180) : "*";
            text190 = matchesResponsePrefix(response190, lookupCode(190)) ? String.format("%.2f", value190) : "*";
            text150 = matchesResponsePrefix(response150, lookupCode(150)) ? String.format("%.2f", value150) : "*";
            text270 = matchesResponsePrefix(response270, lookupCode(270)) ? String.format("%.2f", airFlow) : "*";

            if (matchesResponsePrefix(response90, lookupCode(90)))
            {
                if (0 != value90)
                {
                    String.format("%d", value90);
                }
            }
            if (matchesResponsePrefix(response100, lookupCode(100)))
            {
                if (0 != value100)
                {
                    String.format("%d", value100);
                }
            }
            // These fields treat an exact zero as missing, so a genuine 0.00 also shows "*".
            text101 = matchesResponsePrefix(response101, lookupCode(101)) && 0.0 != value101 ? String.format("%.2f", value101) : "*";
            text102 = matchesResponsePrefix(response102, lookupCode(102)) && 0.0 != value102 ? String.format("%.2f", value102) : "*";
            text103 = matchesResponsePrefix(response103, lookupCode(103)) && 0.0 != value103 ? String.format("%.2f", value103) : "*";
            text104 = matchesResponsePrefix(response104, lookupCode(104)) && 0.0 != value104 ? String.format("%.2f", value104) : "*";
            text160 = matchesResponsePrefix(response160, lookupCode(160)) && 0.0 != value160 ? String.format("%.2f", value160) : "*";
            if (matchesResponsePrefix(response110, lookupCode(110)))
            {
                if (0.0 != value110)
                {
                    String.format("%.2f", value110);
                }
            }
            if (matchesResponsePrefix(response120, lookupCode(120)))
            {
                if (0.0 != value120)
                {
                    String.format("%.2f", value120);
                }
            }
            if (matchesResponsePrefix(response130, lookupCode(130)))
            {
                if (0.0 != value130)
                {
                    String.format("%.2f", value130);
                }
            }
            if (matchesResponsePrefix(response140, lookupCode(140)))
            {
                if (0.0 != value140)
                {
                    String.format("%.2f", value140);
                }
            }
            text200 = matchesResponsePrefix(response200, lookupCode(200)) ? String.format("%d", value200) : "*";
            text210 = matchesResponsePrefix(response210, lookupCode(210)) && -64 != value210 ? String.format("%d", value210) : "*";
            text220 = matchesResponsePrefix(response220, lookupCode(220)) && -64 != value220 ? String.format("%d", value220) : "*";

            text230 = matchesResponsePrefix(response230, lookupCode(230)) ? String.format("%.2f", value230) : "*";
            percentText230 = matchesResponsePrefix(response230, lookupCode(230)) ? String.format("%d", percent230) : "*";
            text240 = matchesResponsePrefix(response240, lookupCode(240)) && 0.0 != value240 ? String.format("%.2f", value240) : "*";
            text241 = matchesResponsePrefix(response241, lookupCode(241)) && 0.0 != value241 ? String.format("%.2f", value241) : "*";
            // The same page-3 override formats text241 with no decimals and shows it only above
            // -50, so a zero raw byte gives "*".
            if (3 == pageState && 2 != dataSource && connected)
            {
                text241 = matchesResponsePrefix(response241, lookupCode(45)) && -50.0 < value241 ? String.format("%.0f", value241) : "*";
            }

            // This latches the first non-zero value260. After that, only the dataSource 2 block
            // below overwrites lastValue260.
            if (0 == lastValue260 && 0 != value260)
            {
                lastValue260 = value260;
            }

            text250 = matchesResponsePrefix(response250, lookupCode(250)) ? String.format("%d", value250) : "*";
            text260 = matchesResponsePrefix(response260, lookupCode(260)) ? String.format("%d", value260) : "*";

            // With data source 2, the current 250/260 values and texts are copied into the last*
            // fields on every refresh.
            if (2 == dataSource)
            {
                lastValue250 = value250;
                lastText250 = text250;
                lastValue260 = value260;
                lastText260 = text260;
            }

            if (consumptionFromInjectionTime)
            {
                double injectionSeconds = value240 * 0.001;
                // value250 is an int, so this division drops the remainder. 1250 gives 20, and
                // anything below 60 gives 0, which makes the flow 0.
                double revolutionsPerSecond = value250 / 60;
                // Worked example: value240 = 3.0 and value250 = 1200 give 0.003 × 20 / 2 × 6 ×
                // 0.0049333 × 3600 ≈ 3.20.
                flowRate = injectionSeconds * revolutionsPerSecond / 2.0 * 6.0 * 0.004933333333333333 * 3600.0;
            }
            else
            {
                // Worked example: airFlow 10.00 gives 10 / 14.7 × 0.001 × 3600 / 0.75 ≈ 3.27.
                flowRate = airFlow / 14.7 * 0.001 * 3600.0 / 0.75;
            }
            // Only the displayed and "Scaled" fields include scaleFactor. flowRate and consumption
            // stay unscaled, so consumption is derived from the unscaled rate.
            flowRateScaled = flowRate * scaleFactor;
            flowRateText = String.format("%.1f", flowRateScaled);

            // This guard keeps a zero value260 from producing an infinite consumption. Worked
            // example: a flowRate of 3.2 with value260 80 gives 4.0.
            if (0 != value260)
            {
                consumption = flowRate * 100.0 / value260;
                consumptionScaled = consumption * scaleFactor;
                consumptionText = String.format("%.1f", consumptionScaled);
            }
            else
            {
                consumption = 0.0;
                consumptionText = "*";
            }

            // The rate is computed either way, but its texts become "*" when the response that
            // feeds the chosen method did not match its prefix. That is response270 for the
            // air-flow method, and response240 or response250 for the injection-time method.
            if (!consumptionFromInjectionTime && !matchesResponsePrefix(response270, lookupCode(270)))
            {
                flowRateText = "*";
                consumptionText = "*";
            }
            else if (consumptionFromInjectionTime && (!matchesResponsePrefix(response240, lookupCode(240)) || !matchesResponsePrefix(response250, lookupCode(250))))
            {
                flowRateText = "*";
                consumptionText = "*";
            }

            // inputText must be non-null here. Only digits, dots and commas are kept.
            inputText = inputText.replaceAll("[^0-9\\.,]", "");

            // Anything longer than five characters is cut to six, so at most six characters reach
            // the parser.
            if (inputText.length() > 5)
            {
                inputText = inputText.substring(0, 6);
            }

            try
            {
                // A comma is accepted as the decimal separator, so "12,5" parses as 12.5.
                inputValue = Double.parseDouble(inputText.replace(",", "."));
            }
            catch (NumberFormatException e)
            {
                // An empty or unparsable string, such as "1.2.3", counts as 0, which shows "*".
                inputValue = 0.0;
            }
            // This requires at least three characters, so "1.5" is shown and "15" is not.
            inputValueText = inputValue > 0.01 && inputText.length() >= 3 ? String.format("%.2f", inputValue) : "*";

            counterText = String.format("%d", counter);

            // The difference is shown as is, so it is negative if counter falls below
            // counterStart.
            counterDeltaText = String.format("%d", counter - counterStart);
        }
    }
}
