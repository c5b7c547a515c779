package com.zaltavan.zaltavan;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Set;

public class Cvtz50Fragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static Handler sharedHandler;
    public UnitConverter.UnitPreferences unitPreferences;
    Callbacks callbacks;
    private int lastState;
    public ArrayDeque<String> messageQueue;
    public int defaultMode = 7;
    Set<Integer> selectedItems = null;
    private AlertDialog dialog = null;
    private int timeoutMs = 10000;
    private int firstInterval = 10;
    private int secondInterval = 10;
    private int thirdInterval = 10;
    private boolean firstFlag = false;
    private boolean secondFlag = false;
    private boolean thirdFlag = false;
    private boolean fourthFlag = false;
    public boolean fifthFlag = false;
    public boolean sixthFlag = false;
    public String statusText = "";
    private String lastText = "";
    public AlertDialog activeDialog = null;
    private boolean dialogShown = false;
    public LogRecorder logRecorder = null;
    public LogPlayer logPlayer = null;
    private String deviceAddress = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private Cvtz50BluetoothService bluetoothService = null;
    private PollingThread pollingThread = null;
    private boolean pollingActive = false;
    private final Handler messageHandler = new MessageHandler(this);

    /**
     * One decoded reading. Each parser overwrites every displayed field and sets zero and "*"
     * where its frame has no such value, so nothing from an earlier frame survives a re-parse.
     */
    public final class Sample implements Serializable {
        public String engineTorqueText;
        public int stepperPosition;
        public double pedalValue;
        public String horsepowerText;
        public double engineTorque;
        public String linePressureText;
        public int outputTorque;
        public String primaryPressureText;
        public int horsepower;
        public String secondaryPressureText;
        public double linePressure;
        public String correctionText;
        public double primaryPressure;
        public String lockupPressureText;
        public double secondaryPressure;
        public String solenoidCurrent1Text;
        public double correction;
        public String solenoidCurrent2Text;
        public double lockupPressure;
        public String solenoidCurrent3Text;
        public double solenoidCurrent1;
        public String solenoidCurrent4Text;
        public double solenoidCurrent2;
        public String solenoidCurrent5Text;
        public double solenoidCurrent3;
        public String solenoidCurrent6Text;
        public double solenoidCurrent4;
        public String torqueRatioText;
        public double solenoidCurrent5;
        public String slipText;
        public double solenoidCurrent6;
        public String bit0Text;
        public double torqueRatio;
        public String bit1Text;
        public int slip;
        public String bit2Text;
        public boolean brakeFlag;
        public String bit3Text;
        public boolean bit0;
        public String pedalText;
        public boolean bit1;
        public boolean bit2;
        public boolean bit3;
        int[] rawBytes;
        public String extraText1;
        public int extraValue1;
        int[][] dataBytes;
        public String extraText2;
        public int extraValue2;
        public String gear;
        public String vehicleSpeedText;
        public String altSpeedText;
        public int vehicleSpeed;
        public String throttleText;
        public int altSpeed;
        public String inputSpeedText;
        public int throttleValue;
        public String primarySpeedText;
        public int inputSpeed;
        public String secondarySpeedText;
        public int primarySpeed;
        public String engineSpeedText;
        public int secondarySpeed;
        public String accelerationText;
        public int engineSpeed;
        public String displayedEngineSpeedText;
        public double acceleration;
        public String fluidTempText;
        public int displayedEngineSpeed;
        public String fluidTempRawText;
        public int fluidTemp;
        public String targetSpeedText;
        public int fluidTempRaw;
        public String targetRatioText;
        public int targetSpeed;
        public String gearRatioText;
        public double targetRatio;
        public String virtualGearText;
        public double gearRatio;
        public String loadText;
        public int virtualGear;
        public String stepperTargetText;
        public double loadValue;
        public String stepperPositionText;
        public int stepperTarget;
        public int lastIndex;

        // Decodes a frame held in dataBytes (rows of bytes)
        private void parseFrameA() {
            // Expects dataBytes rows 0 to 5 holding unsigned bytes 0 to 255, with 16 entries in
            // row 3. The bits are checked in this order and the first one set wins. The Ds and
            // manual checks below then overwrite the result, so manual takes precedence.
            if ((dataBytes[5][0] & 0x10) != 0) gear = "P";
            else if ((dataBytes[5][0] & 0x20) != 0) gear = "R";
            else if ((dataBytes[5][0] & 0x40) != 0) gear = "N";
            else if ((dataBytes[5][0] & 0x80) != 0) gear = "D";
            else if ((dataBytes[5][0] & 0x04) != 0) gear = "L";
            else gear = "?";

            if ((dataBytes[4][0] & 0x10) != 0) gear = "Ds";

            // Manual mode shows the raw gear index plus one, so a raw 2 reads "M3".
            if ((dataBytes[4][1] & 0x08) != 0) gear = String.format("M%d", dataBytes[4][2] + 1);

            // Scales 0 to 255 onto 0 to 20. Raw 128 gives 10.04.
            pedalText = String.format("%.2f", pedalValue = dataBytes[0][5] * 20.0 / 255.0);

            vehicleSpeedText = String.format("%d", vehicleSpeed = dataBytes[1][14]);
            altSpeedText = String.format("%d", altSpeed = dataBytes[0][0]);
            throttleText = String.format("%d", throttleValue = dataBytes[1][13]);
            // Speeds count in units of 32, or 64 for the secondary speed below. Raw 100 gives
            // 3200.
            inputSpeedText = String.format("%d", inputSpeed = dataBytes[0][1] * 32);
            primarySpeedText = String.format("%d", primarySpeed = dataBytes[1][0] * 32);
            secondarySpeedText = String.format("%d", secondarySpeed = dataBytes[1][1] * 64);
            engineSpeedText = String.format("%d", engineSpeed = dataBytes[1][2] * 32);

            // signed byte
            accelerationText = String.format("%.2f", acceleration = (dataBytes[1][5] > 127 ? dataBytes[1][5] - 256 : dataBytes[1][5]) / 32.0);
            displayedEngineSpeedText = String.format("%d", displayedEngineSpeed = engineSpeed);

            // Offset of 55, so raw 135 gives 80.
            fluidTempText = String.format("%d", fluidTemp = dataBytes[1][12] - 55);
            // Inverted, so raw 0 gives 255.
            fluidTempRawText = String.format("%d", fluidTempRaw = 255 - dataBytes[0][4]);
            // The ratio is in steps of 0.04, so raw 50 gives 2.00.
            gearRatioText = String.format("%.2f", gearRatio = dataBytes[1][4] * 0.04);

            // An up-arrow is appended when dataBytes[2][3] exceeds 1.
            if (dataBytes[2][3] > 1) gearRatioText += "\u25b2";
            // virtual gear from the ratio
            virtualGear = (gearRatio <= 0.65) ? 6 : ((gearRatio <= 1.36) ? 5 : ((gearRatio <= 2.12) ? 4 : ((gearRatio <= 2.88) ? 3 : ((gearRatio <= 3.64) ? 2 : 1))));
            virtualGearText = String.format("%d", virtualGear);

            // Every gear below 6 gets a "+" suffix; only 6 shows bare.
            if (virtualGear < 6) virtualGearText += "+";
            loadText = String.format("%.1f", loadValue = dataBytes[1][6] / 32.0);
            targetSpeedText = String.format("%d", targetSpeed = dataBytes[2][0] * 32);
            targetRatioText = String.format("%.2f", targetRatio = dataBytes[2][1] * 0.04);

            stepperTarget = 0;
            stepperTargetText = "*";
            stepperPosition = 0;
            stepperPositionText = "*";
            // Units of 1/64, so raw 64 gives 1.00.
            torqueRatioText = String.format("%.2f", torqueRatio = dataBytes[1][10] / 64.0);
            // Signed byte in steps of 6.4. Raw 200 is -56, giving -358.4.
            engineTorqueText = String.format("%.1f", engineTorque = (dataBytes[1][7] > 127 ? dataBytes[1][7] - 256 : dataBytes[1][7]) * 6.4);

            // The gear text is tested after every override, so "Ds", manual, "D", "L" and "?" all
            // use the measured ratio. P and N give zero output torque, and R uses a fixed 1.766.
            double ratioFactor = gear.contentEquals("P") || gear.contentEquals("N") ? 0.0 : gear.contentEquals("R") ? 1.766 : gearRatio;
            String.format("%d", outputTorque = (int) (engineTorque * torqueRatio * ratioFactor * 5.173));

            // Torque in Nm times rpm over 9549 gives kW, and 1.3596 converts that to metric
            // horsepower. 200 Nm at 3000 rpm gives 85.
            horsepowerText = String.format("%d", horsepower = (int) (engineTorque * 1.3596 * engineSpeed / 9549.0));
            // This frame has no line pressure, so it is zeroed and shown as "*".
            linePressure = 0.0;
            linePressureText = "*";
            // Pressures are in steps of 0.025, so raw 80 gives 2.00.
            primaryPressureText = String.format("%.2f", primaryPressure = dataBytes[1][11] * 0.025);
            secondaryPressureText = String.format("%.2f", secondaryPressure = dataBytes[2][6] * 0.025);
            // Signed byte in hundredths. Raw 250 gives -0.06.
            correctionText = String.format("%.2f", correction = (dataBytes[2][4] > 127 ? dataBytes[2][4] - 256 : dataBytes[2][4]) * 0.01);
            String.format("%.1f", correction);
            lockupPressureText = String.format("%.2f", lockupPressure = dataBytes[2][7] * 0.025);
            // The current is the high byte times 255 plus the low byte, in thousandths. High 2 and
            // low 10 give 520, shown as 0.52.
            solenoidCurrent1Text = String.format("%.2f", solenoidCurrent1 = ((dataBytes[3][0] * 255.0) + dataBytes[3][1]) / 1000.0);
            solenoidCurrent2Text = String.format("%.2f", solenoidCurrent2 = ((dataBytes[3][2] * 255.0) + dataBytes[3][3]) / 1000.0);
            solenoidCurrent3Text = String.format("%.2f", solenoidCurrent3 = ((dataBytes[3][4] * 255.0) + dataBytes[3][5]) / 1000.0);
            solenoidCurrent4Text = String.format("%.2f", solenoidCurrent4 = ((dataBytes[3][10] * 255.0) + dataBytes[3][11]) / 1000.0);
            solenoidCurrent5Text = String.format("%.2f", solenoidCurrent5 = ((dataBytes[3][12] * 255.0) + dataBytes[3][13]) / 1000.0);
            solenoidCurrent6Text = String.format("%.2f", solenoidCurrent6 = ((dataBytes[3][14] * 255.0) + dataBytes[3][15]) / 1000.0);
            slipText = String.format("%d", slip = dataBytes[1][3] > 127 ? dataBytes[1][3] - 256 : dataBytes[1][3]);
            // The brake flag shares the gear byte, as bit 0x08.
            brakeFlag = (dataBytes[5][0] & 0x08) != 0;
            bit0Text = bit1Text = bit2Text = bit3Text = "*";

            // -1 marks that this frame carries no index. Only parseFrameC sets one, from
            // rawBytes[71].
            lastIndex = -1;
        }

        // Decodes a short frame held in rawBytes
        private void parseFrameB() {
            // Expects at least 13 unsigned entries in rawBytes. Only P, R, N and D are decoded
            // here; there is no L, Ds or manual state.
            if ((rawBytes[9] & 0x10) != 0) gear = "P";
            else if ((rawBytes[9] & 0x20) != 0) gear = "R";
            else if ((rawBytes[9] & 0x40) != 0) gear = "N";
            else if ((rawBytes[9] & 0x80) != 0) gear = "D";
            else gear = "?";

            // Fields this frame lacks are zeroed and shown as "*".
            pedalValue = 0.0;
            pedalText = "*";
            vehicleSpeedText = String.format("%d", vehicleSpeed = rawBytes[1]);
            altSpeed = throttleValue = inputSpeed = primarySpeed = secondarySpeed = 0;
            altSpeedText = throttleText = inputSpeedText = primarySpeedText = secondarySpeedText = "*";
            engineSpeedText = String.format("%d", engineSpeed = rawBytes[0]);
            acceleration = 0.0;
            accelerationText = "*";
            displayedEngineSpeedText = String.format("%d", displayedEngineSpeed = engineSpeed);
            // This frame offsets temperature by 40, not the 55 the other parsers use. Raw 120
            // gives 80.
            fluidTempText = String.format("%d", fluidTemp = rawBytes[2] - 40);
            // Derived from the converted temperature instead of read from the frame, unlike the
            // other parsers.
            fluidTempRawText = String.format(Locale.US, "%d", fluidTempRaw = UnitConverter.interpolateScale(fluidTemp, false));

            // A value of -1 means the ratio is unavailable. Ratio and virtual gear are then zeroed
            // and shown as "*".
            if (-1 != rawBytes[8]) {
                // The ratio is in steps of 0.025, so raw 40 gives 1.00.
                gearRatioText = String.format("%.2f", gearRatio = rawBytes[8] * 2.5 / 100.0);
                // These thresholds differ from parseFrameA's for the same gear numbers.
                virtualGear = gearRatio <= 0.44 ? 6 : (gearRatio <= 0.69 ? 5 : (gearRatio <= 0.86 ? 4 : (gearRatio <= 1.11 ? 3 : (gearRatio <= 1.53 ? 2 : 1))));
                virtualGearText = String.format("%d", virtualGear);

                if (virtualGear < 6) virtualGearText += "+";
            } else {
                gearRatio = 0.0;
                gearRatioText = "*";
                virtualGear = 0;
                virtualGearText = "*";
            }

            loadText = String.format("%.1f", loadValue = rawBytes[7] / 32.0);
            targetSpeed = 0;
            targetSpeedText = "*";
            targetRatio = 0.0;
            targetRatioText = "*";
            stepperTarget = 0;
            stepperTargetText = "*";
            stepperPosition = 0;
            stepperPositionText = "*";
            // A neutral 1.0 keeps the output torque formula below meaningful when the frame has no
            // converter ratio.
            torqueRatio = 1.0;
            torqueRatioText = "*";

            // rawBytes[12] holds a 16-bit two's-complement value in tenths. For example, 65036
            // becomes -500 and shows as -50.0.
            engineTorqueText = String.format("%.1f", engineTorque = (rawBytes[12] > 32768 ? rawBytes[12] - 65536 : rawBytes[12]) * 0.1);
            double ratioFactor = gear.contentEquals("P") || gear.contentEquals("N") ? 0.0 : gear.contentEquals("R") ? 1.766 : gearRatio;
            String.format("%d", outputTorque = (int) (engineTorque * torqueRatio * ratioFactor * 5.173));

            horsepowerText = String.format("%d", horsepower = (int) (engineTorque * 1.3596 * engineSpeed / 9549.0));
            linePressureText = String.format("%.2f", linePressure = rawBytes[5] * 0.025);
            primaryPressureText = String.format("%.2f", primaryPressure = rawBytes[3] * 0.025);
            secondaryPressureText = String.format("%.2f", secondaryPressure = rawBytes[4] * 0.025);
            correction = 0.0;
            correctionText = "*";
            lockupPressureText = String.format("%.2f", lockupPressure = rawBytes[6] * 0.025);
            solenoidCurrent1Text = String.format("%.2f", solenoidCurrent1 = rawBytes[10] / 1000.0);
            solenoidCurrent2 = solenoidCurrent3 = solenoidCurrent4 = solenoidCurrent5 = solenoidCurrent6 = 0.0;
            solenoidCurrent2Text = solenoidCurrent3Text = solenoidCurrent4Text = solenoidCurrent5Text = solenoidCurrent6Text = "*";

            slipText = String.format("%d", slip = rawBytes[11] > 127 ? rawBytes[11] - 256 : rawBytes[11]);
            brakeFlag = false;
            bit0Text = bit1Text = bit2Text = bit3Text = "*";
            lastIndex = -1;
        }

        // Decodes a long frame held in rawBytes
        private void parseFrameC() {
            // Expects at least 72 entries, each an unsigned byte. With no gear bit set, the gear
            // shows an ellipsis rather than "?".
            if ((rawBytes[60] & 0x10) != 0) gear = "P";
            else if ((rawBytes[60] & 0x20) != 0) gear = "R";
            else if ((rawBytes[60] & 0x40) != 0) gear = "N";
            else if ((rawBytes[60] & 0x80) != 0) gear = "D";
            else gear = "\u2026";

            pedalText = String.format("%.2f", pedalValue = rawBytes[9] * 20.0 / 255.0);

            vehicleSpeedText = String.format("%d", vehicleSpeed = rawBytes[10]);
            altSpeedText = String.format("%d", altSpeed = vehicleSpeed);
            throttleText = String.format("%d", throttleValue = rawBytes[2]);
            // Big-endian 16-bit pair: bytes 11 and 184 give 3000.
            inputSpeedText = String.format("%d", inputSpeed = rawBytes[4] * 256 + rawBytes[5]);
            primarySpeedText = String.format("%d", primarySpeed = rawBytes[12] * 256 + rawBytes[13]);
            secondarySpeedText = String.format("%d", secondarySpeed = rawBytes[14] * 256 + rawBytes[15]);
            engineSpeedText = String.format("%d", engineSpeed = rawBytes[16] * 256 + rawBytes[17]);
            accelerationText = String.format("%.2f", acceleration = (rawBytes[20] > 127 ? rawBytes[20] - 256 : rawBytes[20]) / 32.0);
            displayedEngineSpeedText = String.format("%d", displayedEngineSpeed = engineSpeed);

            fluidTempText = String.format("%d", fluidTemp = rawBytes[33] - 55);
            fluidTempRawText = String.format("%d", fluidTempRaw = 255 - rawBytes[8]);
            // The ratio is a big-endian 16-bit value over 25500, so 25500 reads 1.00 and 12750
            // reads 0.50.
            gearRatioText = String.format("%.2f", gearRatio = (rawBytes[18] * 256 + rawBytes[19]) / 25500.0);
            virtualGear = gearRatio <= 0.44 ? 6 : (gearRatio <= 0.69 ? 5 : (gearRatio <= 0.86 ? 4 : (gearRatio <= 1.11 ? 3 : (gearRatio <= 1.53 ? 2 : 1))));
            virtualGearText = String.format("%d", virtualGear);
            if (virtualGear < 6) virtualGearText += "+";

            loadText = String.format("%.1f", loadValue = rawBytes[21] / 32.0);
            targetSpeedText = String.format("%d", targetSpeed = rawBytes[34] * 256 + rawBytes[35]);
            targetRatioText = String.format("%.2f", targetRatio = rawBytes[36] / 100.0);
            // Positions are offset by 30, so raw 30 reads 0.
            stepperTargetText = String.format("%d", stepperTarget = rawBytes[37] - 30);
            stepperPositionText = String.format("%d", stepperPosition = rawBytes[38] - 30);
            torqueRatio = 1.0;
            torqueRatioText = "*";
            // Signed 16-bit torque in tenths, assembled big-endian.
            int torqueRaw = rawBytes[25] * 256 + rawBytes[26];
            engineTorqueText = String.format("%.1f", engineTorque = (torqueRaw > 32768 ? torqueRaw - 65536 : torqueRaw) * 0.1);

            double ratioFactor = gear.contentEquals("P") || gear.contentEquals("N") ? 0.0 : (gear.contentEquals("R") ? 1.766 : gearRatio);
            String.format("%d", outputTorque = (int) (engineTorque * torqueRatio * ratioFactor * 5.173));
            horsepowerText = String.format("%d", horsepower = (int) (engineTorque * 1.3596 * engineSpeed / 9549.0));

            linePressureText = String.format("%.2f", linePressure = rawBytes[32] * 0.025);
            primaryPressureText = String.format("%.2f", primaryPressure = rawBytes[31] * 0.025);
            secondaryPressureText = String.format("%.2f", secondaryPressure = rawBytes[42] * 0.025);

            int correctionRaw = rawBytes[39] * 256 + rawBytes[40];
            // Signed 16-bit value in units of 0.0001. Raw 65436 gives -0.01.
            correctionText = String.format("%.2f", correction = (correctionRaw > 32768 ? correctionRaw - 65536 : correctionRaw) * 0.0001);
            String.format("%.1f", correction);
            lockupPressureText = String.format("%.2f", lockupPressure = rawBytes[41] * 0.025);
            solenoidCurrent1Text = String.format("%.2f", solenoidCurrent1 = (rawBytes[48] * 255 + rawBytes[49]) / 1000.0);
            solenoidCurrent2Text = String.format("%.2f", solenoidCurrent2 = (rawBytes[50] * 255 + rawBytes[51]) / 1000.0);
            solenoidCurrent3Text = String.format("%.2f", solenoidCurrent3 = (rawBytes[52] * 255 + rawBytes[53]) / 1000.0);
            solenoidCurrent4Text = String.format("%.2f", solenoidCurrent4 = (rawBytes[54] * 255 + rawBytes[55]) / 1000.0);
            solenoidCurrent5Text = String.format("%.2f", solenoidCurrent5 = (rawBytes[56] * 255 + rawBytes[57]) / 1000.0);
            solenoidCurrent6Text = String.format("%.2f", solenoidCurrent6 = (rawBytes[58] * 255 + rawBytes[59]) / 1000.0);
            // Slip is derived here instead of read. 3000 engine rpm with 2900 primary rpm gives
            // 100.
            slipText = String.format("%d", slip = engineSpeed - primarySpeed);
            brakeFlag = (rawBytes[63] & 0x80) != 0;

            // The low four bits of byte 65 show as "0" or "1"; the other parsers show "*".
            bit0 = (rawBytes[65] & 0x01) != 0;
            bit1 = (rawBytes[65] & 0x02) != 0;
            bit2 = (rawBytes[65] & 0x04) != 0;
            bit3 = (rawBytes[65] & 0x08) != 0;
            bit0Text = bit0 ? "1" : "0";
            bit1Text = bit1 ? "1" : "0";
            bit2Text = bit2 ? "1" : "0";
            bit3Text = bit3 ? "1" : "0";
            lastIndex = rawBytes[71];
        }
    }
}
