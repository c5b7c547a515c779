package com.zaltavan.zaltavan;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Registered as a SharedPreferences change listener. commandEngineIndex, commandBattIndex,
 * commandAuxIndex, altHeaders, retryCount and debugAllowed steer how responses are checked below.
 */
public class Cvtz50Fragment extends Fragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    FragmentCallbacks listener;

    private Button firstButton;
    private Button secondButton;
    private Button thirdButton;
    private Button fourthButton;
    private Button fifthButton;
    private Button sixthButton;
    private Button seventhButton;
    private Button eighthButton;
    private Button ninthButton;
    private Button tenthButton;
    private TextView textView;

    SharedPreferences preferences;

    /**
     * A nonzero retryCount turns off the divide-by-16 applied in the Sample constructor.
     */
    private int retryCount;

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

    private boolean debugAllowed = false;
    private boolean altHeaders = false;

    private int defaultCount = 3;
    public int defaultLevel = 7;
    private boolean stateFlag = false;
    private int stateIndex = 0;

    /**
     * These select which prefix tables getResponsePrefix consults; all three start at 10.
     */
    private int commandEngineIndex = 10;
    private int commandBattIndex = 10;
    private int commandAuxIndex = 10;

    // Expected positive response prefix for a command slot
    String getResponsePrefix(int commandIndex) {
        // Checks run in a fixed order: engine table, then battery table, then auxiliary table,
        // then the derived prefix. The first match wins, so an index listed in an earlier table
        // never reaches a later one.
        int engineIndex = this.commandEngineIndex;
        if (10 == engineIndex) {
            if (280 == commandIndex) {
                return "E3";
            }
            if (300 == commandIndex) {
                return "54";
            }
            if (350 == commandIndex) {
                return "7B01";
            }
            if (360 == commandIndex) {
                return "7B01";
            }
            if (370 == commandIndex) {
                return "7B01";
            }
            if (380 == commandIndex) {
                return "7B02";
            }
            if (390 == commandIndex) {
                return "7B02";
            }
            if (400 == commandIndex) {
                return "7B02";
            }
        } else if (20 == engineIndex) {
            if (350 == commandIndex) {
                return "7B01";
            }
            if (360 == commandIndex) {
                return "7B01";
            }
            if (370 == commandIndex) {
                return "7B01";
            }
            if (380 == commandIndex) {
                return "7B02";
            }
            if (390 == commandIndex) {
                return "7B02";
            }
            if (400 == commandIndex) {
                return "7B02";
            }
            if (291 == commandIndex) {
                return "57";
            }
        }
        int battIndex = this.commandBattIndex;
        // Battery indexes 10 and 15 share one set of prefixes, 11 and 40 share another, and the
        // eight listed values share a third. Any other battery index falls through to the
        // auxiliary check.
        if (10 != battIndex && 15 != battIndex) {
            if (11 != battIndex && 40 != battIndex) {
                if (20 == battIndex || 25 == battIndex || 30 == battIndex || 90 == battIndex || 50 == battIndex
                        || 60 == battIndex || 70 == battIndex || 80 == battIndex) {
                    if (1060 == commandIndex) {
                        return "58";
                    }
                    if (1070 == commandIndex) {
                        return "54";
                    }
                    if (1090 == commandIndex) {
                        return "7103";
                    }
                }
            } else {
                if (1060 == commandIndex) {
                    return "5902";
                }
                if (1070 == commandIndex) {
                    return "54";
                }
                if (1090 == commandIndex) {
                    return "7B02";
                }
            }
        } else {
            if (1060 == commandIndex) {
                return "57";
            }
            if (1070 == commandIndex) {
                return "54";
            }
            if (1090 == commandIndex) {
                return "7B02";
            }
        }
        int auxIndex = this.commandAuxIndex;
        if (10 == auxIndex && 2110 == commandIndex) {
            return "621110";
        }
        if (20 == auxIndex && 2110 == commandIndex) {
            // With altHeaders set, auxiliary table 20 expects "6110" instead of "6101".
            return !altHeaders ? "6101" : "6110";
        }
        String command = getPidCommand(commandIndex, true);
        if (10 == this.commandEngineIndex) {
            // Engine table 10 drops a trailing "0401" first, so "21010401" yields "6101" rather
            // than "61010401".
            command = command.replaceFirst("0401$", "");
        }
        // A command shorter than two characters has no usable prefix, and the empty string is
        // returned.
        if (command.length() < 2) {
            return "";
        }
        // Positive response: service id plus 0x40
        int service = Integer.parseInt(command.substring(0, 1)) + 4;
        String rest = command.substring(1);
        // For example, a command of "2110" gives service 2 + 4 = 6 and the prefix "6110". The
        // first character must be a decimal digit, because it is parsed in base 10.
        return String.format(Locale.US, "%X%s", Integer.valueOf(service), rest);
    }

    /**
     * Does nothing when the fragment has no activity or the activity has no action bar. Any
     * exception is swallowed.
     */
    public void setSubtitle(String subtitle) {
        try {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            ActionBar actionBar = activity.getActionBar();
            if (actionBar == null) {
                return;
            }
            actionBar.setSubtitle(subtitle);
        } catch (Exception e) {}
    }

    /**
     * The three steps share one try block, so an exception in any of them, such as a null
     * listener, silently skips the steps after it, including the file log.
     */
    public void setStatus(String status) {
        try {
            setSubtitle(status);
            listener.updateNotification(getText(com.zaltavan.cvtz50demo.R.string.service_notification_title).toString(), status);
            logToFile(status);
        } catch (Exception e) {}
    }

    public native String JniApi(int command, int value, String text);

    public native void JniApiEx(String text);

    public native String JniApiJason(String text);

    /**
     * Inner class: each Sample reads the enclosing fragment's commandBattIndex, retryCount and
     * debugAllowed while it is being constructed.
     */
    public final class Sample implements Serializable {
        public String textA;
        public int countA1;
        public double valueA2;
        public String textB;
        public String textB0;
        public double valueB1;
        public double valueB2;
        public String textC;
        public String textC0;
        public int countC1;
        public int countC2;
        public String textD;
        public String textD0;
        public int countD1;
        public double valueD2;
        public String textE;
        public String textE0;
        public double valueE1;
        public double valueE2;
        public String textF;
        public String textF0;
        public double valueF1;
        public int countF2;
        public String textG;
        public String textG0;
        public double valueG1;
        public int countG2;
        public String textH;
        public String textH0;
        public double valueH1;
        public double valueH2;
        public String textI;
        public String textI0;
        public double valueI1;
        public String textJ;
        public String textJ0;
        public double valueJ1;
        public double valueJ2;
        public String textK;
        public String textK0;
        public double valueK1;
        public String textL;
        public String textL0;
        public double valueL1;
        public String textM;
        public String textM0;
        public double valueM1;
        public String textN;
        public String textN0;
        public double valueN1;
        public String textO;
        public String textO0;
        public double valueO1;
        public String textP;
        public String textP0;
        public double valueP1;
        public String textQ;
        public String textQ0;
        public int countQ1;
        public String textR;
        public String textR0;
        public boolean flagR1;
        public String textS;
        public String textS0;
        public boolean flagS1;
        public String textT;
        public String textT0;
        public boolean flagT1;
        public String textU0;
        public boolean flagU1;
        public String textV;
        public String textV0;
        public boolean flagV1;
        public String textW0;
        public String textX0;
        public double valueX1;
        public String textY0;
        public int countY1;
        public String textZ0;
        public int countZ1;
        public String textLowerA1;
        public int countLowerA2;
        public String textLowerB1;
        public int countLowerB2;
        public String textLowerC1;
        public int countLowerC2;
        int[] rawBytes;
        public String textLowerD1;
        public int countLowerD2;
        int[][] dataBytes;
        public String textLowerE1;
        public int countLowerE2;
        public long timestamp;
        public String textLowerF1;
        public double valueLowerF2;
        public String textLowerG;
        public String textLowerG1;
        public double valueLowerG2;
        public String textLowerH;
        public double valueLowerH2;
        public String textLowerI;
        public double valueLowerI2;
        public String textLowerJ;
        public int countLowerJ1;
        public double valueLowerJ2;
        public String textLowerK;
        public int countLowerK1;
        public int countLowerK2;
        public String textLowerL;
        public int countLowerL1;
        public int countLowerL2;
        public String textLowerM;
        public int countLowerM1;
        public int countLowerM2;
        public String textLowerN;
        public int countLowerN1;
        public int countLowerN2;
        public String textLowerO;
        public int countLowerO1;
        public double valueLowerO2;
        public String textLowerP;
        public int countLowerP1;
        public double valueLowerP2;
        public String textLowerQ;
        public double valueLowerQ1;
        public double valueLowerQ2;
        public String textLowerR;
        public int countLowerR1;
        public double valueLowerR2;
        public String textLowerS;
        public int countLowerS1;
        public double valueLowerS2;
        public String textLowerT;
        public int countLowerT1;
        public double valueLowerT2;
        public String textLowerU;
        public int countLowerU1;
        public double valueLowerU2;
        public String textLowerV;
        public double valueLowerV1;
        public double valueLowerV2;
        public String textLowerW;
        public double valueLowerW1;
        public double valueLowerW2;
        public String textLowerX;
        public int countLowerX1;
        public int countLowerX2;
        public String textLowerY;
        public double valueLowerY1;
        public int countLowerY2;
        public String textLowerZ;
        public int countLowerZ1;
        public int countLowerZ2;
        public int countW1 = -1;
        public double valueI2 = 0.0;
        public double valueK2 = 0.0;
        boolean parsed = false;   // true once the response has been parsed
        Hashtable<Integer, String> responses;
        public String textU;
        public String textW;
        public String textX;
        public String textY;
        public String textZ;
        public String textLowerA0;
        public String textLowerB0;
        public String textLowerC0;
        public String textLowerD0;
        public String textLowerE0;
        public String textLowerF0;
        public String textLowerG0;
        public String textLowerH0;
        public String textLowerI0;
        public String textLowerJ0;
        public String textLowerK0;
        public String textLowerL0;
        public String textLowerM0;
        public String textLowerN0;
        public String textLowerO0;
        public String textLowerP0;
        public String textLowerQ0;
        public String textLowerR0;
        public String textLowerS0;
        public String textLowerT0;
        public String textLowerU0;
        public String textLowerV0;
        public String textLowerW0;
        public String textLowerX0;
        public String textLowerY0;
        public String textLowerZ0;
        public String textA0;
        public int countLowerH1;
        public int countLowerI1;
        public int lastIndex;
        public int countP2;
        public double factorL2;
        String textQ2;
        double valueR2;
        public int countM2;
        public int countN2;

        public Sample(Hashtable<Integer, String> responses, int countP2, String textU, String textW, String textLowerW0,
                      String textLowerX0, String textLowerY0, String textLowerZ0, String textA0, int countLowerH1,
                      int countLowerI1, int countM2, int countN2, double factorL2, String textX, String textY, String textZ,
                      String textLowerA0, String textLowerB0, String textLowerC0, String textLowerD0, String textLowerE0,
                      String textLowerF0, String textLowerI0, String textLowerJ0, String textLowerK0, String textLowerL0,
                      String textLowerM0, String textLowerN0, String textLowerO0, String textLowerP0, String textLowerQ0,
                      String textLowerR0, String textLowerS0, String textLowerT0, String textLowerU0, String textLowerV0,
                      String textLowerG0, String textQ2, double valueR2, String textLowerH0) {
            this.responses = responses;
            this.textU = textU;
            this.textW = textW;
            this.textX = textX;
            this.textY = textY;
            this.textZ = textZ;
            this.textLowerA0 = textLowerA0;
            this.textLowerB0 = textLowerB0;
            this.textLowerC0 = textLowerC0;
            this.textLowerD0 = textLowerD0;
            this.textLowerE0 = textLowerE0;
            this.textLowerF0 = textLowerF0;
            this.textLowerG0 = textLowerG0;
            this.textLowerH0 = textLowerH0;
            this.textLowerI0 = textLowerI0;
            this.textLowerJ0 = textLowerJ0;
            this.textLowerK0 = textLowerK0;
            this.textLowerL0 = textLowerL0;
            this.textLowerM0 = textLowerM0;
            this.textLowerN0 = textLowerN0;
            this.textLowerO0 = textLowerO0;
            this.textLowerP0 = textLowerP0;
            this.textLowerQ0 = textLowerQ0;
            this.textLowerR0 = textLowerR0;
            this.textLowerS0 = textLowerS0;
            this.textLowerT0 = textLowerT0;
            this.textLowerU0 = textLowerU0;
            this.textLowerV0 = textLowerV0;
            this.textLowerW0 = textLowerW0;
            this.textLowerX0 = textLowerX0;
            this.textLowerY0 = textLowerY0;
            this.textLowerZ0 = textLowerZ0;
            this.textA0 = textA0;
            this.countLowerH1 = countLowerH1;
            this.countLowerI1 = countLowerI1;
            lastIndex = -1;
            this.countP2 = countP2;
            this.factorL2 = factorL2;
            this.textQ2 = textQ2;
            this.valueR2 = valueR2;
            // Counts are divided by 16 only when the battery table is 40 or 90 and retryCount is
            // 0. Integer division truncates, so 480 gives 30 and 100 gives 6.
            if (40 != Cvtz50Fragment.this.commandBattIndex && 90 != Cvtz50Fragment.this.commandBattIndex
                    || Cvtz50Fragment.this.retryCount != 0) {
                this.countM2 = countM2;
                this.countN2 = countN2;
            } else {
                this.countM2 = countM2 / 16;
                this.countN2 = countN2 / 16;
            }
            // Every field is assigned before parsing, because the parse methods read countLowerI1
            // and the enclosing fragment's settings. computeValues runs only after a successful
            // parse; otherwise the computed fields keep their defaults.
            parseResponses();
            if (!parsed) {
                return;
            }
            computeValues();
        }

        private void parseExtendedData() {
            // The array is allocated before any check, so an early return leaves 132 zeros and
            // parsed stays false.
            rawBytes = new int[132];
            // Response 1100 must be present. Everything except uppercase hex digits and colons is
            // stripped, so lowercase hex characters are dropped as well.
            String response = responses.get(1100).replaceAll("[^0-9A-F:]", "");
            // The prefix check applies only when debugAllowed is false. The prefixes are passed as
            // one semicolon-separated string.
            if (!Cvtz50Fragment.this.debugAllowed && !Cvtz50Fragment.matchesAddressPrefix(response, "082")) {
                return;
            }
            String payload = Cvtz50Fragment.compressMacAddress(response);
            if (!Cvtz50Fragment.startsWithAnyPrefix(payload, "6104;6103")) {
                return;
            }
            // Byte i comes from hex characters 2i and 2i+1, so 132 bytes need 264 characters.
            // Bytes past the end of a short payload become -1, and parsing still counts as
            // successful.
            for (int index = 0; index <= 131; index++) {
                try {
                    int[] bytes = rawBytes;
                    int offset = index * 2;
                    bytes[index] = Integer.parseInt(payload.substring(offset, offset + 2), 16);
                } catch (IndexOutOfBoundsException e) {
                    rawBytes[index] = -1;
                }
            }
            parsed = true;
        }

        private void parseBasicData() {
            // The array is allocated before any check, so an early return leaves 76 zeros and
            // parsed stays false.
            rawBytes = new int[76];
            String response = responses.get(1100).replaceAll("[^0-9A-F:]", "");
            if (!Cvtz50Fragment.this.debugAllowed && !Cvtz50Fragment.matchesAddressPrefix(response, "046;049;050")) {
                return;
            }
            String payload = Cvtz50Fragment.compressMacAddress(response);
            if (!Cvtz50Fragment.startsWithAnyPrefix(payload, "6101")) {
                return;
            }
            // 76 bytes need 152 hex characters. With debugAllowed set, a shorter payload is
            // accepted and its missing bytes become -1.
            if (!Cvtz50Fragment.this.debugAllowed && payload.length() < 152) {
                return;
            }
            for (int index = 0; index <= 75; index++) {
                try {
                    int[] bytes = rawBytes;
                    int offset = index * 2;
                    bytes[index] = Integer.parseInt(payload.substring(offset, offset + 2), 16);
                } catch (IndexOutOfBoundsException e) {
                    rawBytes[index] = -1;
                }
            }
            parsed = true;
            // Only a caller-supplied 0 is replaced. Bytes 2 and 3 both zero give 0; anything else,
            // including a missing byte stored as -1, gives 1.
            if (this.countLowerI1 == 0) {
                int[] bytes = rawBytes;
                if (bytes[2] == 0 && bytes[3] == 0) {
                    this.countLowerI1 = 0;
                } else {
                    this.countLowerI1 = 1;
                }
            }
        }
    }
}
