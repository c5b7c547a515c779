package com.zaltavan.zaltavan;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Hashtable;

public class Cvtz50Fragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static Handler messageHandler;
    public UnitConverter.UnitPreferences unitConverter;
    FragmentCallbacks listener;
    private int currentCategoryId;
    public ArrayDeque<String> commandQueue;
    private boolean debugAllowed = false;
    public int readSubsystems = 7;
    private int linkState = 0;
    private AlertDialog alertDialog = null;
    private int timeoutMs = 10000;
    private int pollCountdown = 10;
    private int commandId = 10;
    private int awdProbeState = 10;
    private boolean autoConnect = false;
    private boolean isConnecting = false;
    private boolean awdReadOk = false;
    private boolean connecting = false;
    public boolean connected2 = false;
    public boolean chargeComplete = false;
    public String statusMessage = "";
    private String lastMessage = "";
    public AlertDialog errorDialog = null;
    private boolean scanning = false;
    public ConfigModel configModel = null;
    public AdapterLink bluetoothConfig = null;
    private String deviceAddress = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private Cvtz50BluetoothService bluetoothService = null;
    private ObdSession connectTask = null;
    private boolean serviceBound = false;
    private final Handler handler = new FragmentHandler(this);

    public final class Sample implements Serializable {
        public String torqueText;
        public int tempB;
        public double throttlePercent;
        public String horsepowerText;
        public double torqueValue;
        public String channel1Text;
        public int outputTorque;
        public String channel2Text;
        public String extraText;
        public int horsepower;
        public String channel3Text;
        public double channel1Value;
        public String channel4Text;
        public double channel2Value;
        public String airPressureText;
        public double channel3Value;
        public String cell1Text;
        public double channel4Value;
        public String cell2Text;
        public double airPressure;
        public String cell3Text;
        public double cell1Value;
        public String cell4Text;
        public double cell2Value;
        public String cell5Text;
        public double cell3Value;
        public String cell6Text;
        public double cell4Value;
        public String loadText;
        public double cell5Value;
        public String offsetText;
        public double cell6Value;
        public String flagAText;
        public double loadValue;
        public String flagBText;
        public int coolantDelta;
        public String flagCText;
        public boolean alarm;
        public String flagDText;
        public boolean bit0;
        public String throttleText;
        public boolean bit1;
        public boolean bit2;
        public boolean bit3;
        public int extraCount;
        int[] rawBytes;
        public String noteText;
        public int extraCode;
        public String gear;
        public String speedText;
        public double extraValue;
        public String coolantTemp;
        public int speed;
        public String value5Text;
        public int coolantTempValue;
        public String value6Text;
        public int value5;
        public String airFlowText;
        public int value6;
        public int stateCode;
        public String airFlow;
        public int airFlowValue;
        public String engineSpeedText;
        public int airFlowRaw;
        public String knockRetardText;
        public int engineSpeed;
        public String value7Text;
        public double knockRetard;
        public String coolantText;
        public int value7;
        public String coolantRawText;
        public int coolantValue;
        public String boostText;
        public int coolantRaw;
        public String lambdaText;
        public int boostValue;
        public String ratioText;
        public double lambdaValue;
        public String gearStepText;
        public double ratio;
        public String gainText;
        public int gearStep;
        public String tempAText;
        public double gainValue;
        public String tempBText;
        public int tempA;
        public int modeCode;
        boolean parsed = false;
        Hashtable<Integer, String> responses;
        public int activeState;
        public int modeIndex;
        public int displayMode;

        /**
         * Decodes rawBytes into typed values and display strings. Entries of -1 mean the byte was
         * missing. Indices up to 67 are read, so rawBytes must have at least 68 entries. Of the
         * parsers here, only parseFrame83 and parseFrame95 allocate that many.
         */
        private void formatFields() {

            /// gear selector position
            switch (rawBytes[54]) {
                case 0x00:
                    gear = "P";
                    break;
                case 0x09:
                    gear = "R";
                    break;
                case 0x03:
                    gear = "N";
                    break;
                case 0x1f:
                    gear = "D";
                    break;
                case 0x16:
                    gear = "L";
                    break;
                default:
                    gear = "\u2026";
                    break;
            }

            if (0x1f == rawBytes[54] && -1 != rawBytes[56] && 0x80 == (0x80 & rawBytes[56])) {
                gear = "S";
            }
            // This runs after the "S" check, so manual mode wins over "S". Example: byte 56 = 0x84
            // and byte 65 = 2 give "M3+", because bit 0x02 is clear and bit 0x04 is set.
            if (0x1f == rawBytes[54] && -1 != rawBytes[56] && 0 == (0x02 & rawBytes[56]) && (0x01 == (0x01 & rawBytes[56]) || 0x04 == (0x04 & rawBytes[56]) || 0x08 == (0x08 & rawBytes[56]))) {

                gear = String.format("M%d", rawBytes[65] + 1);

                if (0x04 == (0x04 & rawBytes[56])) {
                    gear += "+";
                }

                if (0x08 == (0x08 & rawBytes[56])) {
                    gear += "-";
                }
            }

            // chargeComplete is a field of the fragment, so it carries over from one sample to the
            // next. Any nonzero byte 12 clears it first, so the percentage below only shows while
            // byte 12 is 0.
            if (0 != rawBytes[12]) {
                chargeComplete = false;
            }
            // Example: byte 40 = 127 gives (int)(12700 / 254) = 50, which shows as "50%". Only the
            // sample that first reads 0xfe with byte 12 at 0 sets the flag. Later samples keep it.
            if (chargeComplete && 1 == displayMode && 0xfe > rawBytes[40]) {
                // show byte 40 as a percentage of 254 in place of the gear
                gear = String.format("%d%%", (int) ((100.0 * rawBytes[40]) / 254));
            } else if (0xfe == rawBytes[40] && 0x00 == rawBytes[12]) {
                chargeComplete = true;
            }

            // Scales 0..255 to 0..20. Example: 255 gives 20.00, and 128 gives 10.04.
            throttlePercent = (20 * rawBytes[11]) / 255.0;
            throttleText = String.format("%.2f", throttlePercent);

            speed = rawBytes[12];
            speedText = String.format("%d", speed);

            coolantTempValue = rawBytes[4];
            coolantTemp = String.format("%d", coolantTempValue);

            value5 = rawBytes[5];
            value5Text = String.format("%d", value5);

            value6 = 32 * rawBytes[6];
            value6Text = String.format("%d", value6);

            airFlowValue = 32 * rawBytes[14];
            airFlowText = String.format("%d", airFlowValue);

            airFlowRaw = 64 * rawBytes[15];
            airFlow = String.format("%d", airFlowRaw);

            engineSpeed = 32 * rawBytes[16];
            engineSpeedText = String.format("%d", engineSpeed);

            // signed byte
            int count = rawBytes[19];
            if (127 < rawBytes[19]) {
                count -= 256;
            }
            // Example: byte 0xF0 is 240, becomes -16, and gives knockRetard -0.50.
            knockRetard = count / 32.0;
            knockRetardText = String.format("%.2f", knockRetard);

            value7 = 32 * rawBytes[7];
            value7Text = String.format("%d", value7);

            coolantValue = UnitConverter.interpolateScale(rawBytes[31], true);
            coolantText = String.format("%d", coolantValue);

            coolantRaw = rawBytes[31];
            coolantRawText = String.format("%d", coolantRaw);

            ratio = rawBytes[18] / 100.0;
            ratioText = String.format("%.2f", ratio);

            /// equivalent gear step for the current ratio
            if (ratio <= 0.44) {
                gearStep = 6;
            } else if (ratio <= 0.69) {
                gearStep = 5;
            } else if (ratio <= 0.86) {
                gearStep = 4;
            } else if (ratio <= 1.11) {
                gearStep = 3;
            } else if (ratio <= 1.53) {
                gearStep = 2;
            } else {
                gearStep = 1;
            }

            gearStepText = String.format("%d", gearStep);

            // Every step except the top one is shown with a trailing "+".
            if (6 > gearStep) {
                gearStepText += "+";
            }

            gainValue = rawBytes[20] / 32.0;
            gainText = String.format("%.1f", gainValue);

            boostValue = 32 * rawBytes[32];
            boostText = String.format("%d", boostValue);

            lambdaValue = rawBytes[33] / 100.0;
            lambdaText = String.format("%.2f", lambdaValue);

            // Example: byte 34 = 110 gives 80, and a value of 0 gives -30.
            tempA = rawBytes[34] - 30;
            tempAText = String.format("%d", tempA);

            tempB = rawBytes[35] - 30;
            tempBText = String.format("%d", tempB);

            loadValue = rawBytes[28] / 64.0;
            loadText = String.format("%.2f", loadValue);

            // signed byte
            int torqueRaw = rawBytes[26];
            if (127 < torqueRaw) {
                torqueRaw -= 256;
            }

            // Example: byte 26 = 0xFE becomes -2, which gives -12.8.
            torqueValue = torqueRaw * 6.4;
            torqueText = String.format("%.1f", torqueValue);

            // no drive ratio in P and N, a fixed one in R
            double gearRatio = !gear.contentEquals("P") && !gear.contentEquals("N") ? gear.contentEquals("R") ? 1.766 : ratio : 0.0;

            // gearRatio is picked from the final gear text, so it must be computed after all the
            // gear overrides above. P and N make the torque 0. Example: torque byte 10 gives 64.0,
            // load byte 64 gives 1.0, ratio 1.00, so 64 * 1.0 * 1.0 * 5.173 = 331.
            outputTorque = (int) (torqueValue * loadValue * gearRatio * 5.173);
            String.format("%d", outputTorque);

            // Example: torque 64.0 and engineSpeed 3200 (byte 16 = 100) give 64 * 1.3596 * 3200 /
            // 9549 = 29.
            horsepower = (int) (torqueValue * 1.3596 * engineSpeed / 9549.0);
            horsepowerText = String.format("%d", horsepower);

            channel1Value = 0.025 * rawBytes[30];
            channel1Text = String.format("%.2f", channel1Value);

            channel2Value = rawBytes[29] * 0.025;
            channel2Text = String.format("%.2f", channel2Value);

            channel3Value = rawBytes[38] * 0.025;
            channel3Text = String.format("%.2f", channel3Value);

            // signed byte
            int a = rawBytes[36];

            if (127 < a) {
                a -= 256;
            }

            // Example: byte 36 = 0x9C becomes -100, which gives -1.00.
            channel4Value = (a * 0.01);
            channel4Text = String.format("%.2f", channel4Value);

            String.format("%.1f", channel4Value);

            airPressure = rawBytes[37] * 0.025;
            airPressureText = String.format("%.2f", airPressure);

            // two-byte cell values
            cell1Value = (rawBytes[42] * 255.0 + rawBytes[43]) / 1000.0;
            cell1Text = String.format("%.2f", cell1Value);
            cell2Value = (rawBytes[44] * 255.0 + rawBytes[45]) / 1000.0;
            cell2Text = String.format("%.2f", cell2Value);
            cell3Value = (rawBytes[46] * 255.0 + rawBytes[47]) / 1000.0;
            cell3Text = String.format("%.2f", cell3Value);
            cell4Value = (rawBytes[48] * 255.0 + rawBytes[49]) / 1000.0;
            cell4Text = String.format("%.2f", cell4Value);
            cell5Value = (rawBytes[50] * 255.0 + rawBytes[51]) / 1000.0;
            cell5Text = String.format("%.2f", cell5Value);
            cell6Value = (rawBytes[52] * 255.0 + rawBytes[53]) / 1000.0;
            cell6Text = String.format("%.2f", cell6Value);

            // signed byte
            int deltaValue;

            if (127 < rawBytes[17]) {
                deltaValue = rawBytes[17] - 256;
            } else {
                deltaValue = rawBytes[17];
            }

            coolantDelta = deltaValue;
            offsetText = String.format("%d", coolantDelta);

            // A missing byte 55 reads as -1, where every bit is set, so it is checked first to
            // keep the alarm off.
            alarm = (-1 != rawBytes[55] && 0x08 == (rawBytes[55] & 0x08));

            /// bit status, "*" when the byte is missing
            if (-1 != rawBytes[61]) {

                bit0 = 0x01 == (0x01 & rawBytes[61]);
                bit1 = 0x02 == (0x02 & rawBytes[61]);
                bit2 = 0x04 == (0x04 & rawBytes[61]);
                bit3 = 0x08 == (0x08 & rawBytes[61]);

                flagAText = (bit0) ? "1" : "0";
                flagBText = (bit1) ? "1" : "0";
                flagCText = (bit2) ? "1" : "0";
                flagDText = (bit3) ? "1" : "0";
            } else {
                bit0 = bit1 = bit2 = bit3 = false;
                flagAText = flagBText = flagCText = flagDText = "*";
            }

            modeIndex = rawBytes[67];
        }

        // hand the reply to the parser of the command that was sent
        private void parseByCommand() {

            if (10 == commandId) {
                parseStatusBlock();
            } else if (40 == commandId) {
                parseFrame83();
            } else if (15 == commandId) {
                parseFrame95();
            } else if (50 == commandId) {
                parseFrame48();
            } else if (60 == commandId || 70 == commandId) {
                parseSetupBlock();
            } else if (80 == commandId) {
                parseBitmapsB();
            } else if (20 == commandId || 25 == commandId || 30 == commandId || 90 == commandId) {
                parseBitmapsA();
            } else if (11 == commandId) {
                parsePidFields();
            }
        }

        /**
         * rawBytes is replaced before the checks. A rejected reply therefore leaves 83 zeros and
         * does not set parsed.
         */
        private void parseFrame83() {

            rawBytes = new int[83];
            String s, s3;

            // Only uppercase hex digits and colons survive. Lowercase hex in the reply is dropped
            // here.
            s = responses.get(1100).replaceAll("[^0-9A-F:]", "");

            if (!debugAllowed && !matchesAddressPrefix(s, "07A")) {
                return;
            }

            s3 = compressMacAddress(s);

            if (!startsWithAnyPrefix(s3, "6101")) {
                return;
            }

            // 166 characters are two hex digits for each of the 83 bytes. When debugAllowed is
            // set, shorter replies get through, and the loop marks their missing bytes as -1.
            if (!debugAllowed && s3.length() < 166) {
                return;
            }

            // missing bytes are marked with -1
            for (int n = 0; n <= 82; ++n) {
                try {
                    // substring throws once the text runs out, which gives -1 for every later
                    // index.
                    rawBytes[n] = Integer.parseInt(s3.substring(2 * n, 2 * n + 2), 16);
                } catch (IndexOutOfBoundsException ignored) {
                    rawBytes[n] = -1;
                }
            }
            parsed = true;

            // activeState only changes while it is 0. Once any sample sets it to 1, no later reply
            // here sets it back.
            if (activeState == 0) {
                if (rawBytes[2] == 0 && rawBytes[3] == 0) {
                    activeState = 0;
                } else {
                    activeState = 1;
                }
            }

            // Characters 172 to 173 hold a byte past the 83 stored in rawBytes. They are read only
            // when the text is long enough.
            if (176 <= s3.length()) {
                modeIndex = Integer.parseInt(s3.substring(172, 174), 16);
            }

            // Values above 4 are stored as -1.
            if (4 < modeIndex) {
                modeIndex = -1;
            }

        }

        /**
         * Same flow as parseFrame83, for a 48-byte reply. 96 characters are needed unless
         * debugAllowed is set.
         */
        private void parseFrame48() {

            rawBytes = new int[48];

            String s = responses.get(1100).replaceAll("[^0-9A-F:]", "");

            if (!debugAllowed && !matchesAddressPrefix(s, "02E")) {
                return;
            }

            String s2 = compressMacAddress(s);

            if (!startsWithAnyPrefix(s2, "61A6")) {
                return;
            }

            if (!debugAllowed && s2.length() < 96 && !debugAllowed) {
                return;
            }

            for (int n = 0; n <= 47; ++n) {
                try {
                    rawBytes[n] = Integer.parseInt(s2.substring(2 * n, 2 * n + 2), 16);
                } catch (IndexOutOfBoundsException ignored) {
                    rawBytes[n] = -1;
                }
            }
            parsed = true;
        }

        /**
         * Response keys 1100 to 1112 fill indices 0 to 12 in order. Indices 0, 10 and 12 are read
         * with width 2, and the rest with width 1. parsed becomes true if any one of the thirteen
         * values is not -1.
         */
        private void parsePidFields() {
            rawBytes = new int[13];
            rawBytes[0] = parseHexValue(responses.get(1100), lookupCode(1100), 2);
            if (-1 != rawBytes[0]) {
                parsed = true;
            }
            rawBytes[1] = parseHexValue(responses.get(1101), lookupCode(1101), 1);
            if (-1 != rawBytes[1]) {
                parsed = true;
            }
            rawBytes[2] = parseHexValue(responses.get(1102), lookupCode(1102), 1);
            if (-1 != rawBytes[2]) {
                parsed = true;
            }
            rawBytes[3] = parseHexValue(responses.get(1103), lookupCode(1103), 1);
            if (-1 != rawBytes[3]) {
                parsed = true;
            }
            rawBytes[4] = parseHexValue(responses.get(1104), lookupCode(1104), 1);
            if (-1 != rawBytes[4]) {
                parsed = true;
            }
            rawBytes[5] = parseHexValue(responses.get(1105), lookupCode(1105), 1);
            if (-1 != rawBytes[5]) {
                parsed = true;
            }
            rawBytes[6] = parseHexValue(responses.get(1106), lookupCode(1106), 1);
            if (-1 != rawBytes[6]) {
                parsed = true;
            }
            rawBytes[7] = parseHexValue(responses.get(1107), lookupCode(1107), 1);
            if (-1 != rawBytes[7]) {
                parsed = true;
            }
            rawBytes[8] = parseHexValue(responses.get(1108), lookupCode(1108), 1);
            if (-1 != rawBytes[8]) {
                parsed = true;
            }
            rawBytes[9] = parseHexValue(responses.get(1109), lookupCode(1109), 1);
            if (-1 != rawBytes[9]) {
                parsed = true;
            }
            rawBytes[10] = parseHexValue(responses.get(1110), lookupCode(1110), 2);
            if (-1 != rawBytes[10]) {
                parsed = true;
            }
            rawBytes[11] = parseHexValue(responses.get(1111), lookupCode(1111), 1);
            if (-1 != rawBytes[11]) {
                parsed = true;
            }
            rawBytes[12] = parseHexValue(responses.get(1112), lookupCode(1112), 2);
            if (-1 != rawBytes[12]) {
                parsed = true;
            }
        }

        /**
         * Same flow as parseFrame83, for a 95-byte reply. 190 characters are needed unless
         * debugAllowed is set.
         */
        private void parseFrame95() {

            rawBytes = new int[95];
            String s = responses.get(1100);
            if (!debugAllowed && !matchesAddressPrefix(s, "05F")) {
                return;
            }
            String s2 = compressMacAddress(s);
            if (!startsWithAnyPrefix(s2, "6191")) {
                return;
            }
            if (!debugAllowed && s2.length() < 190 && !debugAllowed) {
                return;
            }
            for (int n = 0; n <= 94; ++n) {
                try {
                    rawBytes[n] = Integer.parseInt(s2.substring(2 * n, 2 * n + 2), 16);
                } catch (IndexOutOfBoundsException ignored) {
                    rawBytes[n] = -1;
                }
            }
            parsed = true;
        }

    }

}
