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
 * Implements the shared-preference change listener, so preference edits can be delivered to this
 * fragment. Decoding lives in the nested Sample class.
 */
public class Cvtz50Fragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static Handler uiHandler;
    public Units.UnitPreferences unitConverter;
    FragmentCallbacks listener;
    public ArrayDeque<String> commandQueue;

    /**
     * Holds one decoded reading as both numbers and preformatted text. Each decoder rewrites
     * almost every field. A field the frame type does not carry gets a fixed placeholder number
     * and the text "*". bit0 to bit3 are written only by decodeFrameC, and lastIndex only by
     * decodeFrameA, so the other decoders leave those fields as they were.
     */
    public final class Sample implements Serializable {
        public int boostValue;
        public String boostText;
        public String boostPressure2;
        public double knockRetard;
        public String fuelRate;
        public double lambdaValue;
        public int inputRpm;
        public String inputRpmText;
        public String airFlowText;
        public int airFlow2;
        public String airFlow;
        public int airFlowRaw;
        public String lambdaValueText;
        public double lambdaThreshold;
        public String gainText;
        public double fuelTrimValue;
        public int efficiencyGrade;
        public String efficiencyGradeText;
        public int tempA;
        public String tempAText;
        public int brakeState;
        public String tempBText;
        public double loadValue;
        public String loadText;
        public double torqueValue;
        public String torqueText;
        public int wheelForce;
        public int horsepower;
        public String horsepowerText;
        public double boostPressure;
        public String channel1Text;
        public double channel2Value;
        public String channel2Text;
        public double channel3Value;
        public String channel3Text;
        public double channel4Value;
        public String channel4Text;
        public String airPressureText;
        public double airPressure;
        public double cell1Value;
        public String cell1Text;
        public double cell2Value;
        public String cell2Text;
        public double cell3Value;
        public String cell3Text;
        public double cell4Value;
        public String cell4Text;
        public double cell5Value;
        public String cell5Text;
        public double cell6Value;
        public String cell6Text;
        public int coolantDelta;
        public String offsetText;
        public boolean alarm;
        public boolean bit0;
        public boolean bit1;
        public boolean bit2;
        public boolean bit3;
        public String flagAText;
        public String flagBText;
        public String flagCText;
        public String flagDText;
        /**
         * Entries are expected to be unsigned byte values 0..255, and the sign handling below
         * assumes that range.
         */
        int[] rawBytes;
        public String statusText;
        /**
         * Indexed by block, then by byte. decodeFrameA reads blocks 0, 1 and 2, which need at
         * least 40, 65 and 33 entries.
         */
        int[][] dataBytes;
        public String modeText;
        public int frameCount;
        public double throttlePercent;
        public String throttleText;
        public int coolantValue;
        public String coolantText;
        public int coolantConverted;
        public String coolantConvertedText;
        public String rpmText;
        public int rpmValue;
        public String coolantTemp;
        public int coolantTempValue;
        public String auxSpeedText;
        public int auxSpeed;
        public int engineRpm;
        public String engineRpmText;
        public int shaftRpm;
        public String shaftRpmText;
        public String gear;
        public int lastIndex;

        // Decodes a response split into blocks held in dataBytes.
        private void decodeFrameA() {
            // Order matters here. 16 and 240 to 244 are all above 6, so they must be matched
            // before the range test. That test maps 1..6 to "M1".."M6" and every other value to
            // "?".
            if (240 == this.dataBytes[0][39]) {
                this.gear = "P";
            } else if (16 == this.dataBytes[0][39]) {
                this.gear = "R";
            } else if (241 == this.dataBytes[0][39]) {
                this.gear = "N";
            } else if (242 == this.dataBytes[0][39]) {
                this.gear = "D";
            } else if (243 == this.dataBytes[0][39]) {
                this.gear = "S";
            } else if (244 == this.dataBytes[0][39]) {
                this.gear = "L";
            } else if (this.dataBytes[0][39] > 6 || this.dataBytes[0][39] <= 0) {
                this.gear = "?";
            } else {
                this.gear = String.format("M%d", new Object[]{Integer.valueOf(this.dataBytes[0][39])});
            }
            // One byte in tenths, so 255 gives 25.50.
            this.throttlePercent = ((double) this.dataBytes[2][32]) / 10.0d;
            // String.format without a Locale uses the default locale, so the decimal separator
            // follows device settings, e.g. "1,50".
            this.throttleText = String.format("%.2f", new Object[]{Double.valueOf(this.throttlePercent)});
            this.rpmValue = this.dataBytes[0][8];
            this.rpmText = String.format("%d", new Object[]{Integer.valueOf(this.rpmValue)});
            // Big-endian 16-bit value in hundredths, truncated by integer division. Bytes 1 and 44
            // give 300, then 3.
            this.coolantTempValue = ((this.dataBytes[2][20] * 256) + this.dataBytes[2][21]) / 100;
            this.coolantTemp = String.format("%d", new Object[]{Integer.valueOf(this.coolantTempValue)});
            this.auxSpeed = this.rpmValue;
            this.auxSpeedText = String.format("%d", new Object[]{Integer.valueOf(this.auxSpeed)});
            this.inputRpm = 0;
            this.inputRpmText = "*";
            // The fields below follow one pattern: high byte times 256 plus low byte, then integer
            // division by 4. Bytes 12 and 0 give 3072 / 4 = 768.
            this.airFlow2 = ((this.dataBytes[0][10] * 256) + this.dataBytes[0][11]) / 4;
            this.airFlowText = String.format("%d", new Object[]{Integer.valueOf(this.airFlow2)});
            this.airFlowRaw = ((this.dataBytes[0][12] * 256) + this.dataBytes[0][13]) / 4;
            this.airFlow = String.format("%d", new Object[]{Integer.valueOf(this.airFlowRaw)});
            this.engineRpm = ((this.dataBytes[0][6] * 256) + this.dataBytes[0][7]) / 4;
            this.engineRpmText = String.format("%d", new Object[]{Integer.valueOf(this.engineRpm)});
            this.knockRetard = 0.0d;
            this.boostPressure2 = "*";
            this.shaftRpm = ((this.dataBytes[0][6] * 256) + this.dataBytes[0][7]) / 4;
            this.shaftRpmText = String.format("%d", new Object[]{Integer.valueOf(this.shaftRpm)});
            // Offset of 40, so bytes 0..255 map to -40..215.
            this.coolantValue = this.dataBytes[0][35] - 40;
            this.coolantText = String.format("%d", new Object[]{Integer.valueOf(this.coolantValue)});
            this.coolantConverted = Units.interpolateScale(this.coolantValue, false);
            this.coolantConvertedText = String.format("%d", new Object[]{Integer.valueOf(this.coolantConverted)});
            // Bytes 3 and 232 give 1000 / 1000 = 1.00. This value picks the grade below, and it is
            // also the wheelForce multiplier for gears other than P, N and R.
            this.lambdaThreshold = ((double) ((this.dataBytes[0][36] * 256) + this.dataBytes[0][37])) / 1000.0d;
            this.lambdaValueText = String.format("%.2f", new Object[]{Double.valueOf(this.lambdaThreshold)});
            // Lower values give higher grades: 0.44 or less is 6, and above 1.53 is 1. Each bound
            // is inclusive, so exactly 0.69 grades 5.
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
            // Every grade except the top one gets a "+" suffix, so 1.00 gives "3+".
            if (this.efficiencyGrade < 6) {
                this.efficiencyGradeText += "+";
            }
            // One byte in 32nds, so 48 gives 1.5.
            this.fuelTrimValue = ((double) this.dataBytes[0][9]) / 32.0d;
            this.gainText = String.format("%.1f", new Object[]{Double.valueOf(this.fuelTrimValue)});
            this.boostValue = 0;
            this.boostText = "*";
            this.lambdaValue = ((double) ((this.dataBytes[1][45] * 256) + this.dataBytes[1][46])) / 1000.0d;
            this.fuelRate = String.format("%.2f", new Object[]{Double.valueOf(this.lambdaValue)});
            // Placeholders for values this frame does not carry. loadValue of 1.0 keeps the
            // wheelForce product equal to torque times ratio times 5.173.
            this.tempA = -30;
            this.tempAText = "*";
            this.brakeState = -30;
            this.tempBText = "*";
            this.loadValue = 1.0d;
            this.loadText = "*";
            // Signed 16-bit value
            this.torqueValue = (double) ((this.dataBytes[1][49] * 256) + this.dataBytes[1][50]);
            // Example: 65535 becomes -1, and 32768 becomes -32768.
            if (this.torqueValue > 32767.0d) {
                this.torqueValue -= 65536.0d;
            }
            this.torqueText = String.format("%.1f", new Object[]{Double.valueOf(this.torqueValue)});
            // P and N leave the ratio at 0, so wheelForce is 0. R uses the fixed 1.766. Any other
            // gear, including "?" and "M1".."M6", uses lambdaThreshold.
            double ratio = 0.0d;
            if (!(this.gear.contentEquals("P") || this.gear.contentEquals("N"))) {
                if (this.gear.contentEquals("R")) {
                    ratio = 1.766d;
                } else {
                    ratio = this.lambdaThreshold;
                }
            }
            this.wheelForce = (int) ((this.torqueValue * this.loadValue) * ratio * 5.173d);
            // The cast truncates toward zero. Torque 200 at 3000 rpm gives 200 × 1.3596 × 3000 /
            // 9549 ≈ 85.4, stored as 85. Negative torque gives negative power.
            this.horsepower = (int) (((this.torqueValue * 1.3596d) * ((double) this.engineRpm)) / 9549.0d);
            this.horsepowerText = String.format("%d", new Object[]{Integer.valueOf(this.horsepower)});
            this.boostPressure = 0.0d;
            this.channel1Text = "*";
            this.channel2Value = ((double) ((this.dataBytes[1][63] * 256) + this.dataBytes[1][64])) / 1000.0d;
            this.channel2Text = String.format("%.2f", new Object[]{Double.valueOf(this.channel2Value)});
            this.channel3Value = ((double) ((this.dataBytes[1][61] * 256) + this.dataBytes[1][62])) / 1000.0d;
            this.channel3Text = String.format("%.2f", new Object[]{Double.valueOf(this.channel3Value)});
            this.channel4Value = ((double) ((this.dataBytes[1][59] * 256) + this.dataBytes[1][60])) / 1000.0d;
            this.channel4Text = String.format("%.2f", new Object[]{Double.valueOf(this.channel4Value)});
            this.airPressure = 0.0d;
            this.airPressureText = "*";
            // Cells in this frame are in ten-thousandths, so 36000 gives 3.60. decodeFrameB and
            // decodeFrameC use thousandths instead.
            this.cell1Value = ((double) ((this.dataBytes[1][42] * 256) + this.dataBytes[1][43])) / 10000.0d;
            this.cell1Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell1Value)});
            this.cell2Value = ((double) ((this.dataBytes[1][38] * 256) + this.dataBytes[1][39])) / 10000.0d;
            this.cell2Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell2Value)});
            this.cell3Value = ((double) ((this.dataBytes[1][40] * 256) + this.dataBytes[1][41])) / 10000.0d;
            this.cell3Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell3Value)});
            this.cell4Value = ((double) ((this.dataBytes[1][57] * 256) + this.dataBytes[1][58])) / 10000.0d;
            this.cell4Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell4Value)});
            this.cell5Value = ((double) ((this.dataBytes[1][53] * 256) + this.dataBytes[1][54])) / 10000.0d;
            this.cell5Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell5Value)});
            this.cell6Value = ((double) ((this.dataBytes[1][55] * 256) + this.dataBytes[1][56])) / 10000.0d;
            this.cell6Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell6Value)});
            // Quarter units come first, then the 512 offset. 2048 gives 512 - 512 = 0, and 0 gives
            // -512.
            this.coolantDelta = ((this.dataBytes[0][15] * 256) + this.dataBytes[0][16]) / 4;
            this.coolantDelta = this.coolantDelta - 512;
            this.offsetText = String.format("%d", new Object[]{Integer.valueOf(this.coolantDelta)});
            // Only bit 0 of that byte counts.
            this.alarm = (this.dataBytes[1][6] & 1) != 0;
            this.flagAText = "Z";
            this.flagBText = "Z";
            this.flagCText = "Z";
            this.flagDText = "Z";
            // Only this decoder writes lastIndex.
            this.lastIndex = -1;
        }

        // Decodes a single response held in rawBytes.
        private void decodeFrameB() {
            // Flags are tested in the order P, R, N, D, L, so when several bits are set the first
            // one wins. No bit set gives "_". rawBytes needs at least 124 entries because of index
            // 123 below.
            if ((this.rawBytes[114] & 1) != 0) {
                this.gear = "P";
            } else if ((this.rawBytes[114] & 2) != 0) {
                this.gear = "R";
            } else if ((this.rawBytes[114] & 4) != 0) {
                this.gear = "N";
            } else if ((this.rawBytes[114] & 8) != 0) {
                this.gear = "D";
            } else if ((this.rawBytes[114] & 16) != 0) {
                this.gear = "L";
            } else {
                this.gear = "_";
            }
            this.throttlePercent = ((double) ((this.rawBytes[9] * 256) + this.rawBytes[10])) / 1000.0d;
            this.throttleText = String.format("%.2f", new Object[]{Double.valueOf(this.throttlePercent)});
            this.rpmValue = this.rawBytes[8];
            this.rpmText = String.format("%d", new Object[]{Integer.valueOf(this.rpmValue)});
            this.coolantTempValue = this.rpmValue;
            this.coolantTemp = String.format("%d", new Object[]{Integer.valueOf(this.coolantTempValue)});
            this.auxSpeed = this.rpmValue;
            this.auxSpeedText = String.format("%d", new Object[]{Integer.valueOf(this.auxSpeed)});
            this.inputRpm = ((this.rawBytes[4] * 256) + this.rawBytes[5]) / 4;
            this.inputRpmText = String.format("%d", new Object[]{Integer.valueOf(this.inputRpm)});
            this.airFlow2 = ((this.rawBytes[4] * 256) + this.rawBytes[5]) / 4;
            this.airFlowText = String.format("%d", new Object[]{Integer.valueOf(this.airFlow2)});
            this.airFlowRaw = ((this.rawBytes[6] * 256) + this.rawBytes[7]) / 4;
            this.airFlow = String.format("%d", new Object[]{Integer.valueOf(this.airFlowRaw)});
            this.engineRpm = ((this.rawBytes[58] * 256) + this.rawBytes[59]) / 4;
            this.engineRpmText = String.format("%d", new Object[]{Integer.valueOf(this.engineRpm)});
            this.knockRetard = 0.0d;
            this.boostPressure2 = "*";
            this.shaftRpm = this.engineRpm;
            this.shaftRpmText = String.format("%d", new Object[]{Integer.valueOf(this.shaftRpm)});
            this.coolantValue = this.rawBytes[11] - 40;
            this.coolantText = String.format("%d", new Object[]{Integer.valueOf(this.coolantValue)});
            this.coolantConverted = Units.interpolateScale(this.coolantValue, false);
            this.coolantConvertedText = String.format("%d", new Object[]{Integer.valueOf(this.coolantConverted)});
            this.lambdaThreshold = ((double) ((this.rawBytes[74] * 256) + this.rawBytes[75])) / 1000.0d;
            this.lambdaValueText = String.format("%.2f", new Object[]{Double.valueOf(this.lambdaThreshold)});
            // The marker is appended after formatting, so lambdaValueText is no longer a plain
            // number when byte 76 is above 1.
            if (this.rawBytes[76] > 1) {
                this.lambdaValueText += "▲";
            }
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
            this.fuelTrimValue = (double) this.rawBytes[60];
            this.fuelTrimValue /= 32.0d;
            this.gainText = String.format("%.1f", new Object[]{Double.valueOf(this.fuelTrimValue)});
            this.boostValue = ((this.rawBytes[2] * 256) + this.rawBytes[3]) / 4;
            this.boostText = String.format("%d", new Object[]{Integer.valueOf(this.boostValue)});
            this.lambdaValue = 1.0d;
            this.fuelRate = "*";
            this.tempA = -30;
            this.tempAText = "*";
            this.brakeState = -30;
            this.tempBText = "*";
            this.loadValue = (double) ((this.rawBytes[100] * 256) + this.rawBytes[101]);
            this.loadValue /= 1000.0d;
            this.loadText = String.format("%.2f", new Object[]{Double.valueOf(this.loadValue)});
            // This frame carries no torque, so wheelForce and horsepower always come out 0 and
            // horsepowerText stays "*".
            this.torqueValue = 0.0d;
            this.torqueText = "*";
            double ratio = 0.0d;
            if (!(this.gear.contentEquals("P") || this.gear.contentEquals("N"))) {
                if (this.gear.contentEquals("R")) {
                    ratio = 1.766d;
                } else {
                    ratio = this.lambdaThreshold;
                }
            }
            this.wheelForce = (int) ((this.torqueValue * this.loadValue) * ratio * 5.173d);
            double torqueRpm = (this.torqueValue * 1.3596d) * ((double) this.engineRpm);
            this.horsepower = (int) (torqueRpm / 9549.0d);
            this.horsepowerText = "*";
            this.boostPressure = 0.0d;
            this.channel1Text = "*";
            // One byte in steps of 0.025, so 200 gives 5.00.
            this.channel2Value = (double) this.rawBytes[12];
            this.channel2Value *= 0.025d;
            this.channel2Text = String.format("%.2f", new Object[]{Double.valueOf(this.channel2Value)});
            // channel3Value and airPressure read the same byte, 91, and always hold equal values
            // here.
            this.channel3Value = (double) this.rawBytes[91];
            this.channel3Value *= 0.025d;
            this.channel3Text = String.format("%.2f", new Object[]{Double.valueOf(this.channel3Value)});
            // This is offset-binary rather than two's complement, with 32768 as zero. 37768 gives
            // 0.50, and 0 gives -3.28 after formatting.
            this.channel4Value = (double) (((this.rawBytes[106] * 256) + this.rawBytes[107]) - 32768);
            this.channel4Value /= 10000.0d;
            this.channel4Text = String.format("%.2f", new Object[]{Double.valueOf(this.channel4Value)});
            this.airPressure = (double) this.rawBytes[91];
            this.airPressure *= 0.025d;
            this.airPressureText = String.format("%.2f", new Object[]{Double.valueOf(this.airPressure)});
            this.cell1Value = (double) ((this.rawBytes[38] * 256) + this.rawBytes[39]);
            this.cell1Value /= 1000.0d;
            this.cell1Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell1Value)});
            this.cell2Value = (double) ((this.rawBytes[27] * 256) + this.rawBytes[28]);
            this.cell2Value /= 1000.0d;
            this.cell2Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell2Value)});
            this.cell3Value = (double) ((this.rawBytes[29] * 256) + this.rawBytes[30]);
            this.cell3Value /= 1000.0d;
            this.cell3Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell3Value)});
            this.cell4Value = (double) ((this.rawBytes[52] * 256) + this.rawBytes[53]);
            this.cell4Value /= 1000.0d;
            this.cell4Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell4Value)});
            this.cell5Value = (double) ((this.rawBytes[42] * 256) + this.rawBytes[43]);
            this.cell5Value /= 1000.0d;
            this.cell5Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell5Value)});
            this.cell6Value = (double) ((this.rawBytes[44] * 256) + this.rawBytes[45]);
            this.cell6Value /= 1000.0d;
            this.cell6Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell6Value)});
            // Offset-binary again, with 128 as zero. 0 gives -128, and 255 gives 127.
            this.coolantDelta = this.rawBytes[99] - 128;
            this.offsetText = String.format("%d", new Object[]{Integer.valueOf(this.coolantDelta)});
            this.alarm = (this.rawBytes[123] & 1) != 0;
            this.flagAText = "Z";
            this.flagBText = "Z";
            this.flagCText = "Z";
            this.flagDText = "Z";
        }

        // Decodes a single response held in rawBytes, including the four status bits.
        private void decodeFrameC() {
            // Bits are tested in the order 128, 64, 8, 32, 16, so N wins over D and L when both
            // are set. No bit set gives "_". rawBytes needs at least 101 entries because of index
            // 100.
            if ((this.rawBytes[97] & 128) != 0) {
                this.gear = "P";
            } else if ((this.rawBytes[97] & 64) != 0) {
                this.gear = "R";
            } else if ((this.rawBytes[97] & 8) != 0) {
                this.gear = "N";
            } else if ((this.rawBytes[97] & 32) != 0) {
                this.gear = "D";
            } else if ((this.rawBytes[97] & 16) != 0) {
                this.gear = "L";
            } else {
                this.gear = "_";
            }
            this.throttlePercent = ((double) ((this.rawBytes[23] * 256) + this.rawBytes[24])) / 1000.0d;
            this.throttleText = String.format("%.2f", new Object[]{Double.valueOf(this.throttlePercent)});
            this.rpmValue = this.rawBytes[2];
            this.rpmText = String.format("%d", new Object[]{Integer.valueOf(this.rpmValue)});
            this.coolantTempValue = this.rawBytes[3];
            this.coolantTemp = String.format("%d", new Object[]{Integer.valueOf(this.coolantTempValue)});
            this.auxSpeed = this.rawBytes[4];
            this.auxSpeedText = String.format("%d", new Object[]{Integer.valueOf(this.auxSpeed)});
            // inputRpm and airFlow2 come from the same two bytes and always match.
            this.inputRpm = ((this.rawBytes[10] * 256) + this.rawBytes[11]) / 4;
            this.inputRpmText = String.format("%d", new Object[]{Integer.valueOf(this.inputRpm)});
            this.airFlow2 = ((this.rawBytes[10] * 256) + this.rawBytes[11]) / 4;
            this.airFlowText = String.format("%d", new Object[]{Integer.valueOf(this.airFlow2)});
            this.airFlowRaw = ((this.rawBytes[12] * 256) + this.rawBytes[13]) / 4;
            this.airFlow = String.format("%d", new Object[]{Integer.valueOf(this.airFlowRaw)});
            this.engineRpm = ((this.rawBytes[6] * 256) + this.rawBytes[7]) / 4;
            this.engineRpmText = String.format("%d", new Object[]{Integer.valueOf(this.engineRpm)});
            // Signed 16-bit value
            this.knockRetard = (double) ((this.rawBytes[38] * 256) + this.rawBytes[39]);
            if (this.knockRetard > 32767.0d) {
                this.knockRetard -= 65536.0d;
            }
            // After the sign correction the value is in 32nds. 65504 becomes -32, then -1.00.
            // boostPressure2 carries this text.
            this.knockRetard /= 32.0d;
            this.boostPressure2 = String.format("%.2f", new Object[]{Double.valueOf(this.knockRetard)});
            this.shaftRpm = this.engineRpm;
            this.shaftRpmText = String.format("%d", new Object[]{Integer.valueOf(this.shaftRpm)});
            // The offset here is 50, not the 40 used by the other decoders, so byte 90 gives 40.
            this.coolantValue = this.rawBytes[21] - 50;
            this.coolantText = String.format("%d", new Object[]{Integer.valueOf(this.coolantValue)});
            this.coolantConverted = Units.interpolateScale(this.coolantValue, false);
            this.coolantConvertedText = String.format("%d", new Object[]{Integer.valueOf(this.coolantConverted)});
            // Scaled by 25600, so 25600 gives 1.00 and grade 3.
            this.lambdaThreshold = ((double) ((this.rawBytes[31] * 256) + this.rawBytes[32])) / 25600.0d;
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
            this.fuelTrimValue = (double) this.rawBytes[26];
            this.fuelTrimValue /= 32.0d;
            this.gainText = String.format("%.1f", new Object[]{Double.valueOf(this.fuelTrimValue)});
            this.boostValue = ((this.rawBytes[8] * 256) + this.rawBytes[9]) / 4;
            this.boostText = String.format("%d", new Object[]{Integer.valueOf(this.boostValue)});
            this.lambdaValue = (double) ((this.rawBytes[29] * 256) + this.rawBytes[30]);
            this.lambdaValue /= 25600.0d;
            this.fuelRate = String.format("%.2f", new Object[]{Double.valueOf(this.lambdaValue)});
            // Read from the frame with an offset of 30, so byte 30 gives 0. In the other decoders
            // -30 is a fixed placeholder.
            this.tempA = this.rawBytes[33] - 30;
            this.tempAText = String.format("%d", new Object[]{Integer.valueOf(this.tempA)});
            this.brakeState = this.rawBytes[34] - 30;
            this.tempBText = String.format("%d", new Object[]{Integer.valueOf(this.brakeState)});
            this.loadValue = 1.0d;
            this.loadText = "*";
            // Signed 16-bit value
            this.torqueValue = (double) ((this.rawBytes[46] * 256) + this.rawBytes[47]);
            if (this.torqueValue > 32767.0d) {
                this.torqueValue -= 65536.0d;
            }
            // Example: 1000 × 0.064 = 64.0, while 65535 becomes -1 and then -0.064.
            this.torqueValue *= 0.064d;
            this.torqueText = String.format("%.1f", new Object[]{Double.valueOf(this.torqueValue)});
            double ratio = 0.0d;
            if (!(this.gear.contentEquals("P") || this.gear.contentEquals("N"))) {
                if (this.gear.contentEquals("R")) {
                    ratio = 1.766d;
                } else {
                    ratio = this.lambdaThreshold;
                }
            }
            this.wheelForce = (int) ((this.torqueValue * this.loadValue) * ratio * 5.173d);
            this.horsepower = (int) (((this.torqueValue * 1.3596d) * ((double) this.engineRpm)) / 9549.0d);
            this.horsepowerText = String.format("%d", new Object[]{Integer.valueOf(this.horsepower)});
            this.boostPressure = (double) this.rawBytes[17];
            this.boostPressure *= 0.025d;
            this.channel1Text = String.format("%.2f", new Object[]{Double.valueOf(this.boostPressure)});
            this.channel2Value = (double) ((this.rawBytes[19] * 256) + this.rawBytes[20]);
            // 2560 gives 1.00.
            this.channel2Value /= 2560.0d;
            this.channel2Text = String.format("%.2f", new Object[]{Double.valueOf(this.channel2Value)});
            this.channel3Value = (double) this.rawBytes[18];
            this.channel3Value *= 0.025d;
            this.channel3Text = String.format("%.2f", new Object[]{Double.valueOf(this.channel3Value)});
            // Signed 16-bit value
            this.channel4Value = (double) ((this.rawBytes[35] * 256) + this.rawBytes[36]);
            if (this.channel4Value > 32767.0d) {
                this.channel4Value -= 65536.0d;
            }
            // 5000 gives 0.50, and 60536 becomes -5000 and gives -0.50.
            this.channel4Value *= 1.0E-4d;
            this.channel4Text = String.format("%.2f", new Object[]{Double.valueOf(this.channel4Value)});
            this.airPressure = (double) this.rawBytes[37];
            this.airPressure *= 0.025d;
            this.airPressureText = String.format("%.2f", new Object[]{Double.valueOf(this.airPressure)});
            this.cell1Value = (double) ((this.rawBytes[52] * 256) + this.rawBytes[53]);
            this.cell1Value /= 1000.0d;
            this.cell1Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell1Value)});
            this.cell2Value = (double) ((this.rawBytes[56] * 256) + this.rawBytes[57]);
            this.cell2Value /= 1000.0d;
            this.cell2Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell2Value)});
            this.cell3Value = (double) ((this.rawBytes[64] * 256) + this.rawBytes[65]);
            this.cell3Value /= 1000.0d;
            this.cell3Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell3Value)});
            this.cell4Value = (double) ((this.rawBytes[54] * 256) + this.rawBytes[55]);
            this.cell4Value /= 1000.0d;
            this.cell4Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell4Value)});
            this.cell5Value = (double) ((this.rawBytes[58] * 256) + this.rawBytes[59]);
            this.cell5Value /= 1000.0d;
            this.cell5Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell5Value)});
            this.cell6Value = (double) ((this.rawBytes[66] * 256) + this.rawBytes[67]);
            this.cell6Value /= 1000.0d;
            this.cell6Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell6Value)});
            // Signed 8-bit value
            int offset = this.rawBytes[16] > 127 ? this.rawBytes[16] - 256 : this.rawBytes[16];
            this.coolantDelta = offset;
            this.offsetText = String.format("%d", new Object[]{Integer.valueOf(offset)});
            // The alarm is bit 3 (value 8) here, not bit 0 as in the other decoders.
            this.alarm = (this.rawBytes[98] & 8) == 8;
            // Bits 0 to 3 of byte 100 map in order to flagAText through flagDText as "1" or "0".
            this.bit0 = (this.rawBytes[100] & 1) != 0;
            this.bit1 = (this.rawBytes[100] & 2) != 0;
            this.bit2 = (this.rawBytes[100] & 4) != 0;
            this.bit3 = (this.rawBytes[100] & 8) != 0;
            this.flagAText = this.bit0 ? "1" : "0";
            this.flagBText = this.bit1 ? "1" : "0";
            this.flagCText = this.bit2 ? "1" : "0";
            this.flagDText = this.bit3 ? "1" : "0";
        }
    }

    public int readSubsystems = 7;
    Set<Integer> selectedIds = null;
    private AlertDialog alertDialog = null;
    private int timeoutMs = 10000;
    private int pollDelay = 10;
    private int commandId = 10;
    private int retryCount;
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
    private final Handler handler = new IncomingHandler(this);
}
