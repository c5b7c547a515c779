package com.zaltavan.zaltavan;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Set;

/**
 * Listens for shared-preference changes and holds the connection state and the last decoded
 * reading.
 */
public class Cvtz50Fragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final Handler handler = new FragmentHandler(this);

    ConnectionListener listener;
    private BluetoothAdapter bluetoothAdapter = null;
    private String deviceAddress = null;
    private int retryCount;
    /**
     * Static, so every instance of this fragment shares one uiHandler.
     */
    public static Handler uiHandler;

    public int readSubsystems = 7;

    Set<Integer> selectedIds = null;
    private AlertDialog alertDialog = null;
    /**
     * Timeout in milliseconds; 10000 is ten seconds.
     */
    private int timeoutMs = 10000;
    private int transProbeState = 10;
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
    private Cvtz50BluetoothService bluetoothService = null;
    private boolean serviceBound = false;
    private ObdSession connectTask = null;
    private boolean scanning = false;

    /**
     * Holds one decoded reading, with each value kept both as a number and as display text. A text
     * of "*" marks a value the active layout does not carry, and its number is then a fixed
     * placeholder.
     */
    public final class Sample implements Serializable {
        public String airFlow;
        public int airFlow2;
        public int airFlowRaw;
        public double airPressure;
        public String airPressureText;
        public String airFlowText;
        int[] rawBytes;
        int[][] dataBytes;
        public int outputTorque;
        public int horsepower;
        public int coolantDelta;
        public String rpmText;
        public int rpmValue;
        public int coolantTempValue;
        public int auxValue;
        public String coolantTemp;
        public double knockRetard;
        public int lastIndex;
        public double loadValue;
        public String channel1Text;
        public double lambdaValue;
        public String channel2Text;
        public double channel2Value;
        public String channel3Text;
        public double channel3Value;
        public String channel4Text;
        public double channel4Value;
        public int channelCount;
        public String cell1Text;
        public double cell1Value;
        public String cell2Text;
        public double cell2Value;
        public String cell3Text;
        public double cell3Value;
        public String cell4Text;
        public double cell4Value;
        public String cell5Text;
        public double cell5Value;
        public String cell6Text;
        public double cell6Value;
        public int brakeState;
        public int tempAValue;
        public double throttlePercent;
        public double fuelTrimValue;
        public double lambdaThreshold;
        public String throttleText;
        public String gear;
        public String efficiencyGradeText;
        public String lambdaValueText;
        public String gainText;
        public int boostValue;
        public String fuelRate;
        public String torqueText;
        public int engineRpm;
        public String horsepowerText;
        public String offsetText;
        public int inputRpm;
        public String loadText;
        public boolean alarm;
        public String auxText;
        public int coolantRaw;
        public String speedText;
        public double torqueValue;
        public String flagAText;
        public String flagBText;
        public String flagCText;
        public String flagDText;
        public int speedValue;
        public String engineRpmText;
        public String inputRpmText;
        public int coolantValue;
        public String coolantRawText;
        public int efficiencyGrade;
        public String tempAText;
        public String tempBText;
        public double channel1Value;
        public String boostPressure2;
        public String coolantText;
        public String boostText;
        public String aValueText2;
        public String bValueText2;
        public int channelIndex;
        public boolean bit0;
        public boolean bit1;
        public boolean bit2;
        public boolean bit3;

        // Single frame, one byte per value, gear flags in byte 70.
        private void decodeStandard() {
            // This layout needs rawBytes with at least 71 entries, because byte 70 is read. Each
            // entry is expected in 0..255, since the signed conversions below rely on that range.
            // A null or shorter array throws before any field is set. This method never sets
            // inputRpm, lastIndex or bit0–bit3, so they keep what an earlier decode left.
            int[] raw = this.rawBytes;
            // Bits are tested from 16 upward and the first set bit wins. If bits 16 and 64 are
            // both set, the gear is "P". The fallback "_" appears only when none of bits 16–128
            // are set.
            if ((raw[70] & 16) != 0) {
                this.gear = "P";
            } else if ((raw[70] & 32) != 0) {
                this.gear = "R";
            } else if ((raw[70] & 64) != 0) {
                this.gear = "N";
            } else if ((raw[70] & 128) != 0) {
                this.gear = "D";
            } else {
                this.gear = "_";
            }
            double raw14 = raw[14];
            Double.isNaN(raw14);
            // The full byte range 0..255 maps to 0..20. For example, 128 gives 10.04.
            this.throttlePercent = (raw14 * 20.0d) / 255.0d;
            // String.format without a Locale uses the device's default locale, so the decimal
            // separator may be a comma.
            this.throttleText = String.format("%.2f", new Object[]{Double.valueOf(this.throttlePercent)});
            this.rpmValue = raw[15];
            this.rpmText = String.format("%d", new Object[]{Integer.valueOf(this.rpmValue)});
            this.coolantTempValue = raw[5];
            this.coolantTemp = String.format("%d", new Object[]{Integer.valueOf(this.coolantTempValue)});
            this.auxValue = raw[6];
            this.auxText = String.format("%d", new Object[]{Integer.valueOf(this.auxValue)});
            this.speedValue = raw[8] * 32;
            this.speedText = String.format("%d", new Object[]{Integer.valueOf(this.speedValue)});
            this.airFlow2 = raw[19] * 32;
            this.airFlowText = String.format("%d", new Object[]{Integer.valueOf(this.airFlow2)});
            this.airFlowRaw = raw[20] * 64;
            this.airFlow = String.format("%d", new Object[]{Integer.valueOf(this.airFlowRaw)});
            this.engineRpm = raw[21] * 32;
            this.engineRpmText = String.format("%d", new Object[]{Integer.valueOf(this.engineRpm)});
            // Reads the byte as signed: 0..127 stay as they are, and 128..255 map to -128..-1. For
            // example, 200 becomes -56, which divides to -1.75.
            double signed26 = (double) (raw[26] > 127 ? raw[26] - 256 : raw[26]);
            Double.isNaN(signed26);
            this.knockRetard = signed26 / 32.0d;
            // The knock value's text is stored in boostPressure2, so readers of boostPressure2 get
            // this figure.
            this.boostPressure2 = String.format("%.2f", new Object[]{Double.valueOf(this.knockRetard)});
            // Offset of 40: byte 0 gives -40 and byte 255 gives 215.
            this.coolantValue = raw[37] - 40;
            this.coolantText = String.format("%d", new Object[]{Integer.valueOf(this.coolantValue)});
            // Inverted: byte 0 gives 255 and byte 255 gives 0.
            this.coolantRaw = 255 - raw[12];
            this.coolantRawText = String.format("%d", new Object[]{Integer.valueOf(this.coolantRaw)});
            double raw242 = rawBytes[24];
            Double.isNaN(raw242);
            this.lambdaThreshold = raw242 * 0.045d;
            this.lambdaValueText = String.format("%.2f", new Object[]{Double.valueOf(this.lambdaThreshold)});
            // The ▲ mark is appended only when byte 25 is above 1. lambdaThreshold itself is
            // unchanged, so the grade still uses the unmarked value.
            if (rawBytes[25] > 1) {
                this.lambdaValueText += "\u25B2";
            }
            // The bounds are inclusive upper limits checked from low to high. A value of 0.44 or
            // below gives grade 6, and anything above 1.53 gives grade 1. For example, 0.90 gives
            // grade 3.
            if (this.lambdaThreshold <= 0.44d) {
                this.efficiencyGrade = 6;
            } else if (this.lambdaThreshold <= 0.69d) {
                this.efficiencyGrade = 5;
            } else if (this.lambdaThreshold <= 0.86d) {
                this.efficiencyGrade = 4;
            } else if (this.lambdaThreshold <= 1.11d) {
                this.efficiencyGrade = 3;
            } else if (this.lambdaThreshold <= 1.53d) {
                this.efficiencyGrade = 2;
            } else {
                this.efficiencyGrade = 1;
            }
            this.efficiencyGradeText = String.format("%d", Integer.valueOf(this.efficiencyGrade));
            // Every grade except 6 gets a "+" suffix on its text.
            if (this.efficiencyGrade < 6) {
                efficiencyGradeText += "+";
            }
            double raw27 = rawBytes[27];
            Double.isNaN(raw27);
            this.fuelTrimValue = raw27 / 32.0d;
            this.gainText = String.format("%.1f", new Object[]{Double.valueOf(this.fuelTrimValue)});
            this.boostValue = raw[38] * 32;
            this.boostText = String.format("%d", new Object[]{Integer.valueOf(this.boostValue)});
            double raw40 = rawBytes[40];
            Double.isNaN(raw40);
            this.lambdaValue = raw40 * 0.04d;
            this.fuelRate = String.format("%.2f", new Object[]{Double.valueOf(this.lambdaValue)});
            if (rawBytes[41] > 1) {
                this.fuelRate += "\u25B2";
            }
            // Both values are unavailable in this layout, so the placeholder is -30 with "*" as
            // text.
            this.tempAValue = -30;
            this.tempAText = "*";
            this.brakeState = -30;
            this.tempBText = "*";
            double raw35 = rawBytes[35];
            Double.isNaN(raw35);
            this.loadValue = raw35 / 64.0d;
            this.loadText = String.format("%.2f", new Object[]{Double.valueOf(this.loadValue)});
            double signed33 = (double) (raw[33] > 127 ? raw[33] - 256 : raw[33]);
            Double.isNaN(signed33);
            this.torqueValue = signed33 * 6.4d;
            this.torqueText = String.format("%.1f", new Object[]{Double.valueOf(this.torqueValue)});
            // P and N force the ratio to 0, so outputTorque is 0 there. R uses a fixed 1.766. Any
            // other gear, including the "_" fallback, reuses lambdaThreshold. The tests compare
            // against the exact labels assigned above, so renaming a gear label changes this
            // ratio.
            double ratio = (this.gear.contentEquals("P") || this.gear.contentEquals("N")) ? 0.0d : this.gear.contentEquals("R") ? 1.766d : this.lambdaThreshold;
            // Output torque is torqueValue × loadValue × ratio × 5.173, truncated toward zero by
            // the int cast. For example, torque 64.0, load 1.0 and ratio 0.90 in D give 297.96,
            // stored as 297. A negative torque truncates toward zero, so -297.96 becomes -297.
            this.outputTorque = (int) (this.torqueValue * this.loadValue * ratio * 5.173d);
            String.format("%d", new Object[]{Integer.valueOf(this.outputTorque)});
            double torqueHp = this.torqueValue * 1.3596d;
            double rpm = this.engineRpm;
            Double.isNaN(rpm);
            // Horsepower is torqueValue × 1.3596 × engineRpm / 9549, truncated. For example,
            // torque 100 at 3000 rpm gives 42.71, stored as 42.
            this.horsepower = (int) ((torqueHp * rpm) / 9549.0d);
            this.horsepowerText = String.format("%d", new Object[]{Integer.valueOf(this.horsepower)});
            double raw44 = rawBytes[44];
            Double.isNaN(raw44);
            this.channel1Value = raw44 * 0.025d;
            this.channel1Text = String.format("%.2f", new Object[]{Double.valueOf(this.channel1Value)});
            double raw36 = rawBytes[36];
            Double.isNaN(raw36);
            this.channel2Value = raw36 * 0.025d;
            this.channel2Text = String.format("%.2f", new Object[]{Double.valueOf(this.channel2Value)});
            double raw442 = rawBytes[43];
            Double.isNaN(raw442);
            this.channel3Value = raw442 * 0.025d;
            this.channel3Text = String.format("%.2f", new Object[]{Double.valueOf(this.channel3Value)});
            double signed42 = (double) (raw[42] > 127 ? raw[42] - 256 : raw[42]);
            Double.isNaN(signed42);
            this.channel4Value = signed42 * 0.01d;
            this.channel4Text = String.format("%.2f", new Object[]{Double.valueOf(this.channel4Value)});
            String.format("%.1f", new Object[]{Double.valueOf(this.channel4Value)});
            double raw432 = rawBytes[43];
            Double.isNaN(raw432);
            // Reads byte 43, the same byte as channel3Value, so both show the same figure.
            this.airPressure = raw432 * 0.025d;
            this.airPressureText = String.format("%.2f", new Object[]{Double.valueOf(this.airPressure)});
            double raw50 = rawBytes[50];
            Double.isNaN(raw50);
            double raw51 = rawBytes[51];
            Double.isNaN(raw51);
            // Each cell value combines a high and a low byte as (high × 255 + low) / 1000. For
            // example, bytes 14 and 200 give (3570 + 200) / 1000 = 3.77. The other five cells use
            // the same formula on the byte pairs that follow.
            this.cell1Value = ((raw50 * 255.0d) + raw51) / 1000.0d;
            this.cell1Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell1Value)});
            double raw522 = this.rawBytes[52];
            Double.isNaN(raw522);
            double raw532 = this.rawBytes[53];
            Double.isNaN(raw532);
            this.cell2Value = ((raw522 * 255.0d) + raw532) / 1000.0d;
            this.cell2Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell2Value)});
            double raw542 = this.rawBytes[54];
            Double.isNaN(raw542);
            double raw552 = this.rawBytes[55];
            Double.isNaN(raw552);
            this.cell3Value = ((raw542 * 255.0d) + raw552) / 1000.0d;
            this.cell3Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell3Value)});
            double raw602 = this.rawBytes[60];
            Double.isNaN(raw602);
            double raw612 = this.rawBytes[61];
            Double.isNaN(raw612);
            this.cell4Value = ((raw602 * 255.0d) + raw612) / 1000.0d;
            this.cell4Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell4Value)});
            double raw622 = this.rawBytes[62];
            Double.isNaN(raw622);
            double raw632 = this.rawBytes[63];
            Double.isNaN(raw632);
            this.cell5Value = ((raw622 * 255.0d) + raw632) / 1000.0d;
            this.cell5Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell5Value)});
            double raw642 = this.rawBytes[64];
            Double.isNaN(raw642);
            double raw652 = this.rawBytes[65];
            Double.isNaN(raw652);
            this.cell6Value = ((raw642 * 255.0d) + raw652) / 1000.0d;
            this.cell6Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell6Value)});
            // This is the same signed-byte conversion, kept as an int with no scaling. For
            // example, 250 gives -6.
            this.coolantDelta = raw[22] > 127 ? raw[22] - 256 : raw[22];
            this.offsetText = String.format("%d", new Object[]{Integer.valueOf(this.coolantDelta)});
            // Bit 8 of byte 70 is the alarm, and it shares that byte with the gear bits tested
            // above.
            this.alarm = (this.rawBytes[70] & 8) != 0;
            this.flagAText = "Z";
            this.flagBText = "Z";
            this.flagCText = "Z";
            this.flagDText = "Z";
        }

        // Single frame with 16-bit big-endian values, gear flags in byte 42.
        private void decodeCompact() {
            // This layout needs rawBytes with at least 46 entries, because byte 45 is read. Words
            // are high byte × 256 + low byte; for example, 0x13, 0x88 gives 5000.
            int[] raw = this.rawBytes;
            if ((raw[42] & 1) != 0) {
                this.gear = "P";
            } else if ((raw[42] & 2) != 0) {
                this.gear = "R";
            } else if ((raw[42] & 4) != 0) {
                this.gear = "N";
            } else if ((raw[42] & 8) != 0) {
                this.gear = "D";
            } else {
                this.gear = "…";
            }
            this.throttlePercent = 0.0d;
            this.throttleText = "*";
            // Integer division drops the fraction. For example, 5000 becomes 50, and 5099 also
            // becomes 50.
            this.rpmValue = ((raw[10] * 256) + raw[11]) / 100;
            this.rpmText = String.format("%d", new Object[]{Integer.valueOf(this.rpmValue)});
            // This layout carries no separate values here, so both fields mirror rpmValue.
            this.coolantTempValue = this.rpmValue;
            this.coolantTemp = String.format("%d", new Object[]{Integer.valueOf(this.coolantTempValue)});
            this.auxValue = this.rpmValue;
            this.auxText = String.format("%d", new Object[]{Integer.valueOf(this.auxValue)});
            this.speedValue = 0;
            this.speedText = "*";
            this.airFlow2 = (raw[20] * 256) + raw[21];
            this.airFlowText = String.format("%d", new Object[]{Integer.valueOf(this.airFlow2)});
            this.airFlowRaw = (raw[14] * 256) + raw[15];
            this.airFlow = String.format("%d", new Object[]{Integer.valueOf(this.airFlowRaw)});
            // For example, the word 12000 divided by 4 gives 3000.
            this.engineRpm = ((raw[12] * 256) + raw[13]) / 4;
            this.engineRpmText = String.format("%d", new Object[]{Integer.valueOf(this.engineRpm)});
            this.knockRetard = 0.0d;
            this.boostPressure2 = "*";
            // inputRpm copies engineRpm, so this line must stay after engineRpm is assigned.
            this.inputRpm = this.engineRpm;
            this.inputRpmText = String.format("%d", new Object[]{Integer.valueOf(this.inputRpm)});
            int word26 = (raw[26] * 256) + raw[27];
            // A word above 32768 is taken as negative before the division, which truncates toward
            // zero. For example, 0xFF, 0xC0 = 65472 becomes -64, then -1.
            this.coolantValue = (word26 > 32768 ? word26 - 65536 : word26) / 64;
            this.coolantText = String.format("%d", new Object[]{Integer.valueOf(this.coolantValue)});
            this.coolantRaw = 0;
            this.coolantRawText = "*";
            double word40 = (double) ((raw[40] * 256) + raw[41]);
            Double.isNaN(word40);
            // For example, a word of 8192 gives 1.00, which falls in grade 3 below.
            this.lambdaThreshold = word40 / 8192.0d;
            this.lambdaValueText = String.format("%.2f", new Object[]{Double.valueOf(this.lambdaThreshold)});
            if (this.lambdaThreshold <= 0.44d) {
                this.efficiencyGrade = 6;
            } else if (this.lambdaThreshold <= 0.69d) {
                this.efficiencyGrade = 5;
            } else if (this.lambdaThreshold <= 0.86d) {
                this.efficiencyGrade = 4;
            } else if (this.lambdaThreshold <= 1.11d) {
                this.efficiencyGrade = 3;
            } else if (this.lambdaThreshold <= 1.53d) {
                this.efficiencyGrade = 2;
            } else {
                this.efficiencyGrade = 1;
            }
            this.efficiencyGradeText = String.format("%d", new Object[]{Integer.valueOf(this.efficiencyGrade)});
            if (this.efficiencyGrade < 6) {
                this.efficiencyGradeText += "+";
            }
            double raw44 = this.rawBytes[44];
            Double.isNaN(raw44);
            this.fuelTrimValue = raw44 / 32.0d;
            this.gainText = String.format("%.1f", new Object[]{Double.valueOf(this.fuelTrimValue)});
            this.boostValue = ((raw[30] * 256) + raw[31]) / 4;
            this.boostText = String.format("%d", new Object[]{Integer.valueOf(this.boostValue)});
            this.boostValue = 0;
            this.boostText = "*";
            double word38 = (double) ((raw[38] * 256) + raw[39]);
            Double.isNaN(word38);
            this.lambdaValue = word38 / 8192.0d;
            this.fuelRate = String.format("%.2f", new Object[]{Double.valueOf(this.lambdaValue)});
            this.tempAValue = -30;
            this.tempAText = "*";
            this.brakeState = -30;
            this.tempBText = "*";
            // loadValue is fixed at 1.0 here, so outputTorque reduces to torque × ratio × 5.141.
            // That constant differs from the 5.173 used by the other two layouts.
            this.loadValue = 1.0d;
            this.loadText = "*";
            int word24 = (raw[24] * 256) + raw[25];
            double signed24 = word24 > 32768 ? word24 - 65536 : word24;
            Double.isNaN(signed24);
            this.torqueValue = signed24 / 64.0d;
            this.torqueText = String.format("%.1f", new Object[]{Double.valueOf(this.torqueValue)});
            double ratio = (this.gear.contentEquals("P") || this.gear.contentEquals("N")) ? 0.0d : this.gear.contentEquals("R") ? 1.766d : this.lambdaThreshold;
            this.outputTorque = (int) (this.torqueValue * this.loadValue * ratio * 5.141d);
            String.format("%d", new Object[]{Integer.valueOf(this.outputTorque)});
            double torqueHp = this.torqueValue * 1.3596d;
            double rpm = this.engineRpm;
            Double.isNaN(rpm);
            this.horsepower = (int) ((torqueHp * rpm) / 9549.0d);
            this.horsepowerText = String.format("%d", new Object[]{Integer.valueOf(this.horsepower)});
            double word16 = (double) ((raw[16] * 256) + raw[17]);
            Double.isNaN(word16);
            // Dividing by 5120 means a word of 25600 reads as 5.00.
            this.channel1Value = word16 / 5120.0d;
            this.channel1Text = String.format("%.2f", new Object[]{Double.valueOf(this.channel1Value)});
            double word18 = (double) ((raw[18] * 256) + raw[19]);
            Double.isNaN(word18);
            this.channel2Value = word18 / 5120.0d;
            this.channel2Text = String.format("%.2f", new Object[]{Double.valueOf(this.channel2Value)});
            this.channel3Value = 0.0d;
            this.channel3Text = "*";
            this.channel4Value = 0.0d;
            this.channel4Text = "*";
            this.airPressure = 0.0d;
            this.airPressureText = "*";
            // Here cell1Value is a 1.0/0.0 flag taken from bit 2 of byte 45, and it is not a
            // voltage. Its text stays "*".
            this.cell1Value = (this.rawBytes[45] & 2) != 0 ? 1.0d : 0.0d;
            this.cell1Text = "*";
            this.cell2Value = 0.0d;
            this.cell2Text = "*";
            this.cell3Value = 0.0d;
            this.cell3Text = "*";
            this.cell4Value = 0.0d;
            this.cell4Text = "*";
            this.cell5Value = 0.0d;
            this.cell5Text = "*";
            this.cell6Value = 0.0d;
            this.cell6Text = "*";
            // This depends on engineRpm and airFlow2 both having been assigned earlier in this
            // method.
            this.coolantDelta = this.engineRpm - this.airFlow2;
            this.offsetText = String.format("%d", new Object[]{Integer.valueOf(this.coolantDelta)});
            // The alarm comes from bit 1 of byte 43 in this layout.
            this.alarm = (this.rawBytes[43] & 1) != 0;
            this.bit0 = false;
            this.bit1 = false;
            this.bit2 = false;
            this.bit3 = false;
            this.flagAText = "*";
            this.flagBText = "*";
            this.flagCText = "*";
            this.flagDText = "*";
            // lastIndex is 0 after a compact decode and -1 after an extended decode.
            this.lastIndex = 0;
        }

        // Multi-frame layout: values spread over several response frames.
        private void decodeExtended() {
            // This layout needs dataBytes rows 0 to 5. Row 1 must have at least 13 entries, row 3
            // at least 14 and row 5 at least 3, or an index exception is thrown partway through,
            // leaving earlier fields already updated.
            int[][] data = this.dataBytes;
            // The gear bits sit in the first byte of frame 4. When none of bits 1–8 are set, the
            // gear is "?".
            if ((data[4][0] & 1) != 0) {
                this.gear = "P";
            } else if ((data[4][0] & 2) != 0) {
                this.gear = "R";
            } else if ((data[4][0] & 4) != 0) {
                this.gear = "N";
            } else if ((data[4][0] & 8) != 0) {
                this.gear = "D";
            } else {
                this.gear = "?";
            }
            double raw05 = this.dataBytes[0][5];
            Double.isNaN(raw05);
            this.throttlePercent = (raw05 * 20.0d) / 255.0d;
            this.throttleText = String.format("%.2f", new Object[]{Double.valueOf(this.throttlePercent)});
            this.rpmValue = data[1][12];
            this.rpmText = String.format("%d", new Object[]{Integer.valueOf(this.rpmValue)});
            this.coolantTempValue = 0;
            this.coolantTemp = "*";
            this.auxValue = 0;
            this.auxText = "*";
            this.speedValue = 0;
            this.speedText = "*";
            this.airFlow2 = data[1][0] * 32;
            this.airFlowText = String.format("%d", new Object[]{Integer.valueOf(this.airFlow2)});
            this.airFlowRaw = data[1][1] * 64;
            this.airFlow = String.format("%d", new Object[]{Integer.valueOf(this.airFlowRaw)});
            this.engineRpm = data[1][2] * 32;
            this.engineRpmText = String.format("%d", new Object[]{Integer.valueOf(this.engineRpm)});
            double signed15 = (double) (data[1][5] > 127 ? data[1][5] - 256 : data[1][5]);
            Double.isNaN(signed15);
            this.knockRetard = signed15 / 32.0d;
            this.boostPressure2 = String.format("%.2f", new Object[]{Double.valueOf(this.knockRetard)});
            this.inputRpm = 0;
            this.inputRpmText = "*";
            // The scaled value comes from BleCodec.interpolateScale, while coolantRaw keeps the
            // unscaled byte.
            this.coolantValue = BleCodec.interpolateScale(data[1][11], true);
            this.coolantText = String.format("%d", new Object[]{Integer.valueOf(this.coolantValue)});
            this.coolantRaw = data[1][11];
            this.coolantRawText = String.format("%d", new Object[]{Integer.valueOf(this.coolantRaw)});
            double raw14 = this.dataBytes[1][4];
            Double.isNaN(raw14);
            // For example, byte 90 gives 0.90.
            this.lambdaThreshold = raw14 / 100.0d;
            this.lambdaValueText = String.format("%.2f", new Object[]{Double.valueOf(this.lambdaThreshold)});
            if (this.lambdaThreshold <= 0.44d) {
                this.efficiencyGrade = 6;
            } else if (this.lambdaThreshold <= 0.69d) {
                this.efficiencyGrade = 5;
            } else if (this.lambdaThreshold <= 0.86d) {
                this.efficiencyGrade = 4;
            } else if (this.lambdaThreshold <= 1.11d) {
                this.efficiencyGrade = 3;
            } else if (this.lambdaThreshold <= 1.53d) {
                this.efficiencyGrade = 2;
            } else {
                this.efficiencyGrade = 1;
            }
            this.efficiencyGradeText = String.format("%d", new Object[]{Integer.valueOf(this.efficiencyGrade)});
            if (this.efficiencyGrade < 6) {
                this.efficiencyGradeText += "+";
            }
            double raw16 = this.dataBytes[1][6];
            Double.isNaN(raw16);
            this.fuelTrimValue = raw16 / 32.0d;
            this.gainText = String.format("%.1f", new Object[]{Double.valueOf(this.fuelTrimValue)});
            this.boostValue = 0;
            this.boostText = "*";
            this.lambdaValue = 0.0d;
            this.fuelRate = "*";
            this.tempAValue = 0;
            this.tempAText = "*";
            // Offset of 30: byte 0 gives -30, which equals the placeholder the other layouts use.
            this.brakeState = this.dataBytes[2][0] - 30;
            this.tempBText = String.format("%d", new Object[]{Integer.valueOf(this.brakeState)});
            double raw18 = this.dataBytes[1][8];
            Double.isNaN(raw18);
            this.loadValue = raw18 / 64.0d;
            this.loadText = String.format("%.2f", new Object[]{Double.valueOf(this.loadValue)});
            double signed17 = (double) (data[1][7] > 127 ? data[1][7] - 256 : data[1][7]);
            Double.isNaN(signed17);
            this.torqueValue = signed17 * 6.4d;
            this.torqueText = String.format("%.1f", new Object[]{Double.valueOf(this.torqueValue)});
            double ratio = (this.gear.contentEquals("P") || this.gear.contentEquals("N")) ? 0.0d : this.gear.contentEquals("R") ? 1.766d : this.lambdaThreshold;
            this.outputTorque = (int) (this.torqueValue * this.loadValue * ratio * 5.173d);
            String.format("%d", new Object[]{Integer.valueOf(this.outputTorque)});
            double torqueHp = this.torqueValue * 1.3596d;
            double rpm = this.engineRpm;
            Double.isNaN(rpm);
            this.horsepower = (int) ((torqueHp * rpm) / 9549.0d);
            this.horsepowerText = String.format("%d", new Object[]{Integer.valueOf(this.horsepower)});
            double raw410 = this.dataBytes[1][10];
            Double.isNaN(raw410);
            this.channel1Value = raw410 * 0.025d;
            this.channel1Text = String.format("%.2f", new Object[]{Double.valueOf(this.channel1Value)});
            double raw362 = this.dataBytes[1][9];
            Double.isNaN(raw362);
            this.channel2Value = raw362 * 0.025d;
            this.channel2Text = String.format("%.2f", new Object[]{Double.valueOf(this.channel2Value)});
            this.channel3Value = 0.0d;
            this.channel3Text = "*";
            this.channel4Value = 0.0d;
            this.channel4Text = "*";
            this.airPressure = 0.0d;
            this.airPressureText = "*";
            double raw03 = this.dataBytes[3][0];
            Double.isNaN(raw03);
            double raw13 = this.dataBytes[3][1];
            Double.isNaN(raw13);
            this.cell1Value = ((raw03 * 255.0d) + raw13) / 1000.0d;
            this.cell1Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell1Value)});
            double raw22 = this.dataBytes[3][2];
            Double.isNaN(raw22);
            double raw32 = this.dataBytes[3][3];
            Double.isNaN(raw32);
            this.cell2Value = ((raw22 * 255.0d) + raw32) / 1000.0d;
            this.cell2Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell2Value)});
            double raw42 = this.dataBytes[3][4];
            Double.isNaN(raw42);
            double raw52 = this.dataBytes[3][5];
            Double.isNaN(raw52);
            this.cell3Value = ((raw42 * 255.0d) + raw52) / 1000.0d;
            this.cell3Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell3Value)});
            double raw63 = this.dataBytes[3][6];
            Double.isNaN(raw63);
            double raw72 = this.dataBytes[3][7];
            Double.isNaN(raw72);
            this.cell4Value = ((raw63 * 255.0d) + raw72) / 1000.0d;
            this.cell4Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell4Value)});
            double raw82 = this.dataBytes[3][8];
            Double.isNaN(raw82);
            double raw92 = this.dataBytes[3][9];
            Double.isNaN(raw92);
            this.cell5Value = ((raw82 * 255.0d) + raw92) / 1000.0d;
            this.cell5Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell5Value)});
            double raw102 = this.dataBytes[3][10];
            Double.isNaN(raw102);
            double raw112 = this.dataBytes[3][11];
            Double.isNaN(raw112);
            this.cell6Value = ((raw102 * 255.0d) + raw112) / 1000.0d;
            this.cell6Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell6Value)});
            this.coolantDelta = data[1][3] > 127 ? data[1][3] - 256 : data[1][3];
            this.offsetText = String.format("%d", new Object[]{Integer.valueOf(this.coolantDelta)});
            // The alarm is bit 4 of row 5, entry 2.
            this.alarm = (this.dataBytes[5][2] & 4) != 0;
            // The low four bits of row 3, entry 13 become the four flags, with text "1" or "0" for
            // each.
            this.bit0 = (this.dataBytes[3][13] & 1) != 0;
            boolean secondBit = (this.dataBytes[3][13] & 2) != 0;
            this.bit1 = secondBit;
            this.bit2 = (this.dataBytes[3][13] & 4) != 0;
            this.bit3 = (this.dataBytes[3][13] & 8) != 0;
            this.flagAText = this.bit0 ? "1" : "0";
            this.flagBText = secondBit ? "1" : "0";
            this.flagCText = this.bit2 ? "1" : "0";
            this.flagDText = this.bit3 ? "1" : "0";
            this.lastIndex = -1;
        }
    }

    public ConfigModel configModel = null;
    public BleCodec.UnitFormatter unitConverter;
    public ArrayDeque<String> commandQueue;
    public SessionModel sessionModel = null;

}
