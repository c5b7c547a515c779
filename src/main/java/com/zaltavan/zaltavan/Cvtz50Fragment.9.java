package com.zaltavan.zaltavan;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Set;

public class Cvtz50Fragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener{
    public static Handler sharedHandler;
    public UnitConverter.UnitSet unitSet;
    ConnectionListener connectionListener;
    private int connectionState;
    public ArrayDeque<String> commandQueue;
    Set<Integer> selectedItems = null;
    private AlertDialog progressDialog = null;
    private int timeoutMillis = 10000;
    private int pollInterval = 10;
    private int retryCount = 10;
    private int logInterval = 10;
    private boolean autoConnect = false;
    private boolean keepScreenOn = false;
    private boolean demoMode = false;
    private boolean loggingEnabled = false;
    public boolean isConnected = false;
    public boolean isRecording = false;
    public String deviceAddress = "";
    private String deviceName = "";
    public AlertDialog activeDialog = null;
    private boolean dialogVisible = false;
    public DataLogger dataLogger = null;
    public GaugePanel gaugePanel = null;
    private String connectedDeviceName = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private Cvtz50BluetoothService bluetoothService = null;
    private ObdSession obdSession = null;
    private boolean sessionActive = false;
    private final Handler handler = new FragmentHandler(this);

    /**
     * Values decoded from one set of controller data frames, raw and as display text.
     */
    public final class Sample implements Serializable {

        public String cell6Text;
        public String flagAText;
        public String flagBText;
        public String flagCText;
        public String flagDText;
        /**
         * Rows are frames and columns are byte positions. Values must be unsigned 0..255, because
         * the decoders read signed fields by subtracting 256 from anything above 127. Row 1 needs
         * 16 entries in both layouts.
         */
        int[][] dataBytes;
        public String gear;
        public String rpmText;
        public int rpmValue;
        public String coolantTemp;
        public int coolantTempValue;
        public String auxText;
        public int auxValue;
        public String speedText;
        public int speedValue;
        public String airFlowText;
        public int airFlow2;
        public String airFlow;
        public int airFlowRaw;
        public String engineRpmText;
        public int engineRpm;
        public String boostPressure2;
        public double knockRetard;
        public String outputRpmText;
        public int outputRpm;
        public String coolantText;
        public int coolantValue;
        public String rawTempText;
        public int rawTemp;
        public String boostText;
        public double lambdaThreshold;
        public String fuelRate;
        public String gainText;
        public double fuelTrimValue;
        public int boostValue;
        public String lambdaValueText;
        public double cell1Value;
        public double cell2Value;
        public double cell3Value;
        public double cell4Value;
        public double cell5Value;
        public double cell6Value;
        public double throttlePercent;
        public double torqueValue;
        public double loadValue;
        public int wheelTorque;
        public int horsepower;
        public double boostPressure;
        public double channel2Value;
        public double channel3Value;
        public double channel4Value;
        public double airPressure;
        public double lambdaValue;
        public int brakeState;
        public String airPressureText;
        public String torqueText;
        public String loadText;
        public String throttleText;
        public String channel1Text;
        public String horsepowerText;
        public String channel2Text;
        public String channel3Text;
        public String channel4Text;
        public String cell1Text;
        public String cell2Text;
        public String cell3Text;
        public String cell4Text;
        public String cell5Text;
        public String offsetText;
        public boolean alarm;
        public int coolantDelta;
        public boolean bit0;
        public boolean bit1;
        public boolean bit2;
        public boolean bit3;
        public String statusText;
        public int tempAValue;
        public String tempAText;
        public int gearStep;
        public String tempBText;
        public String boostValueText;
        public int recordIndex;
        public int lastIndex;


        // Layout with raw temperatures and extra rpm fields; the status bits are not decoded.
        private void decodeFull() {
            // The lever bits are tested in the order P, R, N, D, L and the first set bit wins, so
            // a frame with both the 0x10 and 0x80 bits set reads "P".
            if ((dataBytes[5][0] & 0x10) != 0) gear = "P";
            else if ((dataBytes[5][0] & 0x20) != 0) gear = "R";
            else if ((dataBytes[5][0] & 0x40) != 0) gear = "N";
            else if ((dataBytes[5][0] & 0x80) != 0) gear = "D";
            else if ((dataBytes[5][0] & 0x04) != 0) gear = "L";
            else gear = "?";
            // Ds and manual mode override the lever position. Manual is checked last, so it wins
            // over Ds. A byte [4][2] of 2 gives "M3".
            if ((dataBytes[4][0] & 0x10) != 0) gear = "Ds";
            if ((dataBytes[4][1] & 0x08) != 0)
                gear = String.format("M%d", dataBytes[4][2] + 1);
            // Maps 0..255 onto 0..20. A byte of 255 gives 20.00 and 128 gives about 10.04.
            throttlePercent = (double) dataBytes[0][5] * 20.0 / 255.0;
            throttleText = String.format("%.2f", throttlePercent);
            rpmText = String.format("%d", rpmValue = dataBytes[1][14]);
            coolantTemp = String.format("%d", coolantTempValue = dataBytes[0][0]);
            auxText = String.format("%d", auxValue = dataBytes[1][15]);
            speedText = String.format("%d", speedValue = (dataBytes[0][1] * 32));
            airFlowText = String.format("%d", airFlow2 = (dataBytes[1][0] * 32));
            airFlow = String.format("%d", airFlowRaw = (dataBytes[1][1] * 64));
            engineRpmText = String.format("%d", engineRpm = (dataBytes[1][2] * 32));
            // Bytes above 127 are read as two's complement. A byte of 200 becomes -56, and -56 /
            // 32 = -1.75.
            boostPressure2 = String.format("%.2f", knockRetard = (((dataBytes[1][5] > 127) ? (dataBytes[1][5] - 256) : dataBytes[1][5]) / 32.0));
            outputRpmText = String.format("%d", outputRpm = engineRpm);
            // The byte carries an offset of 55, so 145 reads as 90.
            coolantText = String.format("%d", coolantValue = dataBytes[1][13] - 55);
            rawTempText = String.format("%d", rawTemp = (255 - dataBytes[0][4]));
            // In this layout the byte is scaled by 2.5. A byte of 40 gives 1.00, which falls in
            // step 3.
            boostText = String.format("%.2f", lambdaThreshold = (2.5 * dataBytes[1][4]) / 100.0);
            int n;
            // Bounds are tested in ascending order, so the smallest bound that holds picks the
            // step. Anything above 1.53 is step 1, and 0.44 or less is step 6.
            if (lambdaThreshold <= 0.44) n = 6;
            else if (lambdaThreshold <= 0.69) n = 5;
            else if (lambdaThreshold <= 0.86) n = 4;
            else if (lambdaThreshold <= 1.11) n = 3;
            else if (lambdaThreshold <= 1.53) n = 2;
            else n = 1;
            fuelRate = String.format("%d", gearStep = n);
            // Every step except 6 gets a trailing "+".
            if (n < 6) fuelRate += "+";
            gainText = String.format("%.1f", fuelTrimValue = dataBytes[1][6] / 32.0);
            boostValueText = String.format("%d", boostValue = dataBytes[2][0] * 32);
            lambdaValueText = String.format("%.2f", lambdaValue = (2.5 * dataBytes[2][1]) / 100.0);
            // Fields this layout lacks are set to 0 and "*" so values from an earlier decode of
            // this object do not remain.
            tempAValue = 0;
            tempAText = "*";
            brakeState = 0;
            tempBText = "*";
            loadText = String.format("%.2f", loadValue = dataBytes[1][10] / 64.0);
            // The signed byte is multiplied by 6.4, giving a range of -819.2 to 812.8.
            torqueText = String.format("%.1f", torqueValue = 6.4 * (dataBytes[1][7] > 127 ? dataBytes[1][7] - 256 : dataBytes[1][7]));
            // The multiplier stays 0 in P and N, which makes wheel torque 0. R uses a fixed 1.766.
            // Every other gear, including "?", "Ds" and manual, uses lambdaThreshold.
            double mult = 0;
            if (!gear.contentEquals("P") && !gear.contentEquals("N"))
                mult = gear.contentEquals("R") ? 1.766 : lambdaThreshold;
            String.format("%d", wheelTorque = (int) (torqueValue * loadValue * mult * 5.173));
            // Torque times rpm over 9549 gives kilowatts, and 1.3596 turns that into metric
            // horsepower. A torque byte of 10 (64.0) and an rpm byte of 100 (3200) give 29.
            horsepowerText = String.format("%d", horsepower = (int) ((1.3596 * torqueValue * engineRpm) / 9549.0));
            channel1Text = String.format("%.2f", boostPressure = dataBytes[1][12] * 0.025);
            channel2Text = String.format("%.2f", channel2Value = dataBytes[1][11] * 0.025);
            channel3Text = String.format("%.2f", channel3Value = dataBytes[2][4] * 0.025);
            channel4Text = String.format("%.2f", channel4Value = ((dataBytes[2][2] > 127) ? (dataBytes[2][2] - 256) : dataBytes[2][2]) * 0.01);
            String.format("%.1f", channel4Value);
            airPressureText = String.format("%.2f", airPressure = dataBytes[2][3] * 0.025);
            // Each cell value is the high byte times 255 plus the low byte, in thousandths. Bytes
            // 14 and 100 give 3.67.
            cell1Text = String.format("%.2f", cell1Value = (dataBytes[3][0] * 255.0 + dataBytes[3][1]) / 1000.0);
            cell2Text = String.format("%.2f", cell2Value = (dataBytes[3][2] * 255.0 + dataBytes[3][3]) / 1000.0);
            cell3Text = String.format("%.2f", cell3Value = (dataBytes[3][4] * 255.0 + dataBytes[3][5]) / 1000.0);
            cell4Text = String.format("%.2f", cell4Value = (dataBytes[3][6] * 255.0 + dataBytes[3][7]) / 1000.0);
            cell5Text = String.format("%.2f", cell5Value = (dataBytes[3][8] * 255.0 + dataBytes[3][9]) / 1000.0);
            cell6Text = String.format("%.2f", cell6Value = (dataBytes[3][10] * 255.0 + dataBytes[3][11]) / 1000.0);
            // Signed in the same way as the knock byte: 250 reads as -6.
            coolantDelta = (int) (dataBytes[1][3] > 127 ? dataBytes[1][3] - 256 : dataBytes[1][3]);
            offsetText = String.format("%d", coolantDelta);
            alarm = (dataBytes[5][0] & 0x08) != 0;
            flagAText = "*";
            flagBText = "*";
            flagCText = "*";
            flagDText = "*";
            lastIndex =  -1;
        }


        // Layout with converted temperatures and the four status bits.
        private void decodeCompact2() {
            if ((dataBytes[5][0] & 0x10) != 0) gear = "P";
            else if ((dataBytes[5][0] & 0x20) != 0) gear = "R";
            else if ((dataBytes[5][0] & 0x40) != 0) gear = "N";
            else if ((dataBytes[5][0] & 0x80) != 0) gear = "D";
            else if ((dataBytes[5][0] & 0x04) != 0) gear = "L";
            else gear = "?";
            if ((dataBytes[4][0] & 0x10) != 0) gear = "Ds";
            if ((dataBytes[4][1] & 0x08) != 0) gear = String.format("M%d", dataBytes[4][2] + 1);
            throttlePercent = 20.0 * dataBytes[0][5] / 255.0;
            throttleText = String.format("%.2f", throttlePercent);
            rpmText = String.format("%d", rpmValue = dataBytes[1][14]);
            // Fields this layout lacks are cleared to "*" and 0 so they do not keep values from an
            // earlier decode of this object.
            coolantTemp = "*";
            coolantTempValue = 0;
            auxText = speedText = "*";
            auxValue = speedValue = 0;
            airFlowText = String.format("%d", airFlow2 = (dataBytes[1][0] * 32));
            airFlow = String.format("%d", airFlowRaw = (dataBytes[1][1] * 64));
            engineRpmText = String.format("%d", engineRpm = (dataBytes[1][2] * 32));
            boostPressure2 = String.format("%.2f", knockRetard = (((dataBytes[1][5] > 127) ? (dataBytes[1][5] - 256) : dataBytes[1][5]) / 32.0));
            outputRpm = 0;
            outputRpmText = "*";
            // The converted value comes from UnitConverter.interpolateScale, while rawTemp keeps
            // the undecoded byte.
            coolantText = String.format("%d", coolantValue = UnitConverter.interpolateScale(dataBytes[1][13], true));
            rawTempText = String.format("%d", rawTemp = dataBytes[1][13]);
            // This layout has no 2.5 factor, so a byte of 100 gives 1.00, which is step 3.
            boostText = String.format("%.2f", lambdaThreshold = dataBytes[1][4] / 100.0);
            // Starting at 1 lets the chain end without an else for values above 1.53.
            int n = 1;
            if (lambdaThreshold <= 0.44) n = 6;
            else if (lambdaThreshold <= 0.69) n = 5;
            else if (lambdaThreshold <= 0.86) n = 4;
            else if (lambdaThreshold <= 1.11) n = 3;
            else if (lambdaThreshold <= 1.53) n = 2;
            fuelRate = String.format("%d", gearStep = n);
            if (n < 6) fuelRate += "+";
            gainText = String.format("%.1f", fuelTrimValue = dataBytes[1][6] / 32.0);
            boostValueText = String.format("%d", boostValue = dataBytes[2][0] * 32);
            lambdaValueText = String.format("%.2f", lambdaValue = dataBytes[2][1] / 100.0);
            // Both temperatures carry an offset of 0x1E (30), so 120 reads as 90.
            tempAText = String.format("%d", tempAValue = dataBytes[2][2] - 0x1E);
            tempBText = String.format("%d", brakeState = dataBytes[2][3] - 0x1E);
            loadText = String.format("%.2f", loadValue = dataBytes[1][10] / 64.0);
            torqueText = String.format("%.1f",
                    torqueValue = 6.4 * (dataBytes[1][7] > 127 ? dataBytes[1][7] - 256 : dataBytes[1][7]));
            double mult = 0;
            if (!gear.contentEquals("P") && !gear.contentEquals("N"))
                mult = gear.contentEquals("R") ? 1.766 : lambdaThreshold;
            wheelTorque = (int) (torqueValue * loadValue * mult * 5.173);
            String.format("%d", wheelTorque);
            horsepower = (int) ((torqueValue * 1.3596 * engineRpm) / 9549.0);
            horsepowerText = String.format("%d", horsepower);
            channel1Text = String.format("%.2f", boostPressure = dataBytes[1][12] * 0.025);
            channel2Text = String.format("%.2f", channel2Value = dataBytes[1][11] * 0.025);
            // This layout reads channels 3 and 4 and the air pressure from other positions in row
            // 2 than the full layout, so row 2 needs at least 7 entries.
            channel3Text = String.format("%.2f", channel3Value = dataBytes[2][6] * 0.025);
            channel4Text = String.format("%.2f", channel4Value = ((dataBytes[2][4] > 127) ? (dataBytes[2][4] - 256) : dataBytes[2][4]) * 0.01);
            String.format("%.1f", channel4Value);
            airPressureText = String.format("%.2f", airPressure = dataBytes[2][5] * 0.025);
            cell1Text = String.format("%.2f", cell1Value = (dataBytes[3][0] * 255.0 + dataBytes[3][1]) / 1000.0);
            cell2Text = String.format("%.2f", cell2Value = (dataBytes[3][2] * 255.0 + dataBytes[3][3]) / 1000.0);
            cell3Text = String.format("%.2f", cell3Value = (dataBytes[3][4] * 255.0 + dataBytes[3][5]) / 1000.0);
            cell4Text = String.format("%.2f", cell4Value = (dataBytes[3][6] * 255.0 + dataBytes[3][7]) / 1000.0);
            cell5Text = String.format("%.2f", cell5Value = (dataBytes[3][8] * 255.0 + dataBytes[3][9]) / 1000.0);
            cell6Text = String.format("%.2f", cell6Value = (dataBytes[3][10] * 255.0 + dataBytes[3][11]) / 1000.0);
            coolantDelta = dataBytes[1][3] > 127 ? dataBytes[1][3] - 256 : dataBytes[1][3];
            offsetText = String.format("%d", coolantDelta);
            alarm = (dataBytes[5][0] & 0x08) != 0;
            // The four status bits are the low bits of [3][15], so row 3 must have 16 entries in
            // this layout.
            bit0 = (dataBytes[3][15] & 0x01) != 0;
            bit1 = (dataBytes[3][15] & 0x02) != 0;
            bit2 = (dataBytes[3][15] & 0x04) != 0;
            bit3 = (dataBytes[3][15] & 0x08) != 0;
            flagAText = (bit0 ? "1" : "0");
            flagBText = (bit1 ? "1" : "0");
            flagCText = (bit2 ? "1" : "0");
            flagDText = (bit3 ? "1" : "0");
            lastIndex =  -1;
        }
    }
}
