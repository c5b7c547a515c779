package com.zaltavan.zaltavan;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import com.zaltavan.cvtz50demo.R;
import java.util.ArrayDeque;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

/**
 * Fragment that talks to an ELM327 adapter and shows CVT and ECU data.
 */
public class Cvtz50Fragment extends Fragment
    implements SharedPreferences.OnSharedPreferenceChangeListener
{
  public UnitConverter.UnitPreferences unitConverter;
  LiveDataListener listener;
  private Button backButton;
  private Button scanButton;
  private Button resetButton;
  private Button dtcButton;
  int pageState;
  private Button deteriorationButton;
  private Button engineBrakeButton;
  private Button idleRpmButton;
  private Button ignitionTimingButton;
  private Button idleLearnButton;
  private Button powerBalanceButton;
  private TextView statusText;
  SharedPreferences preferences;
  private int deteriorationMethod;
  /**
   * Manual commands consumed by step 1000. A command containing '!' is sent again on every pass.
   */
  public ArrayDeque<String> commandQueue;
  private String deviceAddress = "";
  private boolean liveDataActive = false;
  private boolean autoConnect = false;
  private boolean debugLog = false;
  private double calibrationScale = 1.0;
  private boolean readExtendedEngine = false;
  private boolean bluetoothSecure = false;
  private boolean bluetoothTurnoffOnExit = false;
  private boolean adapterEnabledByApp = false;
  private boolean bluetoothKeepDiscovery = false;
  private boolean spacesOff = false;
  private boolean extendedGroupRead = false;
  private boolean groupReadEnabled = false;
  private boolean relaxedChecks = false;
  private boolean readOilTemp = false;
  private boolean awdLongFormat = false;
  private boolean extendedEcuDtc = false;
  private int ecuDtcClearRequest = 0;
  private int cvtDtcClearRequest = 0;
  private int deteriorationClearRequest = 0;
  private int engineBrakeRequest = 0;
  private int idleRpmRequest = 0;
  private int ignitionRequest = 0;
  private int engineBrakeLevel = -1;
  private int powerBalanceCylinder = -1;
  private int targetIdleRpm = -1;
  private int idleRpmReading = -1;
  private int idleRpmChoice = -1;
  /**
   * -9 lies below the lowest accepted choice of -8, so the initial value never triggers a timing
   * write.
   */
  private int ignitionAdvance = -9;
  private int ignitionAdvanceChoice = -9;
  private int learnTarget = 3;
  /**
   * A bit set of what live reads cover. Bits 1, 2 and 4 are tested separately, so the starting
   * value 7 covers all three.
   */
  public int readSubsystems = 7;
  Set<Integer> selectedIds = null;
  public int readStage = 0;
  private boolean stopRequested = false;
  private int droppedCount = 0;
  private AlertDialog alertDialog = null;
  /**
   * Starts above the readings expected here, so the first power balance reading becomes the
   * minimum.
   */
  private int powerBalanceMinRpm = 10000;
  /**
   * ecuType and awdProbeState flip between 10 and 20 while probing. cvtType holds the detected
   * type, with 10 as the fallback.
   */
  private int ecuType = 10;
  private int cvtType = 10;
  private int awdProbeState = 10;
  private boolean ecuDetected = false;
  private boolean cvtDetected = false;
  private boolean awdReadOk = false;
  private boolean bluetoothCompression = false;
  public boolean manualCommandMode = false;
  public String lastUnlockCommand = "";
  public AdapterLink bluetoothConfig = null;
  private boolean liveStarted = false;
  private final Handler handler = new FragmentHandler(this);

  /**
   * Holds the state of one adapter conversation. step selects the case in handleReply. The string
   * fields collect the raw replies of one sample until step 101 builds a Sample from them and
   * clears them.
   */
  private final class ObdSession
  {
    String dtcList;
    boolean awaitingReply = false;
    DelayedTimer pidReader = null;
    String tcmPartNumber = "";
    boolean extendedSessionStarted = false;
    int ecuDtcOffset = 0;
    Sample lastResult = null;
    private int paramPage = 0;
    private int rowIndex = 0;
    private int byteIndex = 0;
    private int retryCount = 0;
    private int blankCount = 0;
    private boolean skipDetection = false;
    boolean ignitionOn = false;
    boolean cvtPidSupported = false;
    boolean engineReplyFound = false;
    boolean dtcFlagSeen = false;
    boolean groupReadDone = false;
    int step;
    String expectedPrompt;
    String altMarker;
    String buffer;
    String rawResponse;
    boolean appending;
    String awdValue;
    String coolantTemp;
    String intakeAirTemp;
    String fuelTrimShortB1;
    String fuelTrimShortB2;
    String fuelTrimLongB1;
    String fuelTrimLongB2;
    String ignitionTiming;
    String throttlePercent;
    String throttleVoltage;
    String mafVoltage;
    String massAirFlow;
    String voltage;
    String fuelTrimLowSpec;
    String fuelTrimHighSpec;
    String pid1225;
    String pid1226;
    String pid111A;
    String pid111B;
    String baseFuelSchedule;
    String baseFuelLowSpec;
    String baseFuelHighSpec;
    String mafVoltageLowSpec;
    String mafVoltageHighSpec;
    String calculatedLoad;
    String intVvtB1;
    String intVvtB2;
    String fuelReading;
    String injPulseB1;
    String injPulseB2;
    String engineSpeed;
    String vehicleSpeed;
    String freezeFrame;
    String cvtDtcHistory;
    int dtcHistoryIndex;
    String calibrationText;
    boolean cvtDtcDone;
    boolean deteriorationDone;
    boolean cvtReportDone;
    int cvtDtcCount;
    int ecuDtcCount;
    int deteriorationRaw;
    int deteriorationFirst;
    double timeValue;
    private boolean initializing;
    private Hashtable<Integer, String> pageData;

    /**
     * Advances the adapter conversation by one step, using the reply held in rawResponse.
     */
    private void handleReply()
    {
      // Step 0 means idle: no command is outstanding, so a reply that arrives now is ignored. Each
      // case below handles the reply to the command sent by the case before it. It then either
      // sends the next command and returns to wait for the reply, or sets step and calls
      // handleReply again to continue at once on the same rawResponse.
      if (0 == step)
      {
        return;
      }
      // Line breaks become spaces so that a multi-frame reply forms one line for the prefix checks
      // below.
      String trimmed = rawResponse.replace("\r", " ").replace("\n", " ");
      String text = "";
      // Adapter status words are removed here. Each of them contains a letter outside 0-9A-F, so
      // removing them cannot change a run of hex digits in the data.
      String cleaned = trimmed
          .replace("BUS", "")
          .replace("INIT:", "")
          .replace(":OK", "")
          .replace("ERROR", "")
          .replace("DATA", "")
          .replace("STOPPED", "")
          .replace("BUFFER", "")
          .replace("FULL", "");
      String reply;

      switch (step)
      {
        case 10:
          // At the start of a connection the read stage and the CVT DTC flag are reset, so the
          // first pass reads everything again.
          readStage = 0;
          buffer = "";
          cvtDtcDone = false;
          sendIfAllowed(getString(R.string.obd_log_atz), true);
          initializing = true;
          forwardMessage(11, String.format(Locale.US,
              "%s%s%d@%d", "demo", "release", 54, Build.VERSION.SDK_INT), debugLog);
          // ATZ resets the adapter. The banner is awaited, and '>' is also accepted as altMarker.
          startCommand("ATZ\r");
          expectedPrompt = "ELM327";
          altMarker = ">";
          awaitingReply = true;
          step = 11;
          break;
        case 11:
          awaitingReply = false;
          // Keeps only word characters and dots, then drops everything before the ELM327 banner.
          // For example, a reply ending in "ELM327 v1.5" becomes "ELM327".
          reply = cleaned.replaceAll("[^\\w.]", "");
          reply = reply.replaceFirst("^.*(ELM327.*?)$", "$1");
          reply = reply.replaceFirst("ELM327v1.5", "ELM327");
          notifyStatus(getString(R.string.title_connected_to, reply));
          sendIfAllowed(getString(R.string.obd_log_atz_success), true);
          // Command 6 is sent here and again in step 12; neither reply is checked beyond the
          // prompt.
          startCommand(getCommandWithCr(6));
          expectedPrompt = ">";
          altMarker = "";
          step = 12;
          break;
        case 12:
          startCommand(getCommandWithCr(6));
          expectedPrompt = ">";
          step = 20;
          break;
        case 20:
          startCommand("ATAL\r");
          expectedPrompt = ">";
          step = 30;
          break;
        case 30:
          // checkCommandError names the command whose reply is now in rawResponse, so it always
          // runs one step behind startCommand.
          checkCommandError("ATAL");
          startCommand("ATST32\r");
          expectedPrompt = ">";
          // ATS0 is inserted only with spacesOff. Step 40 checks the ATST32 reply only on the path
          // that skipped step 32.
          step = (spacesOff ? 32 : 40);
          break;
        case 32:
          checkCommandError("ATST32");
          startCommand("ATS0\r");
          expectedPrompt = ">";
          step = 40;
          break;
        case 40:
          if (!spacesOff)
          {
            checkCommandError("ATST32");
          }
          startCommand("ATSW00\r");
          expectedPrompt = ">";
          step = 41;
          break;
        case 41:
          checkCommandError("ATSW00");
          initializing = false;
          // Page states 4, 7, 8, 9 and 10 go straight to the ECU branch at step 110 and never
          // touch the CVT. Step 41 sends nothing itself, hence the direct recursive call.
          step = ((4 == pageState) || (7 == pageState) || (8 == pageState)
              || (9 == pageState) || (10 == pageState) ? 110 : 50);
          handleReply();
          break;
        case 50:
          sendIfAllowed(getString(R.string.obd_log_atsp6), true);
          readStage = 1;
          startCommand(getCommandWithCr(1000));
          expectedPrompt = ">";
          // relaxedChecks replaces the single command 1010 with the sequence 1015, 1016 and 1017.
          // Both paths rejoin at step 70.
          step = (relaxedChecks ? 65 : 60);
          break;
        case 60:
          startCommand(getCommandWithCr(1010));
          expectedPrompt = ">";
          step = 70;
          break;
        case 65:
          startCommand(getCommandWithCr(1015));
          expectedPrompt = ">";
          step = 66;
          break;
        case 66:
          startCommand(getCommandWithCr(1016));
          expectedPrompt = ">";
          step = 67;
          break;
        case 67:
          startCommand(getCommandWithCr(1017));
          expectedPrompt = ">";
          step = 70;
          break;
        case 70:
          startCommand(getCommandWithCr(1020));
          expectedPrompt = ">";
          // Order matters here. Detection runs first until a type is known or skipDetection is
          // set, and manual commands bypass all reads. On page 3 the done flags make each visit to
          // step 70 take the next item in turn: DTC, deterioration, report, then parameters.
          if (!cvtDetected && !skipDetection)
          {
            step = 2000;
          } else if (manualCommandMode)
          {
            step = 1000;
          } else if (1 == pageState || (3 == pageState && !cvtDtcDone))
          {
            step = 80;
          } else if (2 == pageState || (3 == pageState && !deteriorationDone))
          {
            step = 90;
          } else if (6 == pageState || (3 == pageState && !cvtReportDone))
          {
            step = 249;
          } else if (3 == pageState)
          {
            step = 100;
          } else if (5 == pageState)
          {
            step = 230;
          }
          break;
        case 80:
          sendIfAllowed(getString(R.string.obd_log_cvt_dtc), true);
          startCommand(getCommandWithCr(1060));
          expectedPrompt = ">";
          step = 81;
          break;
        case 81:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "DTC RESULT: " + cleaned, debugLog);
          }
          // Set before parsing, so a failed read is not repeated on page 3.
          cvtDtcDone = true;
          if (matchesResponsePrefix(cleaned, lookupCode(1060)))
          {
            if (cvtDetected)
            {
              flushListener();
            }
            // These types take the DTC count from parseHexValue. Types 11 and 40 instead count the
            // words returned by parseDataWords.
            if ((cvtType == 10) || (cvtType == 15) || (cvtType == 50) || (cvtType == 20) || (cvtType == 25) || (cvtType == 30) || (cvtType == 90) || (cvtType == 60) || (cvtType == 70) || (cvtType == 80))
            {
              cvtDtcCount = parseHexValue(cleaned, lookupCode(1060), 1);
              if (!liveStarted)
              {
                if (cvtDtcCount == 0)
                {
                  sendIfAllowed(getString(R.string.no_cvt_dtc), true);
                } else
                {
                  String dtcsFound = formatDataWords(cleaned, lookupCode(1060), -1, 20);
                  sendIfAllowed(String.format(getString(R.string.cvt_dtc_detected), cvtDtcCount, dtcsFound), true);
                  sendIfAllowed(getString(R.string.howto_clear_cvt_dtc), true);
                }
              }
            } else if ((cvtType == 11) || (cvtType == 40))
            {
              cvtDtcCount = parseDataWords(cleaned, lookupCode(1060), -1, 30).size();
              // The log dialog opens only on page 1, and only when the joined reply has at least
              // four characters and does not start with 5902.
              if ((pageState == 1) && (joinFrames(cleaned).length() >= 4) && (!joinFrames(cleaned).substring(0, 4).equalsIgnoreCase("5902")))
              {
                showDtcLogDialog();
              }
              if (cvtDtcCount == 0)
              {
                sendIfAllowed(getString(R.string.no_cvt_dtc), true);
              } else
              {
                String dtcsFound = formatDataWords(cleaned, lookupCode(1060), -1, 30);
                sendIfAllowed(String.format(getString(R.string.cvt_dtc_detected), cvtDtcCount, dtcsFound), true);
              }
            }
          } else if (!liveStarted)
          {
            sendIfAllowed(getString(R.string.unable_to_read_cvt_dtc), true);
          }
          // On page 3 the flow returns to step 70 for the next report item. A pending clear
          // request (value 2) sends command 1070, and step 82 checks its reply. Otherwise the
          // session ends.
          if (3 == pageState)
          {
            step = 70;
            handleReply();
          } else if (2 == cvtDtcClearRequest)
          {
            cvtDtcClearRequest = 0;
            sendIfAllowed(getString(R.string.obd_log_cvt_dtc_clear), true);
            startCommand(getCommandWithCr(1070));
            step = 82;
            expectedPrompt = ">";
          } else
          {
            reset();
          }
          break;
        case 82:
          expectedPrompt = "";
          if (matchesResponsePrefix(cleaned, lookupCode(1070)))
          {
            flushListener();
            sendIfAllowed(getString(R.string.dtc_clear_success), true);
          } else
          {
            sendIfAllowed(getString(R.string.dtc_clear_failed), true);
          }
          reset();
          break;
        case 90:
          sendIfAllowed(getString(R.string.obd_log_cvt_deterioration), true);
          startCommand(getCommandWithCr(1080));
          expectedPrompt = ">";
          step = 91;
          break;
        case 91:
        {
          expectedPrompt = "";
          step = 0;
          if (!liveStarted)
          {
            forwardMessage(11, "DETERIORATION RESULT: " + cleaned, debugLog);
          }
          // Set even when parsing fails, so page 3 moves on instead of retrying.
          deteriorationDone = true;
          boolean parsed = false;
          // These types return the counter as the eight hex digits at positions 4 to 11. For
          // example, 00033450 gives 210000, exactly the threshold used below.
          if ((cvtType == 10) || (cvtType == 40) || (cvtType == 15) || (cvtType == 11) || (cvtType == 90))
          {
            reply = cleaned.replaceAll("[^0-9A-F]", "");
            if ((reply.length() >= 12) && matchesResponsePrefix(reply, lookupCode(1080)))
            {
              deteriorationRaw = Integer.parseInt(reply.substring(4, 12), 16);
              parsed = true;
            }
          } else if ((cvtType == 20) || (cvtType == 25) || (cvtType == 30))
          {
            // Types 20, 25 and 30 need a known frame address unless relaxedChecks is set. The
            // value is the three bytes at AB, AC and AD joined into one 24-bit number; for example
            // 03 34 50 gives 210000.
            reply = cleaned.replaceAll("[^0-9A-F:]", "");
            if ((relaxedChecks) || (matchesAddressPrefix(reply, "025;024;0FF")))
            {
              reply = joinFrames(reply);
              if ((startsWithAnyPrefix(reply, lookupCode(1080))) && (-1 != extractHexInt(reply, "AD")))
              {
                deteriorationRaw = Integer.parseInt(extractHexByte(reply, "AB") + extractHexByte(reply, "AC") + extractHexByte(reply, "AD"), 16);
                parsed = true;
              }
            }
          }
          if (parsed)
          {
            // The first successful reading is kept in deteriorationFirst while that field still
            // holds -1. Later readings leave it unchanged.
            if (-1 == deteriorationFirst)
            {
              deteriorationFirst = deteriorationRaw;
            }
            if (!liveStarted)
            {
              String deteriorationText;
              // For types 40 and 90 the raw value is also shown after integer division by 16; for
              // example 210000 gives 13125. deteriorationMethod is shown one-based.
              if ((cvtType == 40) || (cvtType == 90))
              {
                deteriorationText = String.format(getString(R.string.cvtf_deterioration_date_cvt7), (deteriorationRaw / 16), deteriorationRaw);
                if (cvtType == 40)
                {
                  deteriorationText = deteriorationText + getString(R.string.cvtf_deterioration_date_cvt7_methods_explanation);
                }
                deteriorationText = deteriorationText + String.format(getString(R.string.cvtf_deterioration_date_cvt7_methods_selection), deteriorationMethod + 1);
              } else
              {
                deteriorationText = String.format(getString(R.string.cvtf_deterioration_date), deteriorationRaw);
              }
              // Readings above 210000 add the change advice; 210000 itself does not.
              if (deteriorationRaw > 210000)
              {
                deteriorationText = deteriorationText + getString(R.string.cvtf_deterioration_change);
              }
              forwardMessage(1, deteriorationText, debugLog);
              flushListener();
              sendIfAllowed(deteriorationText, true);
              sendIfAllowed(getString(R.string.howto_clear_cvtf_deterioration), true);
            }
          } else if (!liveStarted)
          {
            sendIfAllowed(getString(R.string.cvtf_deterioration_unable), true);
          }
          if (3 == pageState)
          {
            step = 70;
            handleReply();
          } else if (2 == deteriorationClearRequest)
          {
            deteriorationClearRequest = 0;
            sendIfAllowed(getString(R.string.obd_log_cvt_deterioration_clear), true);
            // Step 92 sends nothing and only picks the path. Types 20, 25, 30 and 90 unlock first
            // with 2701/2702 in steps 94 to 96. All other types go straight to command 1090 in
            // step 98.
            step = 92;
            handleReply();
          } else
          {
            reset();
          }
          break;
        }
        case 92:
          if ((cvtType == 20) || (cvtType == 25) || (cvtType == 30) || (cvtType == 90))
          {
            step = 94;
          } else
          {
            step = 98;
          }
          handleReply();
          break;
        case 94:
          startCommand("2701\r");
          step = 95;
          expectedPrompt = ">";
          break;
        case 95:
          reply = cleaned.replaceAll("[^0-9A-F]", "");
          // The seed is the eight hex digits after 6701. The key sent with 2702 is computed from
          // the seed, and lastUnlockCommand keeps the form returned by computeDisplayKey.
          if (reply.length() >= 12 && matchesResponsePrefix(reply, "6701"))
          {
            text = reply.substring(4, 12);
          }
          lastUnlockCommand = " 2702" + computeDisplayKey(text) + "\r";
          startCommand("2702" + computeSecurityKey(text) + "\r");
          step = 96;
          expectedPrompt = ">";
          break;
        case 96:
          // The unlock reply is not examined. The clear command follows anyway, and its own reply
          // decides whether the clear succeeded.
          step = 98;
          handleReply();
          break;
        case 98:
          startCommand(getCommandWithCr(1090));
          step = 99;
          expectedPrompt = ">";
          break;
        case 99:
          expectedPrompt = "";
          if (matchesResponsePrefix(cleaned, lookupCode(1090)))
          {
            flushListener();
            sendIfAllowed(getString(R.string.cvtf_deterioration_clear_success), true);
          } else
          {
            sendIfAllowed(getString(R.string.cvtf_deterioration_clear_failed), true);
          }
          reset();
          break;
        case 100:
          sendIfAllowed(getString(R.string.obd_log_cvt_params), true);
          startCommand(getCommandWithCr(paramPage + 1100));
          expectedPrompt = ">";
          step = 101;
          break;
        case 101:
        {
          // Each parameter page is stored under 1100 plus its index, which is also the code of the
          // command that fetched it.
          pageData.put(paramPage + 1100, cleaned);
          // Page counts per type: types 20, 25, 30 and 90 read pages 0 to 5, type 80 reads pages 0
          // to 2, type 11 reads pages 0 to 12, and all others read page 0 only. paramPage is
          // zeroed before the sample is built, so the next pass starts again at page 0.
          if ((cvtType == 20) || (cvtType == 25) || (cvtType == 30) || (cvtType == 90))
          {
            if (paramPage < 5)
            {
              paramPage++;
              step = 100;
              handleReply();
              break;
            }
            paramPage = 0;
          } else if (cvtType == 80)
          {
            if (paramPage < 2)
            {
              paramPage++;
              step = 100;
              handleReply();
              break;
            }
            paramPage = 0;
          } else if (cvtType == 11)
          {
            if (paramPage < 12)
            {
              paramPage++;
              step = 100;
              handleReply();
              break;
            }
            paramPage = 0;
          }
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "READPARAMS RESULT: " + cleaned, debugLog);
          }
          String modelInfo;
          // modelInfo is carried inside the Sample. The same type checks are repeated below for
          // the log, which is written only before live data starts.
          if (relaxedChecks)
          {
            modelInfo = "\n" + getString(R.string.obd_log_cvt_detection_not_possible);
          } else if ((cvtDetected) && (cvtType == 10))
          {
            modelInfo = "\n" + getString(R.string.obd_log_cvt_detected_z50);
          } else if ((cvtDetected) && (cvtType == 40))
          {
            modelInfo = "\n" + getString(R.string.obd_log_cvt_detected_cvt7);
            if ((null != lastResult) && (-1 == lastResult.engineBrakeLevel))
            {
              modelInfo += getString(R.string.obd_log_cvt_detected_cvt7_no_read_engbrklvl);
            }
          } else if ((cvtDetected) && (cvtType == 15))
          {
            modelInfo = "\n" + getString(R.string.obd_log_cvt_detected_megane2013);
          } else if ((cvtDetected) && (cvtType == 50))
          {
            modelInfo = "\n" + getString(R.string.obd_log_cvt_detected_chery);
          } else if ((cvtDetected) && (cvtType == 20))
          {
            modelInfo = "\n" + getString(R.string.obd_log_cvt_detected_outlander2013);
          } else if ((cvtDetected) && (cvtType == 25))
          {
            modelInfo = "\n" + getString(R.string.obd_log_cvt_detected_compass2007);
          } else if ((cvtDetected) && (cvtType == 30))
          {
            modelInfo = "\n" + getString(R.string.obd_log_cvt_detected_outlander2016);
          } else if ((cvtDetected) && (cvtType == 90))
          {
            modelInfo = "\n" + getString(R.string.obd_log_cvt_detected_cvt7mitsubishi);
          } else if ((cvtDetected) && (cvtType == 11))
          {
            modelInfo = "\n" + getString(R.string.obd_log_cvt_detected_cvt8nissan);
          } else if ((cvtDetected) && (cvtType == 60))
          {
            modelInfo = "\n" + getString(R.string.obd_log_cvt_detected_suzuki1);
          } else if ((cvtDetected) && (cvtType == 70))
          {
            modelInfo = "\n" + getString(R.string.obd_log_cvt_detected_suzuki2);
          } else if ((cvtDetected) && (cvtType == 80))
          {
            modelInfo = "\n" + getString(R.string.obd_log_cvt_detected_punchvt2);
          } else
          {
            modelInfo = "\n" + getString(R.string.obd_log_cvt_detected_unknown);
          }
          modelInfo += "\n\n";
          if (ecuDetected && (10 == ecuType))
          {
            modelInfo = modelInfo + getString(R.string.obd_log_ecu_detected_z50);
          } else if (ecuDetected && (20 == ecuType))
          {
            modelInfo = modelInfo + getString(R.string.obd_log_ecu_detected_z51);
          } else
          {
            modelInfo = modelInfo + getString(R.string.obd_log_ecu_detected_unknown);
          }
          Sample latest = new Sample(pageData, readSubsystems, awdValue, coolantTemp, fuelReading, injPulseB1, injPulseB2, engineSpeed, vehicleSpeed, ecuDtcCount, cvtDtcCount, deteriorationRaw, deteriorationFirst, calibrationScale, intakeAirTemp, fuelTrimShortB1, fuelTrimShortB2, fuelTrimLongB1, fuelTrimLongB2, ignitionTiming, throttlePercent, throttleVoltage, mafVoltage, fuelTrimLowSpec, fuelTrimHighSpec, pid1225, pid1226, pid111A, pid111B, baseFuelSchedule, baseFuelLowSpec, baseFuelHighSpec, mafVoltageLowSpec, mafVoltageHighSpec, calculatedLoad, intVvtB1, intVvtB2, massAirFlow, modelInfo, timeValue, voltage);
          // Per-sample fields are cleared right after use, so a value that is skipped on the next
          // pass cannot carry over into the next Sample. Spec limits, the pid fields and the
          // counts are kept.
          awdValue = "";
          coolantTemp = "";
          intakeAirTemp = "";
          fuelReading = "";
          injPulseB1 = "";
          injPulseB2 = "";
          fuelTrimShortB1 = "";
          fuelTrimShortB2 = "";
          fuelTrimLongB1 = "";
          fuelTrimLongB2 = "";
          ignitionTiming = "";
          throttlePercent = "";
          throttleVoltage = "";
          mafVoltage = "";
          massAirFlow = "";
          voltage = "";
          baseFuelSchedule = "";
          calculatedLoad = "";
          intVvtB1 = "";
          intVvtB2 = "";
          engineSpeed = "";
          vehicleSpeed = "";
          // pageData is emptied after the Sample is built, so the next pass starts with no pages.
          pageData.clear();
          if (latest.isValid())
          {
            if (!liveStarted)
            {
              flushListener();
              if ((cvtDetected) && (cvtType == 10))
              {
                sendIfAllowed(getString(R.string.obd_log_cvt_detected_z50), true);
              } else if ((cvtDetected) && (cvtType == 40))
              {
                sendIfAllowed(getString(R.string.obd_log_cvt_detected_cvt7), true);
              } else if ((cvtDetected) && (cvtType == 15))
              {
                sendIfAllowed(getString(R.string.obd_log_cvt_detected_megane2013), true);
              } else if ((cvtDetected) && (cvtType == 50))
              {
                sendIfAllowed(getString(R.string.obd_log_cvt_detected_chery), true);
              } else if ((cvtDetected) && (cvtType == 20))
              {
                sendIfAllowed(getString(R.string.obd_log_cvt_detected_outlander2013), true);
              } else if ((cvtDetected) && (cvtType == 25))
              {
                sendIfAllowed(getString(R.string.obd_log_cvt_detected_compass2007), true);
              } else if ((cvtDetected) && (cvtType == 30))
              {
                sendIfAllowed(getString(R.string.obd_log_cvt_detected_outlander2016), true);
              } else if ((cvtDetected) && (cvtType == 90))
              {
                sendIfAllowed(getString(R.string.obd_log_cvt_detected_cvt7mitsubishi), true);
              } else if ((cvtDetected) && (cvtType == 11))
              {
                sendIfAllowed(getString(R.string.obd_log_cvt_detected_cvt8nissan), true);
              } else if ((cvtDetected) && (cvtType == 60))
              {
                sendIfAllowed(getString(R.string.obd_log_cvt_detected_suzuki1), true);
              } else if ((cvtDetected) && (cvtType == 70))
              {
                sendIfAllowed(getString(R.string.obd_log_cvt_detected_suzuki2), true);
              } else if ((cvtDetected) && (cvtType == 80))
              {
                sendIfAllowed(getString(R.string.obd_log_cvt_detected_punchvt2), true);
              } else
              {
                sendIfAllowed(getString(R.string.obd_log_cvt_detected_unknown), true);
              }

              if (ecuDetected && (10 == ecuType))
              {
                sendIfAllowed(getString(R.string.obd_log_ecu_detected_z50), true);
              } else if (ecuDetected && (20 == ecuType))
              {
                sendIfAllowed(getString(R.string.obd_log_ecu_detected_z51), true);
              } else
              {
                sendIfAllowed(getString(R.string.obd_log_ecu_detected_unknown), true);
              }

              sendIfAllowed(String.format(getString(R.string.obd_log_cvt_temperature_count), latest.cvtTemp, latest.cvtTempCounter), true);
              sendIfAllowed(String.format(getString(R.string.obd_log_engine_temperature), latest.engineTemp), true);
            }
            // A valid sample resets the drop counter that step 782 relies on.
            droppedCount = 0;
            String cycle = "";
            if (null != lastResult)
            {
              // Timestamps are in milliseconds. The interval is shown only when it is above 0 and
              // below 30 seconds: two decimals for engine-only reads, one otherwise. For example,
              // 1234 ms shows as 1.23 or 1.2.
              double elapsed = ((double) (latest.timestamp - lastResult.timestamp)) / 1000.0;
              if ((elapsed > 0.0) && (elapsed < 30.0))
              {
                cycle = String.format(" (%." + ((2 == readSubsystems) ? "2" : "1") + "f%s)", elapsed, getString(R.string.seconds_short));
              }
            }

            // readSubsystems is a bit set. Bit 1 adds the CSV line, but the engine and AWD lines
            // are sent only when their bit is the only one set.
            if (0 != (readSubsystems & 1))
            {
              forwardMessage(2, latest.toCsvLine(), debugLog);
            }
            if (2 == readSubsystems)
            {
              forwardMessage(3, latest.toEngineLine(), debugLog);
            }
            if (4 == readSubsystems)
            {
              forwardMessage(4, latest.toAwdLine(), debugLog);
            }
            // Once liveStarted is true, the later steps stop writing per-read results and one-time
            // reports to the log.
            liveStarted = true;
            if (3 == pageState)
            {
              liveDataActive = true;
            }
            // Keeping the screen on is optional. Any exception here is ignored so that the sample
            // is still delivered.
            try
            {
              Activity act = getActivity();
              Window overlayWindow = (act != null) ? act.getWindow() : null;
              if (overlayWindow != null)
              {
                overlayWindow.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
              }
            } catch (Exception e)
            {
            }
            bluetoothConfig.processSample(latest);

            listener.setEchoEnabled(true);
            listener.attachListener(latest);
            String notification = "";
            // -50 marks a missing CVT temperature. For the engine, both -50 and -40 count as
            // missing. The separator is added only when both parts are present.
            if (-50 != latest.cvtTemp)
            {
              notification = getString(R.string.service_notification_title_cvt) + unitConverter.formatTemperatureWithUnit(latest.cvtTemp);
            }
            if ((-50 != latest.engineTemp) && (-40 != latest.engineTemp))
            {
              if (notification.length() > 0)
              {
                notification += " | ";
              }
              notification += getString(R.string.service_notification_title_engine) + unitConverter.formatTemperatureWithUnit(latest.engineTemp);
            }
            updateNotification(notification, getString(R.string.connected_data_ok) + cycle);
            lastResult = latest;
          } else
          {
            // The pre-increment makes the first dropped sample show as 1.
            notifyStatus(String.format(getString(R.string.connected_data_dropped), ++droppedCount));
            bluetoothConfig.clearOlderSample();
          }
          // Branch order: a stop request ends the session first. CVT-only reads repeat the
          // parameter page while the sample is incomplete and fewer than 5 samples were dropped;
          // otherwise they go back to step 70, or to step 50 after another stage. Any read that
          // includes the engine goes to the ECU. AWD reads go to step 200, or straight to 210 when
          // stage 4 has already been reached.
          if (stopRequested)
          {
            liveDataActive = false;
            reset();
          } else if (1 == readSubsystems)
          {
            if (1 == readStage)
            {
              step = ((!latest.isComplete() && droppedCount < 5) ? 100 : 70);
            } else
            {
              step = 50;
            }
          } else if (0 != (readSubsystems & 2))
          {
            cvtDtcDone = false;
            deteriorationDone = false;
            step = (2 == readStage && ecuDetected ? 128 : 110);
          } else if (0 != (readSubsystems & 4))
          {
            step = (4 == readStage ? 210 : 200);
          } else
          {
            step = 110;
          }
          // When retryCount equals blankCount, the whole connection restarts from step 10. Both
          // counters are zeroed for the next sample either way.
          if (retryCount == blankCount)
          {
            droppedCount = 0;
            step = 10;
          }
          retryCount = 0;
          blankCount = 0;

          // For ecuType 20, outside engine-only reads, the extended session is marked as closed so
          // that step 121 opens it again on the next ECU pass.
          if (20 == ecuType && 2 != readSubsystems)
          {
            extendedSessionStarted = false;
          }
          // On page 3 with ecuType 20 in stage 2, command 25 is sent here, and the step chosen
          // above waits for its reply. This is skipped when id 29 is selected, or when neither a
          // DTC flag nor the extended DTC option applies.
          if (3 == pageState && 20 == ecuType && 2 == readStage && ecuDetected && !selectedIds.contains(29) && (dtcFlagSeen || extendedEcuDtc))
          {
            expectedPrompt = ">";
            startCommand(getCommandWithCr(25));
            break;
          }
          handleReply();
          break;
        }
        case 110:
          startCommand(getCommandWithCr(10));
          expectedPrompt = ">";
          step = 120;
          break;
        case 120:
          sendIfAllowed(getString(R.string.obd_log_ecu_sp), true);
          startCommand(getCommandWithCr(20));
          groupReadDone = false;
          readStage = 2;
          expectedPrompt = ">";
          step = 121;
          break;
        case 121:
          expectedPrompt = "";
          // Without a detected ECU, detection runs at step 600 and returns here through step 110.
          if (!ecuDetected)
          {
            step = 600;
          } else if (manualCommandMode)
          {
            step = 1000;
          } else if (20 == ecuType && ecuDetected && !extendedSessionStarted
              && (7 == pageState || 10 == pageState || 9 == pageState || (3 == pageState && 2 == readSubsystems)))
          {
            step = 125;
          } else if (7 == pageState)
          {
            step = 300;
          } else if (10 == pageState)
          {
            step = 450;
          } else if (8 == pageState)
          {
            // Page 8 picks the learning flow by ecuType: step 500 for type 10, step 550 for type
            // 20.
            if (10 == ecuType)
            {
              step = 500;
            } else if (20 == ecuType)
            {
              step = 550;
            }
          } else if (9 == pageState)
          {
            step = 158;
          } else if (4 == pageState)
          {
            step = 170;
          } else
          {
            step = 128;
          }
          handleReply();
          break;
        case 125:
          startCommand(getCommandWithCr(25));
          extendedSessionStarted = true;
          expectedPrompt = ">";
          step = 121;
          break;
        // Each engine value has a request step and a store step. On page 3 with engine-only reads,
        // an id found in selectedIds skips the request, and the store step runs at once on the
        // current rawResponse.
        case 128:
          step = 129;
          if ((3 == pageState) && (2 == readSubsystems) && (selectedIds.contains(2)))
          {
            handleReply();
          } else
          {
            sendIfAllowed(getString(R.string.obd_log_reading_temperature), true);
            startCommand(getCommandWithCr(30));
            expectedPrompt = ">";
          }
          break;
        case 129:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "CoolanTemp RESULT: " + cleaned, debugLog);
          }
          coolantTemp = cleaned;
          step = 132;
          handleReply();
          break;
        case 130:
          step = 131;
          if ((3 == pageState) && (2 == readSubsystems) && (selectedIds.contains(4)))
          {
            handleReply();
          } else
          {
            startCommand(getCommandWithCr(40));
            expectedPrompt = ">";
          }
          break;
        case 131:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "IntakeTemp RESULT: " + cleaned, debugLog);
          }
          intakeAirTemp = cleaned;
          // Only engine-only reads continue into the fuel trim chain at step 134. Other reads jump
          // to the fuel reading at step 150.
          step = (2 == readSubsystems ? 134 : 150);
          handleReply();
          break;
        case 132:
          step = 133;
          clearBuffers();
          if ((3 == pageState) && (2 == readSubsystems) && (selectedIds.contains(30)))
          {
            handleReply();
          } else
          {
            startCommand("ATRV\r");
            expectedPrompt = ">";
          }
          break;
        case 133:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "Voltage RESULT: " + cleaned, debugLog);
          }
          voltage = cleaned;
          step = 130;
          handleReply();
          break;
        // Engine-only order: 134 short trim B1, 136 short trim B2, 138 long trim B1, 140 long trim
        // B2, the optional spec limits in steps 341 to 363, 148 MAF voltage, 354 base fuel, 142
        // ignition timing, 345 to 352 pids, 144 throttle percent, 146 throttle voltage, 364 load,
        // 156 injector B2, 366 and 368 valve timing, then 150 fuel.
        case 134:
          step = 135;
          if ((3 == pageState) && (2 == readSubsystems) && (selectedIds.contains(9)))
          {
            handleReply();
          } else
          {
            startCommand(getCommandWithCr(50));
            expectedPrompt = ">";
          }
          break;
        case 135:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "FuelTrimShortB1 RESULT: " + cleaned, debugLog);
          }
          fuelTrimShortB1 = cleaned;
          step = 136;
          handleReply();
          break;
        case 136:
          step = 137;
          if ((3 == pageState) && (2 == readSubsystems) && (selectedIds.contains(10)))
          {
            handleReply();
          } else
          {
            startCommand(getCommandWithCr(60));
            expectedPrompt = ">";
          }
          break;
        case 137:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "FuelTrimShortB2 RESULT: " + cleaned, debugLog);
          }
          fuelTrimShortB2 = cleaned;
          step = 138;
          handleReply();
          break;
        case 138:
          step = 139;
          if ((3 == pageState) && (2 == readSubsystems) && (selectedIds.contains(11)))
          {
            handleReply();
          } else
          {
            startCommand(getCommandWithCr(70));
            expectedPrompt = ">";
          }
          break;
        case 139:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "FuelTrimLongB1 RESULT: " + cleaned, debugLog);
          }
          fuelTrimLongB1 = cleaned;
          step = 140;
          handleReply();
          break;
        case 140:
          step = 141;
          if ((3 == pageState) && (2 == readSubsystems) && (selectedIds.contains(12)))
          {
            handleReply();
          } else
          {
            startCommand(getCommandWithCr(80));
            expectedPrompt = ">";
          }
          break;
        case 141:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "FuelTrimLongB2 RESULT: " + cleaned, debugLog);
          }
          fuelTrimLongB2 = cleaned;
          // Spec limits are read only while fuelTrimLowSpec is empty. Once it holds a value, the
          // chain skips steps 341 to 363 and goes straight to the MAF voltage at step 148.
          if (fuelTrimLowSpec.length() > 0)
          {
            step = 148;
          } else
          {
            // buffer and rawResponse are emptied here. If step 341 skips its request, step 342
            // then sees an empty reply and keeps the old limit.
            buffer = "";
            rawResponse = "";
            step = 341;
          }
          handleReply();
          break;
        case 142:
          step = 143;
          if ((3 == pageState) && (2 == readSubsystems) && (selectedIds.contains(22)))
          {
            handleReply();
          } else
          {
            startCommand(getCommandWithCr(170));
            expectedPrompt = ">";
          }
          break;
        case 143:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "IgnitionTiming RESULT: " + cleaned, debugLog);
          }
          ignitionTiming = cleaned;
          step = 345;
          handleReply();
          break;
        case 144:
          step = 145;
          if ((3 == pageState) && (2 == readSubsystems) && (selectedIds.contains(23)))
          {
            handleReply();
          } else
          {
            startCommand(getCommandWithCr(180));
            expectedPrompt = ">";
          }
          break;
        case 145:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "ThrottlePercentage RESULT: " + cleaned, debugLog);
          }
          throttlePercent = cleaned;
          step = 146;
          handleReply();
          break;
        case 146:
          step = 147;
          if ((3 == pageState) && (2 == readSubsystems) && (selectedIds.contains(24)))
          {
            handleReply();
          } else
          {
            startCommand(getCommandWithCr(190));
            expectedPrompt = ">";
          }
          break;
        case 147:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "ThrottleVoltage RESULT: " + cleaned, debugLog);
          }
          throttleVoltage = cleaned;
          step = 364;
          handleReply();
          break;
        case 148:
          step = 149;
          if ((3 == pageState) && (2 == readSubsystems) && (selectedIds.contains(19)))
          {
            handleReply();
          } else
          {
            startCommand(getCommandWithCr(150));
            expectedPrompt = ">";
          }
          break;
        case 149:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "MafVoltage RESULT: " + cleaned, debugLog);
          }
          mafVoltage = cleaned;
          step = 354;
          handleReply();
          break;
        case 150:
          step = 151;
          if ((3 == pageState) && (2 == readSubsystems) && (selectedIds.contains(28)))
          {
            handleReply();
          } else
          {
            startCommand(getCommandWithCr(230));
            expectedPrompt = ">";
          }
          break;
        case 151:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "Fuel RESULT: " + cleaned, debugLog);
          }
          fuelReading = cleaned;
          // A combined live read without the extended engine or oil options skips the injector and
          // engine speed reads and goes to vehicle speed at step 160.
          if ((3 == pageState) && (2 != readSubsystems) && !readExtendedEngine && !readOilTemp)
          {
            step = 160;
          } else
          {
            step = 152;
          }
          handleReply();
          break;
        case 152:
          if ((3 == pageState) && (2 == readSubsystems) && (selectedIds.contains(3)))
          {
            step = 154;
            handleReply();
          } else
          {
            step = 153;
            expectedPrompt = ">";
            // For ecuType 20 on a combined live read, command 25 is sent before the injector
            // request in step 153. Otherwise step 153 runs at once.
            if ((20 == ecuType) && (3 == pageState) && (2 != readSubsystems))
            {
              startCommand(getCommandWithCr(25));
            } else
            {
              handleReply();
            }
          }
          break;
        case 153:
          step = 154;
          startCommand(getCommandWithCr(240));
          expectedPrompt = ">";
          break;
        case 154:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "InjPulseB1 RESULT: " + cleaned, debugLog);
          }
          injPulseB1 = cleaned;
          // With readOilTemp on a combined read, the oil temperature (command 45) is read before
          // engine speed. For ecuType 20, command 26 is then sent before step 158.
          if ((3 == pageState) && (2 != readSubsystems) && readOilTemp)
          {
            step = 167;
            handleReply();
          } else
          {
            step = 158;
            expectedPrompt = ">";
            if ((20 == ecuType) && (3 == pageState) && (2 != readSubsystems))
            {
              startCommand(getCommandWithCr(26));
            } else
            {
              handleReply();
            }
          }
          break;
        case 156:
          step = 157;
          if ((3 == pageState) && (2 == readSubsystems) && (selectedIds.contains(3)))
          {
            handleReply();
          } else
          {
            startCommand(getCommandWithCr(241));
            expectedPrompt = ">";
          }
          break;
        case 157:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "InjPulseB2 RESULT: " + cleaned, debugLog);
          }
          injPulseB2 = cleaned;
          step = 366;
          handleReply();
          break;
        case 158:
          step = 159;
          if ((3 == pageState) && (2 == readSubsystems) && (selectedIds.contains(1)))
          {
            handleReply();
          } else
          {
            startCommand(getCommandWithCr(250));
            expectedPrompt = ">";
          }
          break;
        case 159:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "EngSpeed RESULT: " + cleaned, debugLog);
          }
          engineSpeed = cleaned;
          // Page 9 repeats the engine speed read for the power balance test. The lowest rpm seen
          // is kept and shown with the current rpm in the dialog title.
          if (9 == pageState)
          {
            // empty parameter page, only the engine speed is of interest here
            pageData.put(1100, "046  0: 61 01 00 00 00 00  1: 00 00 00 00 00 00 00  2: 00 00 00 00 00 FF 00  3: 00 00 00 00 00 00 00  4: 00 00 00 00 00 00 00  5: 00 00 00 00 00 00 00  6: 00 00 00 00 00 00 00  7: 00 00 00 00 00 00 00  8: 00 00 00 00 00 00 00  9: 00 00 00 00 00 00 00  A: 00 00 00 00 00 00 00");
            Sample s = new Sample(pageData, 0, "", "", "", "", "", engineSpeed, "", 0, 0, 0, 0, 0.0, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", 0.0, "");
            // powerBalanceMinRpm starts at 10000, so the first reading below that becomes the
            // minimum.
            if (s.engineRpm < powerBalanceMinRpm)
            {
              powerBalanceMinRpm = s.engineRpm;
            }
            if (null != alertDialog)
            {
              alertDialog.setTitle(String.format(getString(R.string.power_balance_title_rpm),
                  powerBalanceMinRpm, s.engineRpm));
            }
            step = 162;
          } else
          {
            step = 160;
          }
          handleReply();
          break;
        case 160:
          step = 161;
          if ((3 == pageState) && (2 == readSubsystems) && (selectedIds.contains(0)))
          {
            handleReply();
          } else
          {
            startCommand(getCommandWithCr(260));
            expectedPrompt = ">";
          }
          break;
        case 161:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "VehicleSpeed RESULT: " + cleaned, debugLog);
          }
          vehicleSpeed = cleaned;
          if ((3 == pageState) && (2 != readSubsystems) && (readExtendedEngine))
          {
            step = 170;
          } else
          {
            step = 164;
          }
          handleReply();
          break;
        case 162:
          // powerBalanceCylinder -1 ends the test. Otherwise command 340 is sent with the cylinder
          // number and the loop returns to engine speed at step 158. The test keeps running until
          // the cylinder is set back to -1.
          if (-1 == powerBalanceCylinder)
          {
            expectedPrompt = "";
            reset();
          } else
          {
            startCommand(String.format(getCommandWithCr(340), powerBalanceCylinder));
            expectedPrompt = ">";
            step = 158;
          }
          break;
        case 163:
          startCommand("30026400\r");
          expectedPrompt = ">";
          step = 162;
          break;
        case 164:
          step = 165;
          if ((3 == pageState) && (2 == readSubsystems) && (selectedIds.contains(18)))
          {
            handleReply();
          } else
          {
            startCommand(getCommandWithCr(270));
            expectedPrompt = ">";
          }
          break;
        case 165:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "Maf RESULT: " + cleaned, debugLog);
          }
          massAirFlow = cleaned;
          step = 170;
          // Engine-only reads on ecuType 10 with groupReadEnabled replace the single values with
          // one group read. Step 650 defines the group and sets groupReadDone; step 651 only reads
          // it.
          if ((3 == pageState) && (2 == readSubsystems) && (10 == ecuType) && (groupReadEnabled))
          {
            if (!groupReadDone)
            {
              step = 650;
            } else
            {
              step = 651;
            }
          }
          handleReply();
          break;
        case 167:
          step = 168;
          startCommand(getCommandWithCr(45));
          expectedPrompt = ">";
          break;
        case 168:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "OilTemp RESULT: " + cleaned, debugLog);
          }
          injPulseB2 = cleaned;
          step = 158;
          expectedPrompt = ">";
          if ((20 == ecuType) && (3 == pageState) && (2 != readSubsystems))
          {
            startCommand(getCommandWithCr(26));
          } else
          {
            handleReply();
          }
          break;
        case 170:
          // Page 4 runs the DTC flag sequence in steps 191 to 194 and the freeze frame before the
          // DTC count. Other pages go straight to the DTC request at step 171.
          if (4 == pageState)
          {
            step = 191;
          } else
          {
            step = 171;
          }
          handleReply();
          break;
        case 171:
          step = 189;
          if ((3 == pageState) && (2 == readSubsystems) && (selectedIds.contains(29)))
          {
            handleReply();
          } else
          {
            sendIfAllowed(getString(R.string.obd_log_ecu_dtc), true);
            // For ecuType 20 with a DTC flag or extendedEcuDtc, the extra list is fetched first
            // through commands 25, 291 and 26 (steps 195 to 197). Only then is the count requested
            // at step 189.
            if ((20 == ecuType) && (dtcFlagSeen || extendedEcuDtc))
            {
              step = 195;
              startCommand(getCommandWithCr(25));
            } else
            {
              startCommand(getCommandWithCr(280));
            }
            expectedPrompt = ">";
          }
          break;
        case 172:
          // Freeze-frame reads go 1401, 1402, 1403, 1404 (step 187), then 1405 to 1411. Each step
          // parses the previous reply and sends the next request, and the last one returns to step
          // 171.
          freezeFrame = "";
          sendIfAllowed(getString(R.string.obd_log_reading_ff), true);
          startCommand("2214010401\r");
          expectedPrompt = ">";
          step = 173;
          break;
        case 173:
          // Only decimal digits are kept here; the later freeze-frame steps keep 0-9A-F.
          reply = cleaned.replaceAll("[^0-9]", "");
          if ((reply.length() >= 8) && (reply.substring(0, 6).equalsIgnoreCase("621401")))
          {
            freezeFrame = getString(R.string.ecu_ff_diag_trouble_code) + reply.substring(6, 8);
          }
          startCommand("2214020401\r");
          expectedPrompt = ">";
          step = 174;
          break;
        case 174:
          reply = cleaned.replaceAll("[^0-9]", "");
          if ((reply.length() >= 8) && (reply.substring(0, 6).equalsIgnoreCase("621402")))
          {
            freezeFrame = freezeFrame + reply.substring(6, 8);
          }
          startCommand("2214030401\r");
          expectedPrompt = ">";
          step = 175;
          break;
        case 175:
          reply = cleaned.replaceAll("[^0-9A-F]", "");
          if ((reply.length() >= 8) && (reply.substring(0, 6).equalsIgnoreCase("621403")))
          {
            int fuelInjStatusB1 = Integer.parseInt(reply.substring(6, 8), 16);
            // A single set bit maps to a mode label. Zero, combined bits or any other value show
            // N/A.
            String fuelInjStatusLabel = 0x01 == fuelInjStatusB1 ? "Mode5" : (0x02 == fuelInjStatusB1 ? "Mode4" : (0x04 == fuelInjStatusB1 ? "Mode3" : (0x08 == fuelInjStatusB1 ? "Mode2" : "N/A")));
            freezeFrame = freezeFrame + (getString(R.string.ecu_ff_fuel_inj_status) + " B1: " + fuelInjStatusLabel);
          }
          startCommand("2214040401\r");
          expectedPrompt = ">";
          step = 187;
          break;
        case 176:
          reply = cleaned.replaceAll("[^0-9A-F]", "");
          if ((reply.length() >= 8) && (reply.substring(0, 6).equalsIgnoreCase("621405")))
          {
            int diffCalcLoadValue = Integer.parseInt(reply.substring(6, 8), 16);
            // Load in percent with integer arithmetic: 0xFF gives 100 and 0x80 gives 50.
            freezeFrame = freezeFrame + (String.format(getString(R.string.ecu_ff_calc_load_value), (int) (diffCalcLoadValue * 100 / 255)));
          }
          startCommand("2214060401\r");
          expectedPrompt = ">";
          step = 177;
          break;
        case 177:
          reply = cleaned.replaceAll("[^0-9A-F]", "");
          if ((reply.length() >= 8) && (reply.substring(0, 6).equalsIgnoreCase("621406")))
          {
            // Offset of 40: 0x5A (90) gives 50.
            int diffEngineCoolantTemp = Integer.parseInt(reply.substring(6, 8), 16) - 40;
            freezeFrame = freezeFrame + (String.format(getString(R.string.ecu_ff_engine_coolant_temperature), diffEngineCoolantTemp));
          }
          startCommand("2214070401\r");
          expectedPrompt = ">";
          step = 178;
          break;
        case 178:
          reply = cleaned.replaceAll("[^0-9A-F]", "");
          if ((reply.length() >= 8) && (reply.substring(0, 6).equalsIgnoreCase("621407")))
          {
            // Scaled by 200/256 with integer arithmetic: 0x80 gives 100 and 0x40 gives 50.
            int diffLongTermFT = (int) (Integer.parseInt(reply.substring(6, 8), 16) * 200 / 256);
            freezeFrame = freezeFrame + (String.format("%s B1: %d%%", getString(R.string.ecu_ff_long_term_fuel_trim), diffLongTermFT));
          }
          startCommand("2214080401\r");
          expectedPrompt = ">";
          step = 179;
          break;
        case 179:
          reply = cleaned.replaceAll("[^0-9A-F]", "");
          if ((reply.length() >= 8) && (reply.substring(0, 6).equalsIgnoreCase("621408")))
          {
            int diffLongTermFT2 = (int) (Integer.parseInt(reply.substring(6, 8), 16) * 200 / 256);
            freezeFrame = freezeFrame + (String.format("%s B2: %d%%", getString(R.string.ecu_ff_long_term_fuel_trim), diffLongTermFT2));
          }
          startCommand("2214090401\r");
          expectedPrompt = ">";
          step = 180;
          break;
        case 180:
          reply = cleaned.replaceAll("[^0-9A-F]", "");
          if ((reply.length() >= 8) && (reply.substring(0, 6).equalsIgnoreCase("621409")))
          {
            int diffShortTermFT1 = (int) (Integer.parseInt(reply.substring(6, 8), 16) * 200 / 256);
            freezeFrame = freezeFrame + (String.format("%s B1: %d%%", getString(R.string.ecu_ff_short_term_fuel_trim), diffShortTermFT1));
          }
          startCommand("22140A0401\r");
          expectedPrompt = ">";
          step = 181;
          break;
        case 181:
          reply = cleaned.replaceAll("[^0-9A-F]", "");
          if ((reply.length() >= 8) && (reply.substring(0, 6).equalsIgnoreCase("62140A")))
          {
            int diffShortTermFT2 = (int) (Integer.parseInt(reply.substring(6, 8), 16) * 200 / 256);
            freezeFrame = freezeFrame + (String.format("%s B2: %d%%", getString(R.string.ecu_ff_short_term_fuel_trim), diffShortTermFT2));
          }
          startCommand("22140B0401\r");
          expectedPrompt = ">";
          step = 182;
          break;
        case 182:
          reply = cleaned.replaceAll("[^0-9A-F]", "");
          if ((reply.length() >= 8) && (reply.substring(0, 6).equalsIgnoreCase("62140B")))
          {
            // Scaled by 64: 0x0C gives 768.
            int diffEngineSpeed = Integer.parseInt(reply.substring(6, 8), 16) * 64;
            freezeFrame = freezeFrame + (String.format(getString(R.string.ecu_ff_engine_speed), diffEngineSpeed));
          }
          startCommand("22140C0401\r");
          expectedPrompt = ">";
          step = 183;
          break;
        case 183:
          reply = cleaned.replaceAll("[^0-9A-F]", "");
          if ((reply.length() >= 8) && (reply.substring(0, 6).equalsIgnoreCase("62140C")))
          {
            // Integer division by 4 drops the remainder: 0x0B gives 2.
            int diffMAF = Integer.parseInt(reply.substring(6, 8), 16) / 4;
            freezeFrame = freezeFrame + (String.format("+%d", diffMAF));
          }
          startCommand("22140D0401\r");
          expectedPrompt = ">";
          step = 184;
          break;
        case 184:
          reply = cleaned.replaceAll("[^0-9A-F]", "");
          if ((reply.length() >= 8) && (reply.substring(0, 6).equalsIgnoreCase("62140D")))
          {
            int diffVehicleSpeed = Integer.parseInt(reply.substring(6, 8), 16);
            freezeFrame = freezeFrame + (String.format(getString(R.string.ecu_ff_vehicle_speed), diffVehicleSpeed));
          }
          startCommand("2214100401\r");
          expectedPrompt = ">";
          step = 185;
          break;
        case 185:
          reply = cleaned.replaceAll("[^0-9A-F]", "");
          if ((reply.length() >= 8) && (reply.substring(0, 6).equalsIgnoreCase("621410")))
          {
            // Scaled by 32/256 in floating point: 0x40 gives 8.0.
            double diffBaseFuelSchedule = (Integer.parseInt(reply.substring(6, 8), 16) * 32.0 / 256.0);
            freezeFrame = freezeFrame + (String.format(getString(R.string.ecu_ff_base_fuel_schedule), diffBaseFuelSchedule));
          }
          startCommand("2214110401\r");
          expectedPrompt = ">";
          step = 186;
          break;
        case 186:
          reply = cleaned.replaceAll("[^0-9A-F]", "");
          if ((reply.length() >= 8) && (reply.substring(0, 6).equalsIgnoreCase("621411")))
          {
            // Offset of 50: 0x5A gives 40.
            int diffIntakeAirTemp = Integer.parseInt(reply.substring(6, 8), 16) - 50;
            freezeFrame = freezeFrame + (String.format(getString(R.string.ecu_ff_intake_air_temperature), diffIntakeAirTemp));
          }
          step = 171;
          handleReply();
          break;
        case 187:
          reply = cleaned.replaceAll("[^0-9A-F]", "");
          if ((reply.length() >= 8) && (reply.substring(0, 6).equalsIgnoreCase("621404")))
          {
            int fuelInjStatusB2 = Integer.parseInt(reply.substring(6, 8), 16);
            String fuelInjStatusLabel = 0x01 == fuelInjStatusB2 ? "Mode5" : (0x02 == fuelInjStatusB2 ? "Mode4" : (0x04 == fuelInjStatusB2 ? "Mode3" : (0x08 == fuelInjStatusB2 ? "Mode2" : "N/A")));
            freezeFrame = freezeFrame + (getString(R.string.ecu_ff_fuel_inj_status) + " B2: " + fuelInjStatusLabel);
          }
          startCommand("2214050401\r");
          expectedPrompt = ">";
          step = 176;
          break;
        case 189:
          expectedPrompt = "";
          step = 0;
          if (!liveStarted)
          {
            forwardMessage(11, "ECU DTC RESULT: " + cleaned, debugLog);
          }
          if (matchesResponsePrefix(cleaned, lookupCode(280)))
          {
            // Counts above 128 have 128 removed, so 0x83 gives 3. The count from step 196 is then
            // added.
            ecuDtcCount = parseHexValue(cleaned, lookupCode(280), 1);
            if (ecuDtcCount > 128)
            {
              ecuDtcCount -= 128;
            }
            ecuDtcCount += ecuDtcOffset;
            if (!liveStarted)
            {
              if (ecuDtcCount == 0)
              {
                flushListener();
                sendIfAllowed(getString(R.string.no_ecu_dtc), true);
              } else
              {
                String dtcsFound = formatDataWords(cleaned, lookupCode(280), -1, 20);
                flushListener();
                sendIfAllowed(getString(R.string.ecu_ff_start) + freezeFrame + getString(R.string.ecu_ff_end), true);
                if (10 == ecuType)
                {
                  sendIfAllowed(String.format(getString(R.string.ecu_dtc_detected_list), ecuDtcCount, dtcsFound), true);
                } else if (20 == ecuType)
                {
                  // For ecuType 20 only the count is reported here. The list is fetched at step
                  // 290 unless a clear is pending.
                  flushListener();
                  sendIfAllowed(String.format(getString(R.string.ecu_dtc_detected), ecuDtcCount), true);
                  if (2 != ecuDtcClearRequest)
                  {
                    step = 290;
                  }
                }
                sendIfAllowed(getString(R.string.howto_clear_ecu_dtc), true);
              }
            }
          } else if (!liveStarted)
          {
            sendIfAllowed(getString(R.string.unable_to_read_ecu_dtc), true);
          }

          // On page 3, engine-only reads build a sample from the empty parameter page at step 101.
          // AWD reads go on to step 200, and all others restart the CVT stage at step 50.
          if (3 == pageState)
          {
            if (2 == readSubsystems)
            {
              // rawResponse is set before the recursive call because handleReply derives cleaned
              // from it, so step 101 parses this page.
              step = 101;
              // empty parameter page
              rawResponse = "046  0: 61 01 00 00 00 00  1: 00 00 00 00 00 00 00  2: 00 00 00 00 00 FF 00  3: 00 00 00 00 00 00 00  4: 00 00 00 00 00 00 00  5: 00 00 00 00 00 00 00  6: 00 00 00 00 00 00 00  7: 00 00 00 00 00 00 00  8: 00 00 00 00 00 00 00  9: 00 00 00 00 00 00 00  A: 00 00 00 00 00 00 00";
            } else if (0 != (readSubsystems & 4))
            {
              step = 200;
            } else
            {
              step = 50;
            }
          } else
          {
            // Outside page 3, a pending clear (value 2) sends command 300, and step 190 checks the
            // result. Unless the list step is next, the session ends.
            if (2 == ecuDtcClearRequest)
            {
              ecuDtcClearRequest = 0;
              sendIfAllowed(getString(R.string.obd_log_ecu_dtc_clear), true);
              startCommand(getCommandWithCr(300));
              step = 190;
              expectedPrompt = ">";
              break;
            }
            if (290 != step)
            {
              reset();
            }
          }
          handleReply();
          break;
        case 190:
          expectedPrompt = "";
          // Only a matching reply produces a message; otherwise the session ends with no message.
          if (matchesResponsePrefix(cleaned, lookupCode(300)))
          {
            flushListener();
            sendIfAllowed(getString(R.string.dtc_clear_success), true);
          }
          reset();
          break;
        case 191:
          startCommand(getCommandWithCr(25));
          expectedPrompt = ">";
          step = 192;
          break;
        case 192:
          startCommand(getCommandWithCr(28));
          expectedPrompt = ">";
          step = 193;
          break;
        case 193:
          startCommand(getCommandWithCr(29));
          expectedPrompt = ">";
          step = 194;
          break;
        case 194:
          reply = cleaned.replaceAll("[^0-9A-F:]", "");
          // dtcFlagSeen is set when the reply, with non-hex characters removed, starts with
          // 01A0:6183.
          if ((reply.length() >= 9) && (reply.substring(0, 9).equals("01A0:6183")))
          {
            dtcFlagSeen = true;
          }
          startCommand(getCommandWithCr(26));
          expectedPrompt = ">";
          step = 172;
          break;
        case 195:
          expectedPrompt = ">";
          step = 196;
          startCommand(getCommandWithCr(291));
          break;
        case 196:
          expectedPrompt = "";
          if (matchesResponsePrefix(cleaned, lookupCode(291)))
          {
            ecuDtcOffset = parseHexValue(cleaned, lookupCode(291), 1);
            dtcList = formatDataWords(cleaned, lookupCode(291), -1, 20);
          }
          step = 197;
          startCommand(getCommandWithCr(26));
          expectedPrompt = ">";
          break;
        case 197:
          expectedPrompt = ">";
          step = 189;
          startCommand(getCommandWithCr(280));
          break;
        case 200:
          step = 201;
          expectedPrompt = ">";
          // awdProbeState chooses between two probe sequences. State 10 sends ATSP6 first; state
          // 20 adds commands 2020, 2030, 2040 and 2100 before the read at step 210.
          if (10 == awdProbeState)
          {
            startCommand("ATSP6\r");
          } else
          {
            handleReply();
          }
          break;
        case 201:
          startCommand(getCommandWithCr(2000));
          expectedPrompt = ">";
          step = 202;
          break;
        case 202:
          startCommand(getCommandWithCr(2010));
          // readStage 4 lets step 794 go straight to the AWD read on later passes.
          readStage = 4;
          expectedPrompt = ">";
          step = 203;
          break;
        case 203:
          step = 204;
          expectedPrompt = ">";
          if (20 == awdProbeState)
          {
            startCommand(getCommandWithCr(2020));
          } else
          {
            handleReply();
          }
          break;
        case 204:
          step = 205;
          expectedPrompt = ">";
          if (20 == awdProbeState)
          {
            startCommand(getCommandWithCr(2030));
          } else
          {
            handleReply();
          }
          break;
        case 205:
          step = 206;
          expectedPrompt = ">";
          if (20 == awdProbeState)
          {
            startCommand(getCommandWithCr(2040));
          } else
          {
            handleReply();
          }
          break;
        case 206:
          step = 210;
          if (20 == awdProbeState)
          {
            startCommand(getCommandWithCr(2100));
            expectedPrompt = ">";
          } else
          {
            handleReply();
          }
          break;
        case 210:
          startCommand(getCommandWithCr(2110));
          expectedPrompt = ">";
          step = 220;
          break;
        case 220:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "READAWD RESULT: " + cleaned, debugLog);
          }
          awdValue = cleaned;
          if (20 == awdProbeState)
          {
            awdValue = awdValue.replaceAll("[^0-9A-F:]", "");
            // In probe state 20 the reply must be at least 15 characters long and start with one
            // of four fixed prefixes; otherwise it is discarded.
            if ((awdValue.length() < 15) || ((!awdValue.substring(0, 9).equals("0350:6101")) && (!awdValue.substring(0, 9).equals("0320:6101")) && (!awdValue.substring(0, 9).equals("00B0:6110")) && (!awdValue.substring(0, 9).equals("0250:6101"))))
            {
              awdValue = "";
            }
            awdValue = normalizeHex(awdValue);
            // The short format keeps characters 0 to 3 and 20 to 21, six characters in all. The
            // long format keeps the first 16. Values that are too short become empty.
            if (!awdLongFormat)
            {
              if (awdValue.length() < 25)
              {
                awdValue = "";
              } else
              {
                awdValue = awdValue.substring(0, 4) + awdValue.substring(20, 22);
              }
            } else
            {
              if (awdValue.length() < 16)
              {
                awdValue = "";
              } else
              {
                awdValue = awdValue.substring(0, 16);
              }
            }
          }
          if (matchesResponsePrefix(awdValue, lookupCode(2110)))
          {
            awdReadOk = true;
          }
          // AWD-only reads with a good reply build the sample from the empty parameter page.
          // Otherwise the flow returns to step 50, sending command 2050 first in state 20, and a
          // failed read flips the probe state between 10 and 20.
          if ((4 == readSubsystems) && awdReadOk)
          {
            // Set before the recursive call, because step 101 reads cleaned from rawResponse.
            step = 101;
            // empty parameter page
            rawResponse = "046  0: 61 01 00 00 00 00  1: 00 00 00 00 00 00 00  2: 00 00 00 00 00 FF 00  3: 00 00 00 00 00 00 00  4: 00 00 00 00 00 00 00  5: 00 00 00 00 00 00 00  6: 00 00 00 00 00 00 00  7: 00 00 00 00 00 00 00  8: 00 00 00 00 00 00 00  9: 00 00 00 00 00 00 00  A: 00 00 00 00 00 00 00";
          } else
          {
            step = 50;
            if (20 == awdProbeState)
            {
              expectedPrompt = ">";
              startCommand(getCommandWithCr(2050));
              if (!awdReadOk)
              {
                awdProbeState = 10 == awdProbeState ? 20 : 10;
              }
              break;
            }
            if (!awdReadOk)
            {
              awdProbeState = 10 == awdProbeState ? 20 : 10;
            }
          }
          handleReply();
          break;
        case 230:
          sendIfAllowed(getString(R.string.obd_log_reading), true);
          startCommand(getCommandWithCr(1095));
          expectedPrompt = ">";
          step = 240;
          break;
        case 240:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "READ ENGINE BRAKE (PARAMS) RESULT: " + cleaned, debugLog);
          }
          // A pending adjustment (value 2) writes the chosen level as 3B010 followed by the level,
          // and step 241 expects a reply starting with 7B01. Otherwise the level is read, the
          // session ends and the dialog opens with that level.
          if (2 == engineBrakeRequest)
          {
            engineBrakeRequest = 0;
            sendIfAllowed(getString(R.string.obd_log_cvt_engine_brake_adj), true);
            startCommand("3B010" + Integer.toString(engineBrakeLevel) + "\r");
            expectedPrompt = ">";
            step = 241;
          } else
          {
            // Type 11 reads the level from the reply directly. Other types parse it through a
            // Sample built with the reply as page 1100, and use -1 when that Sample is invalid.
            if (11 == cvtType)
            {
              engineBrakeLevel = parseHexValue(cleaned, lookupCode(1095), 1);
            } else
            {
              pageData.put(1100, cleaned);
              Sample latest = new Sample(pageData, 0, "", "", "", "", "", "", "", 0, 0, 0, 0, 0.0, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", 0.0, "");
              if (latest.isValid())
              {
                engineBrakeLevel = latest.engineBrakeLevel;
              } else
              {
                engineBrakeLevel = -1;
              }
            }
            reset();
            showEngineBrakeDialog();
          }
          break;
        case 241:
          expectedPrompt = "";
          if (matchesResponsePrefix(cleaned, "7B01"))
          {
            flushListener();
            sendIfAllowed(getString(R.string.engine_brake_level_adjustment_success), true);
          } else
          {
            sendIfAllowed(getString(R.string.engine_brake_level_adjustment_failed), true);
          }
          reset();
          break;
        case 249:
          // With dtcHistoryIndex at 0 only the first request is sent. Each later entry parses the
          // reply to the previous request, so five requests give five parsed lines.
          if (dtcHistoryIndex > 0)
          {
            expectedPrompt = "";
            String reply2 = cleaned.replaceAll("[^0-9A-F:]", "");
            if ((relaxedChecks) || (matchesAddressPrefix(reply2, "042")))
            {
              reply2 = joinFrames(reply2);
              if ((startsWithAnyPrefix(reply2, "61")) && (-1 != extractHexInt(reply2, "9_3")))
              {
                // The store time is a two-byte count divided by 6; for example 0x0258 (600) gives
                // 100.0.
                double storeTimeMin = (Integer.parseInt(extractHexByte(reply2, "9_0") + extractHexByte(reply2, "9_1"), 16) / 6.0d);
                String cvtDtc = extractHexByte(reply2, "9_2") + extractHexByte(reply2, "9_3");
                if (4 == cvtDtc.length())
                {
                  cvtDtcHistory = cvtDtcHistory + appendDtcDescription(decodeDtc(cvtDtc));
                  // Entries of 0000 and FFFF get no store time.
                  if ((!cvtDtc.equalsIgnoreCase("0000")) && (!cvtDtc.equalsIgnoreCase("FFFF")))
                  {
                    cvtDtcHistory += " " + String.format(getString(R.string.cvt_info_dtc_store_time), storeTimeMin);
                  }
                } else
                {
                  cvtDtcHistory += getString(R.string.cvt_info_no_data);
                }
              } else
              {
                cvtDtcHistory += getString(R.string.cvt_info_no_data);
              }
            } else
            {
              cvtDtcHistory += getString(R.string.cvt_info_no_data);
            }
            cvtDtcHistory += "\n";
          }
          if (dtcHistoryIndex < 5)
          {
            sendIfAllowed(getString(R.string.obd_log_cvt_dtc_history), true);
            // History slots start at 2, or at 6 for type 15. For example, five requests read slots
            // 2 to 6.
            int j = 2;
            if (15 == cvtType)
            {
              j = 6;
            }
            startCommand(String.format(getCommandWithCr(1035), j + dtcHistoryIndex));
            expectedPrompt = ">";
            step = 249;
            dtcHistoryIndex += 1;
            break;
          }
          // FFFF entries are shown as 0000.
          cvtDtcHistory = cvtDtcHistory.replaceAll("FFFF", "0000");
          step = 250;
          handleReply();
          break;
        case 250:
          startCommand(getCommandWithCr(1030));
          expectedPrompt = ">";
          step = 255;
          break;
        case 255:
          tcmPartNumber = "";
          // The part number request depends on the type: 2180 and then 2183 for types 10, 11, 15
          // and 40; 1A9C for types 20, 25, 30 and 90; 1A8A for types 60 and 70. Other types skip
          // to the calibration read at step 260.
          if ((10 == cvtType) || (11 == cvtType) || (40 == cvtType) || (15 == cvtType))
          {
            expectedPrompt = ">";
            startCommand("2180\r");
            step = 256;
          } else if ((20 == cvtType) || (25 == cvtType) || (30 == cvtType) || (90 == cvtType))
          {
            expectedPrompt = ">";
            startCommand("1A9C\r");
            step = 258;
          } else if ((60 == cvtType) || (70 == cvtType))
          {
            expectedPrompt = ">";
            startCommand("1A8A\r");
            step = 259;
          } else
          {
            step = 260;
            handleReply();
          }
          break;
        case 256:
        {
          String reply3 = cleaned.replaceAll("[^0-9A-F:]", "");
          if ((relaxedChecks) || (matchesAddressPrefix(reply3, "01A")))
          {
            reply3 = joinFrames(reply3);
            if ((startsWithAnyPrefix(reply3, "61")) && (-1 != extractHexInt(reply3, "1_1")))
            {
              String partNumber = "310**-" + hexToAscii(reply3, 2, 5);
              // An all-zero result counts as missing, and step 257 then tries 2183 with a
              // different prefix.
              if (!partNumber.equals("310**-00000"))
              {
                tcmPartNumber = String.format(Locale.US, "\n" + getString(R.string.cvt_info_tcm_partnumber), partNumber);
              }
            }
          }
          if (tcmPartNumber.length() == 0)
          {
            expectedPrompt = ">";
            startCommand("2183\r");
            step = 257;
            break;
          }
          step = 260;
          handleReply();
          break;
        }
        case 257:
        {
          String reply4 = cleaned.replaceAll("[^0-9A-F:]", "");
          if (!relaxedChecks && !matchesAddressPrefix(reply4, "01A"))
          {
            tcmPartNumber = "";
          } else
          {
            reply4 = joinFrames(reply4);
            if ((startsWithAnyPrefix(reply4, "61")) && (-1 != extractHexInt(reply4, "1_1")))
            {
              String partNumber = "31036-" + hexToAscii(reply4, 2, 5);
              tcmPartNumber = String.format(Locale.US, "\n" + getString(R.string.cvt_info_tcm_partnumber), partNumber);
            } else
            {
              tcmPartNumber = "";
            }
          }
          step = 260;
          handleReply();
          break;
        }
        case 258:
        {
          String reply5 = cleaned.replaceAll("[^0-9A-F:]", "");
          if (!relaxedChecks && !matchesAddressPrefix(reply5, "015"))
          {
            tcmPartNumber = "";
          } else
          {
            reply5 = joinFrames(reply5);
            if ((startsWithAnyPrefix(reply5, "5A")) && (-1 != extractHexInt(reply5, "3_0")))
            {
              String partNumber = hexToAscii(reply5, 11, 10);
              tcmPartNumber = String.format(Locale.US, "\n" + getString(R.string.cvt_info_tcm_partnumber), partNumber);
            } else
            {
              tcmPartNumber = "";
            }
          }
          step = 260;
          handleReply();
          break;
        }
        case 259:
        {
          String reply6 = cleaned.replaceAll("[^0-9A-F:]", "");
          if (!relaxedChecks && !matchesAddressPrefix(reply6, "012"))
          {
            tcmPartNumber = "";
          } else
          {
            reply6 = joinFrames(reply6);
            if ((startsWithAnyPrefix(reply6, "5A")) && (-1 != extractHexInt(reply6, "1_6")))
            {
              String partNumber = hexToAscii(reply6, 2, 11);
              tcmPartNumber = String.format(Locale.US, "\n" + getString(R.string.cvt_info_tcm_partnumber), partNumber);
            } else
            {
              tcmPartNumber = "";
            }
          }
          step = 260;
          handleReply();
          break;
        }
        case 260:
          sendIfAllowed(getString(R.string.obd_log_cvt_calibration), true);
          startCommand(getCommandWithCr(1040));
          expectedPrompt = ">";
          step = 261;
          break;
        case 261:
        {
          expectedPrompt = "";
          String counterReply = cleaned.replaceAll("[^0-9A-F:]", "");
          if ((relaxedChecks) || (matchesAddressPrefix(counterReply, "026;052;060")))
          {
            counterReply = joinFrames(counterReply);
            if ((startsWithAnyPrefix(counterReply, "61")) && (-1 != extractHexInt(counterReply, "3_1")))
            {
              // Twelve bytes are joined and then split into groups of four characters; for example
              // "0123456789AB" becomes "0123 4567 89AB ".
              calibrationText = extractHexByte(counterReply, "0_2") + extractHexByte(counterReply, "0_3") + extractHexByte(counterReply, "0_4") + extractHexByte(counterReply, "0_5") + extractHexByte(counterReply, "1_0") + extractHexByte(counterReply, "1_1") + extractHexByte(counterReply, "1_2") + extractHexByte(counterReply, "1_3") + extractHexByte(counterReply, "1_4") + extractHexByte(counterReply, "1_5") + extractHexByte(counterReply, "1_6") + extractHexByte(counterReply, "2_0");
              calibrationText = calibrationText.replaceAll("(....)", "$1 ");
              calibrationText += String.format(Locale.US, " (%s %s %s %s)", extractHexByte(counterReply, "2_2"), extractHexByte(counterReply, "2_4"), extractHexByte(counterReply, "2_6"), extractHexByte(counterReply, "3_1"));
            } else
            {
              calibrationText = getString(R.string.no_data_please_try_again);
            }
          } else
          {
            calibrationText = getString(R.string.no_data_please_try_again);
          }
          step = 270;
          handleReply();
          break;
        }
        case 270:
          startCommand(getCommandWithCr(1050));
          expectedPrompt = ">";
          step = 280;
          break;
        case 280:
        {
          expectedPrompt = "";
          // Set even when the report cannot be parsed, so page 3 does not retry it.
          cvtReportDone = true;
          String fuelReply = cleaned.replaceAll("[^0-9A-F:]", "");
          if ((relaxedChecks) || (matchesAddressPrefix(fuelReply, "01C;025;024;0FF")))
          {
            fuelReply = joinFrames(fuelReply);
            if ((startsWithAnyPrefix(fuelReply, "61")) && (-1 != extractHexInt(fuelReply, "4_0")))
            {
              // Each word is the high byte times 256 plus the low byte. Times are divided by 6;
              // for example 0x0258 gives 100.0.
              int wordAt02 = extractHexInt(fuelReply, "0_2") * 256 + extractHexInt(fuelReply, "0_3");
              int byteAt14 = extractHexInt(fuelReply, "1_4");
              int wordAt10 = extractHexInt(fuelReply, "1_0") * 256 + extractHexInt(fuelReply, "1_1");
              int wordAt36 = extractHexInt(fuelReply, "3_6") * 256 + extractHexInt(fuelReply, "4_0");
              timeValue = (wordAt10 / 6.0d);
              double secondTimeValue = (wordAt36 / 6.0d);
              String cvtReport = String.format(getString(R.string.cvt_info_report), calibrationText, cvtDtcHistory, byteAt14, wordAt02, timeValue, secondTimeValue);
              // A second time below 0.01 is marked as no data.
              if (secondTimeValue < 0.01d)
              {
                cvtReport += " (" + getString(R.string.cvt_info_no_data) + ")";
              }
              cvtReport += tcmPartNumber;
              if (!liveStarted)
              {
                forwardMessage(1, cvtReport, debugLog);
                flushListener();
                sendIfAllowed(cvtReport, true);
              }
            } else if (!liveStarted)
            {
              sendIfAllowed(getString(R.string.no_data_please_try_again), true);
            }
          } else if (!liveStarted)
          {
            sendIfAllowed(getString(R.string.no_data_please_try_again), true);
          }
          if (3 == pageState)
          {
            step = 70;
            handleReply();
          } else
          {
            reset();
          }
          break;
        }
        case 290:
          startCommand(getCommandWithCr(290));
          expectedPrompt = ">";
          step = 291;
          break;
        case 291:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "ECU DTC LIST RESULT: " + cleaned, debugLog);
          }
          if (matchesResponsePrefix(cleaned, lookupCode(290)) && !liveStarted)
          {
            String dtcsFound = formatDataWords(cleaned, lookupCode(290), -1, 10);
            flushListener();
            sendIfAllowed(String.format(getString(R.string.ecu_dtc_detected_list), ecuDtcCount, dtcsFound + dtcList), true);
            sendIfAllowed(getString(R.string.howto_clear_ecu_dtc), true);
          }
          // Step 0 ends the flow here without sending anything further.
          step = 0;
          break;
        case 300:
          startCommand(getCommandWithCr(310));
          expectedPrompt = ">";
          step = 302;
          break;
        case 302:
          sendIfAllowed(getString(R.string.obd_log_reading), true);
          // The raw value is scaled by 12.5; for example 0x3C (60) gives 750 rpm.
          targetIdleRpm = (int) (parseHexValue(cleaned, lookupCode(310), 1) * 12.5);
          startCommand(getCommandWithCr(311));
          expectedPrompt = ">";
          step = 303;
          break;
        case 303:
        {
          int ep = parseHexValue(cleaned, lookupCode(311), 1);
          String prohibitionBits = "";
          // Each line tests a single bit of the reply value.
          prohibitionBits += "CLSD THL POS: " + ((0 != (ep & 0x01)) ? "ON" : "OFF");
          prohibitionBits += "\nP/N POSI SW: " + ((0 != (ep & 0x04)) ? "ON" : "OFF");
          prohibitionBits += "\nPW/ST SIGNAL: " + ((0 != (ep & 0x08)) ? "ON" : "OFF");
          prohibitionBits += "\nAIR COND SIG: " + ((0 != (ep & 0x10)) ? "ON" : "OFF");
          prohibitionBits += "\nLOAD SIGNAL: " + ((0 != (ep & 0x20)) ? "ON" : "OFF");
          sendIfAllowed(prohibitionBits, true);
          if (!liveStarted)
          {
            forwardMessage(1, prohibitionBits, debugLog);
          }
          startCommand(getCommandWithCr(312));
          expectedPrompt = ">";
          step = 304;
          break;
        }
        case 304:
        {
          int av = parseHexValue(cleaned, lookupCode(312), 1);
          String learnStatus = "";
          learnStatus += "A/V LEARN: " + ((0 != (av & 0x40)) ? "CMPLT" : "INCMP");
          sendIfAllowed(learnStatus, true);
          if (!liveStarted)
          {
            forwardMessage(1, learnStatus, debugLog);
          }
          startCommand(getCommandWithCr(313));
          expectedPrompt = ">";
          step = 305;
          break;
        }
        case 305:
        {
          int isc = parseHexValue(cleaned, lookupCode(313), 1);
          String idleMode = "IDLE MODE: " + ((0 != (isc & 0x02)) ? "ON" : "OFF");
          sendIfAllowed(idleMode, true);
          if (!liveStarted)
          {
            forwardMessage(1, idleMode, debugLog);
          }
          startCommand(getCommandWithCr(314));
          expectedPrompt = ">";
          step = 306;
          break;
        }
        case 306:
        {
          int ps = parseHexValue(cleaned, lookupCode(314), 1);
          String psState = "";
          psState += "THRTL RELAY: " + ((0 != (ps & 0x10)) ? "ON" : "OFF");
          psState += "\nCOLD START/V: " + ((0 != (ps & 0x20)) ? "ON" : "OFF");
          sendIfAllowed(psState, true);
          if (!liveStarted)
          {
            forwardMessage(1, psState, debugLog);
          }
          startCommand(getCommandWithCr(315));
          expectedPrompt = ">";
          step = 307;
          break;
        }
        case 307:
        {
          int cooling = parseHexValue(cleaned, lookupCode(315), 1);
          String coolingState = "";
          // Any bit of 0x30 means the fan is running. 0x10 set shows HIGH; 0x20 alone shows LOW.
          coolingState += "COOLING FAN: " + ((0 != (cooling & 0x30)) ? (0 != (cooling & 0x10) ? "HIGH" : "LOW") : "OFF");
          sendIfAllowed(coolingState, true);
          if (!liveStarted)
          {
            forwardMessage(1, coolingState, debugLog);
          }
          startCommand(getCommandWithCr(316));
          expectedPrompt = ">";
          step = 308;
          break;
        }
        case 308:
        {
          int sr = parseHexValue(cleaned, lookupCode(316), 1);
          String srStatus = "SRT STATUS: CATALYST: " + ((0 != (sr & 0x01)) ? "CMPLT" : "INCMP");
          srStatus += "\nSRT STATUS: EVAP SYSTEM: " + ((0 != (sr & 0x04)) ? "CMPLT" : "INCMP");
          srStatus += "\nSRT STATUS: HO2S: " + ((0 != (sr & 0x20)) ? "CMPLT" : "INCMP");
          srStatus += "\nSRT STATUS: HO2S HTR: " + ((0 != (sr & 0x40)) ? "CMPLT" : "INCMP");
          sendIfAllowed(srStatus, true);
          if (!liveStarted)
          {
            forwardMessage(1, srStatus, debugLog);
          }
          startCommand(getCommandWithCr(320));
          expectedPrompt = ">";
          step = 310;
          break;
        }
        case 310:
          expectedPrompt = "";
          idleRpmReading = (int) (parseHexValue(cleaned, lookupCode(320), 1) * 12.5);
          // A write needs idleRpmRequest 2 and a choice of 0 or more. The rpm is converted back to
          // the raw unit with truncation: 750 gives 60, and 760 also gives 60.
          if ((2 == idleRpmRequest) && (idleRpmChoice >= 0))
          {
            idleRpmRequest = 0;
            startCommand(String.format(getCommandWithCr(380), (int) (idleRpmChoice / 12.5)));
            expectedPrompt = ">";
            step = 320;
          } else
          {
            reset();
            showIdleAdjustDialog();
          }
          break;
        case 320:
          reply = cleaned.replaceAll("[^0-9A-F]", "");
          if (matchesResponsePrefix(reply, lookupCode(380)))
          {
            sendIfAllowed("OK", true);
            startCommand(String.format(getCommandWithCr(390), (int) (idleRpmChoice / 12.5)));
            expectedPrompt = ">";
            step = 330;
            break;
          }
          // A match at index 0 counts the same as no match. When A3 or 22 appears later in the
          // reply, the preconditions message is shown instead.
          if ((reply.indexOf("A3") <= 0) && (reply.indexOf("22") <= 0))
          {
            sendIfAllowed(getString(R.string.failed_make_sure_engine_warm), true);
          } else
          {
            sendIfAllowed(getString(R.string.failed_engine_adjustment_preconditions_not_met), true);
          }
          expectedPrompt = "";
          // For ecuType 20, command 405 is tried, and step 340 checks its reply against the code
          // for command 400.
          if (20 == ecuType)
          {
            startCommand(String.format(getCommandWithCr(405), (int) (idleRpmChoice / 12.5)));
            expectedPrompt = ">";
            step = 340;
          }
          break;
        case 330:
          reply = cleaned.replaceAll("[^0-9A-F]", "");
          if (matchesResponsePrefix(reply, lookupCode(390)))
          {
            sendIfAllowed("OK", true);
            startCommand(String.format(getCommandWithCr(400), (int) (idleRpmChoice / 12.5)));
            expectedPrompt = ">";
            step = 340;
          } else
          {
            sendIfAllowed(getString(R.string.failed_make_sure_engine_warm), true);
            expectedPrompt = "";
            reset();
          }
          break;
        case 340:
          reply = cleaned.replaceAll("[^0-9A-F]", "");
          if (matchesResponsePrefix(reply, lookupCode(400)))
          {
            flushListener();
            sendIfAllowed(getString(R.string.idle_rpm_adjusted_successfully), true);
          } else
          {
            sendIfAllowed(getString(R.string.failed_make_sure_engine_warm), true);
          }
          expectedPrompt = "";
          reset();
          break;
        case 341:
          step = 342;
          if ((3 == pageState) && (2 == readSubsystems) && (selectedIds.contains(13)))
          {
            handleReply();
          } else
          {
            startCommand(getCommandWithCr(90));
            expectedPrompt = ">";
          }
          break;
        case 342:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "fuel trim spec limit low RESULT: " + cleaned, debugLog);
          }
          if (cleaned.length() > 0)
          {
            fuelTrimLowSpec = cleaned;
          }
          step = 343;
          handleReply();
          break;
        case 343:
          step = 344;
          if ((3 == pageState) && (2 == readSubsystems) && (selectedIds.contains(14)))
          {
            handleReply();
          } else
          {
            startCommand(getCommandWithCr(100));
            expectedPrompt = ">";
          }
          break;
        case 344:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "fuel trim spec limit high RESULT: " + cleaned, debugLog);
          }
          if (cleaned.length() > 0)
          {
            fuelTrimHighSpec = cleaned;
          }
          step = 356;
          handleReply();
          break;
        case 345:
          step = 346;
          if ((3 == pageState) && (2 == readSubsystems) && (selectedIds.contains(5)))
          {
            handleReply();
          } else
          {
            startCommand(getCommandWithCr(101));
            expectedPrompt = ">";
          }
          break;
        case 346:
          expectedPrompt = "";
          pid1225 = cleaned;
          step = 347;
          handleReply();
          break;
        case 347:
          step = 348;
          if ((3 == pageState) && (2 == readSubsystems) && (selectedIds.contains(6)))
          {
            handleReply();
          } else
          {
            startCommand(getCommandWithCr(102));
            expectedPrompt = ">";
          }
          break;
        case 348:
          expectedPrompt = "";
          pid1226 = cleaned;
          step = 349;
          handleReply();
          break;
        case 349:
          step = 350;
          if ((3 == pageState) && (2 == readSubsystems) && (selectedIds.contains(7)))
          {
            handleReply();
          } else
          {
            startCommand(getCommandWithCr(103));
            expectedPrompt = ">";
          }
          break;
        case 350:
          expectedPrompt = "";
          pid111A = cleaned;
          step = 351;
          handleReply();
          break;
        case 351:
          step = 352;
          if ((3 == pageState) && (2 == readSubsystems) && (selectedIds.contains(8)))
          {
            handleReply();
          } else
          {
            startCommand(getCommandWithCr(104));
            expectedPrompt = ">";
          }
          break;
        case 352:
          expectedPrompt = "";
          pid111B = cleaned;
          step = 144;
          handleReply();
          break;
        case 354:
          step = 355;
          if ((3 == pageState) && (2 == readSubsystems) && (selectedIds.contains(15)))
          {
            handleReply();
          } else
          {
            startCommand(getCommandWithCr(160));
            expectedPrompt = ">";
          }
          break;
        case 355:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "base fuel schedule RESULT: " + cleaned, debugLog);
          }
          baseFuelSchedule = cleaned;
          step = 142;
          handleReply();
          break;
        case 356:
          step = 357;
          if ((3 == pageState) && (2 == readSubsystems) && (selectedIds.contains(16)))
          {
            handleReply();
          } else
          {
            startCommand(getCommandWithCr(110));
            expectedPrompt = ">";
          }
          break;
        case 357:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "base fuel schedule spec limit low RESULT: " + cleaned, debugLog);
          }
          if (cleaned.length() > 0)
          {
            baseFuelLowSpec = cleaned;
          }
          step = 358;
          handleReply();
          break;
        case 358:
          step = 359;
          if ((3 == pageState) && (2 == readSubsystems) && (selectedIds.contains(17)))
          {
            handleReply();
          } else
          {
            startCommand(getCommandWithCr(120));
            expectedPrompt = ">";
          }
          break;
        case 359:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "base fuel schedule spec limit high RESULT: " + cleaned, debugLog);
          }
          if (cleaned.length() > 0)
          {
            baseFuelHighSpec = cleaned;
          }
          step = 360;
          handleReply();
          break;
        case 360:
          step = 361;
          if ((3 == pageState) && (2 == readSubsystems) && (selectedIds.contains(20)))
          {
            handleReply();
          } else
          {
            startCommand(getCommandWithCr(130));
            expectedPrompt = ">";
          }
          break;
        case 361:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "MafVoltage Spec Limit Low RESULT: " + cleaned, debugLog);
          }
          if (cleaned.length() > 0)
          {
            mafVoltageLowSpec = cleaned;
          }
          step = 362;
          handleReply();
          break;
        case 362:
          step = 363;
          if ((3 == pageState) && (2 == readSubsystems) && (selectedIds.contains(21)))
          {
            handleReply();
          } else
          {
            startCommand(getCommandWithCr(140));
            expectedPrompt = ">";
          }
          break;
        case 363:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "MafVoltage Spec Limit High RESULT: " + cleaned, debugLog);
          }
          if (cleaned.length() > 0)
          {
            mafVoltageHighSpec = cleaned;
          }
          step = 148;
          handleReply();
          break;
        case 364:
          step = 365;
          if ((3 == pageState) && (2 == readSubsystems) && (selectedIds.contains(25)))
          {
            handleReply();
          } else
          {
            startCommand(getCommandWithCr(200));
            expectedPrompt = ">";
          }
          break;
        case 365:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "Calculated Load Value RESULT: " + cleaned, debugLog);
          }
          calculatedLoad = cleaned;
          step = 156;
          handleReply();
          break;
        case 366:
          step = 367;
          if ((3 == pageState) && (2 == readSubsystems) && (selectedIds.contains(26)))
          {
            handleReply();
          } else
          {
            startCommand(getCommandWithCr(210));
            expectedPrompt = ">";
          }
          break;
        case 367:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "IntVTimB1 RESULT: " + cleaned, debugLog);
          }
          intVvtB1 = cleaned;
          step = 368;
          handleReply();
          break;
        case 368:
          step = 369;
          if ((3 == pageState) && (2 == readSubsystems) && (selectedIds.contains(27)))
          {
            handleReply();
          } else
          {
            startCommand(getCommandWithCr(220));
            expectedPrompt = ">";
          }
          break;
        case 369:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "IntVTimB2 RESULT: " + cleaned, debugLog);
          }
          intVvtB2 = cleaned;
          step = 150;
          handleReply();
          break;
        case 450:
          sendIfAllowed(getString(R.string.obd_log_reading), true);
          startCommand(getCommandWithCr(330));
          expectedPrompt = ">";
          step = 455;
          break;
        case 455:
          expectedPrompt = "";
          ignitionAdvance = parseHexValue(cleaned, lookupCode(330), 1);
          // Signed byte: values above 127 wrap around, so 254 gives -2.
          if (ignitionAdvance > 127)
          {
            ignitionAdvance = ignitionAdvance - 256;
          }
          // A write needs ignitionRequest 2 and a choice of at least -8; the initial value -9
          // fails this check. Negative choices are sent as a byte, so -2 is sent as 254.
          if ((2 == ignitionRequest) && (ignitionAdvanceChoice >= -8))
          {
            ignitionRequest = 0;
            if (ignitionAdvanceChoice < 0)
            {
              ignitionAdvanceChoice += 256;
            }
            startCommand(String.format(getCommandWithCr(350), ignitionAdvanceChoice));
            expectedPrompt = ">";
            step = 460;
          } else
          {
            reset();
            showIgnitionTimingDialog();
          }
          break;
        case 460:
          reply = cleaned.replaceAll("[^0-9A-F]", "");
          if (matchesResponsePrefix(reply, lookupCode(350)))
          {
            sendIfAllowed("OK", true);
            startCommand(String.format(getCommandWithCr(360), ignitionAdvanceChoice));
            expectedPrompt = ">";
            step = 465;
            break;
          }
          if ((reply.indexOf("A3") <= 0) && (reply.indexOf("22") <= 0))
          {
            sendIfAllowed(getString(R.string.failed_make_sure_engine_warm), true);
          } else
          {
            sendIfAllowed(getString(R.string.failed_engine_adjustment_preconditions_not_met), true);
          }
          expectedPrompt = "";
          // For ecuType 20, command 375 is tried, and step 470 checks its reply against the code
          // for command 370.
          if (20 == ecuType)
          {
            startCommand(String.format(getCommandWithCr(375), ignitionAdvanceChoice));
            expectedPrompt = ">";
            step = 470;
          }
          break;
        case 465:
          reply = cleaned.replaceAll("[^0-9A-F]", "");
          if (matchesResponsePrefix(reply, lookupCode(360)))
          {
            sendIfAllowed("OK", true);
            startCommand(String.format(getCommandWithCr(370), ignitionAdvanceChoice));
            expectedPrompt = ">";
            step = 470;
          } else
          {
            sendIfAllowed(getString(R.string.failed_make_sure_engine_warm), true);
            expectedPrompt = "";
            reset();
          }
          break;
        case 470:
          reply = cleaned.replaceAll("[^0-9A-F]", "");
          if (matchesResponsePrefix(reply, lookupCode(370)))
          {
            flushListener();
            sendIfAllowed(getString(R.string.ignition_timing_adjusted_successfully), true);
          } else
          {
            sendIfAllowed(getString(R.string.failed_make_sure_engine_warm), true);
          }
          expectedPrompt = "";
          reset();
          break;
        case 500:
          // ecuType 10 learning sends three commands, each awaited by its reply code. For target 3
          // these are 7103, 7203 and 7303; altMarker '>' is also accepted.
          startCommand(String.format(Locale.US, getCommandWithCr(500), learnTarget));
          expectedPrompt = String.format(Locale.US, "71%02X", learnTarget);
          altMarker = ">";
          if (3 == learnTarget)
          {
            sendIfAllowed(getString(R.string.idle_air_vol_learn_step1), true);
          } else if (6 == learnTarget)
          {
            sendIfAllowed(getString(R.string.ecu_learning_clearlearnedvalue_step1), true);
          }
          step = 505;
          break;
        case 505:
          startCommand(String.format(Locale.US, getCommandWithCr(510), learnTarget));
          expectedPrompt = String.format(Locale.US, "72%02X", learnTarget);
          altMarker = ">";
          if (3 == learnTarget)
          {
            sendIfAllowed(getString(R.string.idle_air_vol_learn_step2), true);
          } else if (6 == learnTarget)
          {
            sendIfAllowed(getString(R.string.ecu_learning_clearlearnedvalue_step2), true);
          }
          step = 510;
          break;
        case 510:
          startCommand(String.format(Locale.US, getCommandWithCr(520), learnTarget));
          expectedPrompt = String.format(Locale.US, "73%02X", learnTarget);
          altMarker = ">";
          if (3 == learnTarget)
          {
            sendIfAllowed(getString(R.string.idle_air_vol_learn_step3), true);
          } else if (6 == learnTarget)
          {
            sendIfAllowed(getString(R.string.ecu_learning_clearlearnedvalue_step3), true);
          }
          step = 515;
          break;
        case 515:
          // Success is reported without examining the last reply.
          reset();
          expectedPrompt = "";
          flushListener();
          if (3 == learnTarget)
          {
            sendIfAllowed(getString(R.string.idle_air_vol_learn_completed_successfully), true);
          } else if (6 == learnTarget)
          {
            sendIfAllowed(getString(R.string.ecu_learning_clearlearnedvalue_completed_successfully), true);
          }
          break;
        case 550:
          startCommand(getCommandWithCr(25));
          expectedPrompt = ">";
          step = 560;
          break;
        case 560:
          // ecuType 20 learning opens with command 25, starts with command 500, polls with command
          // 510 until the reply shows 02 after the target, then finishes with command 520.
          startCommand(String.format(Locale.US, getCommandWithCr(500), learnTarget));
          expectedPrompt = String.format(Locale.US, "71%02X", learnTarget);
          altMarker = ">";
          if (3 == learnTarget)
          {
            sendIfAllowed(getString(R.string.idle_air_vol_learn_step1), true);
          } else if (6 == learnTarget)
          {
            sendIfAllowed(getString(R.string.ecu_learning_clearlearnedvalue_step1), true);
          }
          step = 570;
          break;
        case 570:
          startCommand(String.format(Locale.US, getCommandWithCr(510), learnTarget));
          expectedPrompt = String.format(Locale.US, "71%02X", learnTarget);
          altMarker = ">";
          flushListener();
          if (3 == learnTarget)
          {
            sendIfAllowed(getString(R.string.idle_air_vol_learn_step2), true);
          } else if (6 == learnTarget)
          {
            sendIfAllowed(getString(R.string.ecu_learning_clearlearnedvalue_step2), true);
          }
          step = 580;
          break;
        case 580:
          reply = cleaned.replaceAll("[^0-9A-F]", "");
          // For target 3 a finished reply starts with 710302 and a pending one with 710301.
          if ((reply.length() >= 6) && (reply.substring(0, 6).equalsIgnoreCase(String.format(Locale.US, "71%02X02", learnTarget))))
          {
            startCommand(String.format(Locale.US, getCommandWithCr(520), learnTarget));
            expectedPrompt = String.format(Locale.US, "72%02X", learnTarget);
            altMarker = ">";
            if (3 == learnTarget)
            {
              sendIfAllowed(getString(R.string.idle_air_vol_learn_step3), true);
            } else if (6 == learnTarget)
            {
              sendIfAllowed(getString(R.string.ecu_learning_clearlearnedvalue_step3), true);
            }
            step = 590;
          } else if ((reply.length() >= 6) && (reply.substring(0, 6).equalsIgnoreCase(String.format(Locale.US, "71%02X01", learnTarget))))
          {
            // not learned yet, ask again
            step = 570;
            handleReply();
          } else
          {
            reset();
            expectedPrompt = "";
            sendIfAllowed(getString(R.string.unexpected_response_from_ecu), true);
          }
          break;
        case 590:
          reset();
          expectedPrompt = "";
          reply = cleaned.replaceAll("[^0-9A-F]", "");
          // Success needs the reply to start with 72 and the target, for example 7203.
          if ((reply.length() >= 4) && (reply.substring(0, 4).equalsIgnoreCase(String.format(Locale.US, "72%02X", learnTarget))))
          {
            flushListener();
            if (3 == learnTarget)
            {
              sendIfAllowed(getString(R.string.idle_air_vol_learn_completed_successfully), true);
            } else if (6 == learnTarget)
            {
              sendIfAllowed(getString(R.string.ecu_learning_clearlearnedvalue_completed_successfully), true);
            }
          } else
          {
            sendIfAllowed(getString(R.string.unexpected_response_from_ecu), true);
          }
          break;
        case 600:
          sendIfAllowed(getString(R.string.obd_log_ecu_detection), true);
          startCommand(getCommandWithCr(30));
          expectedPrompt = ">";
          step = 601;
          break;
        case 601:
        {
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "ECU TYPE / CoolanTemp RESULT: " + cleaned, debugLog);
          }
          reply = cleaned.replaceAll("[^0-9A-F]", "");
          // A reply matching the expected code for command 30 marks the ECU as detected. Otherwise
          // ecuType flips between 10 and 20 and detection repeats through step 110. On page 3 the
          // search stops and reading continues from step 128.
          String expectedECUType = lookupCode(30);
          step = 110;
          if ((reply.length() >= expectedECUType.length()) && (reply.substring(0, expectedECUType.length()).equalsIgnoreCase(expectedECUType)))
          {
            ecuDetected = true;
            if (10 == ecuType)
            {
              sendIfAllowed(getString(R.string.obd_log_ecu_detected_z50), true);
            } else if (20 == ecuType)
            {
              sendIfAllowed(getString(R.string.obd_log_ecu_detected_z51), true);
            }
          } else
          {
            if (10 == ecuType)
            {
              ecuType = 20;
            } else if (20 == ecuType)
            {
              ecuType = 10;
            }
            if (3 == pageState)
            {
              step = 128;
            }
          }
          handleReply();
          break;
        }
        case 650:
          step = 651;
          startCommand(
              "AC8102110202120102110102120602120702110602122502122602111A02111B02112302112402112502112602120802120902120402110A02111E021117\r");
          // Marks the group as defined so that later requests in this pass only read it.
          groupReadDone = true;
          expectedPrompt = ">";
          break;
        case 651:
          step = 652;
          // extendedGroupRead appends '1' to the read request.
          startCommand("21810401" + (extendedGroupRead ? "1" : text) + "\r");
          expectedPrompt = ">";
          break;
        case 652:
          expectedPrompt = "";
          if (!liveStarted)
          {
            forwardMessage(11, "Group read RESULT: " + cleaned, debugLog);
          }
          reply = cleaned.replaceAll("[^0-9A-F]", "");
          // The group reply is cut into fixed slices, and each slice is rebuilt with the prefix of
          // its single-read reply; for example engine speed becomes 621201 plus two bytes. Later
          // parsing then treats them like separate replies. Replies shorter than 60 characters
          // leave the values unchanged.
          if ((reply.length() >= 60))
          {
            vehicleSpeed = "621102" + reply.substring(4, 6);
            engineSpeed = "621201" + reply.substring(6, 10);
            coolantTemp = "621101" + reply.substring(10, 12);
            injPulseB1 = "621206" + reply.substring(12, 16);
            injPulseB2 = "621207" + reply.substring(16, 20);
            intakeAirTemp = "621106" + reply.substring(20, 22);
            pid1225 = "621225" + reply.substring(22, 26);
            pid1226 = "621226" + reply.substring(26, 30);
            pid111A = "62111A" + reply.substring(30, 32);
            pid111B = "62111B" + reply.substring(32, 34);
            fuelTrimShortB1 = "621123" + reply.substring(34, 36);
            fuelTrimShortB2 = "621124" + reply.substring(36, 38);
            fuelTrimLongB1 = "621125" + reply.substring(38, 40);
            fuelTrimLongB2 = "621126" + reply.substring(40, 42);
            baseFuelSchedule = "621208" + reply.substring(42, 46);
            massAirFlow = "621209" + reply.substring(46, 50);
            mafVoltage = "621204" + reply.substring(50, 54);
            ignitionTiming = "62110A" + reply.substring(54, 56);
            throttlePercent = "62111E" + reply.substring(56, 58);
            calculatedLoad = "621117" + reply.substring(58, 60);
          }
          step = 170;
          handleReply();
          break;
        case 1000:
          expectedPrompt = "";
          if (commandQueue.size() >= 1)
          {
            // A command containing '!' stays at the head of the queue: a copy without '!' is
            // pushed in front of it and sent, so the marked command is sent again on every pass.
            // The session is reset right after the last command goes out, and an empty queue sends
            // nothing.
            if (commandQueue.getFirst().contains("!"))
            {
              commandQueue.offerFirst(commandQueue.getFirst().replace("!", ""));
            }
            startCommand(commandQueue.pollFirst());
            expectedPrompt = ">";
            step = 1000;
            if (commandQueue.size() < 1)
            {
              expectedPrompt = "";
              reset();
            }
          }
          break;
        case 2000:
          sendIfAllowed(getString(R.string.obd_log_cvt_detection), true);
          startCommand("2101\r");
          expectedPrompt = ">";
          step = 2010;
          break;
        case 2010:
          reply = cleaned.replaceAll("[^0-9A-F:]", "");
          // A 12-character reply starting with 6101 carries a 32-bit mask. cvtPidSupported is set
          // when any bit of the first constant is set and no bit of the second is.
          if ((12 == reply.length()) && (reply.substring(0, 4).equals("6101")))
          {
            int pidMask = Integer.parseInt(reply.substring(4), 16);
            if ((pidMask & 0x08194000) != 0 && (pidMask & 0x06A433FF) == 0)
            {
              cvtPidSupported = true;
            }
          }
          // Detection probes 2101, 2102, 2191, 21A6, 1092/2110, 210E, 2104, 2103 and 21D1 in turn,
          // matching the first nine characters of each reply. The first match sets cvtType and
          // returns to step 70.
          if ((reply.length() >= 9) && ((reply.substring(0, 9).equals("0460:6101")) || (reply.substring(0, 9).equals("0490:6101")) || (reply.substring(0, 9).equals("0500:6101"))))
          {
            sendIfAllowed(getString(R.string.obd_log_cvt_detected_z50), true);
            cvtDetected = true;
            cvtType = 10;
            step = 70;
            handleReply();
          } else if ((reply.length() >= 9) && (reply.substring(0, 9).equals("07A0:6101")))
          {
            sendIfAllowed(getString(R.string.obd_log_cvt_detected_cvt7), true);
            cvtDetected = true;
            cvtType = 40;
            step = 70;
            handleReply();
          } else
          {
            startCommand("2102\r");
            expectedPrompt = ">";
            step = 2011;
          }
          break;
        case 2011:
          reply = cleaned.replaceAll("[^0-9A-F:]", "");
          if ((reply.length() >= 9) && (reply.substring(0, 9).equals("0600:6102")))
          {
            sendIfAllowed(getString(R.string.obd_log_cvt_detected_cvt8nissan), true);
            cvtDetected = true;
            cvtType = 11;
            step = 70;
            handleReply();
          } else if ((reply.length() >= 9) && (reply.substring(0, 9).equals("00B0:6102")))
          {
            sendIfAllowed(getString(R.string.obd_log_cvt_detected_cvt7mitsubishi), true);
            cvtDetected = true;
            cvtType = 90;
            step = 70;
            handleReply();
          } else
          {
            startCommand("2191\r");
            expectedPrompt = ">";
            step = 2015;
          }
          break;
        case 2015:
          reply = cleaned.replaceAll("[^0-9A-F:]", "");
          if ((reply.length() >= 9) && (reply.substring(0, 9).equals("05F0:6191")))
          {
            sendIfAllowed(getString(R.string.obd_log_cvt_detected_megane2013), true);
            cvtDetected = true;
            cvtType = 15;
            step = 70;
            handleReply();
          } else
          {
            startCommand("21A6\r");
            expectedPrompt = ">";
            step = 2016;
          }
          break;
        case 2016:
          reply = cleaned.replaceAll("[^0-9A-F:]", "");
          if ((reply.length() >= 9) && (reply.substring(0, 9).equals("02E0:61A6")))
          {
            sendIfAllowed(getString(R.string.obd_log_cvt_detected_chery), true);
            cvtDetected = true;
            cvtType = 50;
            step = 70;
            handleReply();
          } else
          {
            // The reply to 1092 is not examined; step 2020 sends 2110 at once.
            startCommand("1092\r");
            expectedPrompt = ">";
            step = 2020;
          }
          break;
        case 2020:
          startCommand("2110\r");
          expectedPrompt = ">";
          step = 2030;
          break;
        case 2030:
          reply = cleaned.replaceAll("[^0-9A-F:]", "");
          // engineReplyFound is used together with cvtPidSupported at step 3118 to raise the bad
          // adapter alert.
          if ((cvtPidSupported) && (reply.length() >= 9) && (reply.substring(0, 9).equals("00D0:6110")))
          {
            engineReplyFound = true;
          }
          if ((reply.length() >= 9) && (reply.substring(0, 9).equals("0250:6110")))
          {
            sendIfAllowed(getString(R.string.obd_log_cvt_detected_outlander2013), true);
            cvtDetected = true;
            cvtType = 20;
            step = 70;
            handleReply();
          } else if ((reply.length() >= 9) && (reply.substring(0, 9).equals("0260:6110")))
          {
            sendIfAllowed(getString(R.string.obd_log_cvt_detected_compass2007), true);
            cvtDetected = true;
            cvtType = 25;
            step = 70;
            handleReply();
          } else
          {
            startCommand("210E\r");
            expectedPrompt = ">";
            step = 2040;
          }
          break;
        case 2040:
          reply = cleaned.replaceAll("[^0-9A-F:]", "");
          if ((reply.length() >= 9) && (reply.substring(0, 9).equals("0250:610E")))
          {
            sendIfAllowed(getString(R.string.obd_log_cvt_detected_outlander2016), true);
            cvtDetected = true;
            cvtType = 30;
            step = 70;
            handleReply();
          } else
          {
            startCommand("2104\r");
            expectedPrompt = ">";
            step = 2050;
          }
          break;
        case 2050:
          reply = cleaned.replaceAll("[^0-9A-F:]", "");
          if ((reply.length() >= 9) && (reply.substring(0, 9).equals("0820:6104")))
          {
            sendIfAllowed(getString(R.string.obd_log_cvt_detected_suzuki1), true);
            cvtDetected = true;
            cvtType = 60;
            step = 70;
            handleReply();
          } else
          {
            startCommand("2103\r");
            expectedPrompt = ">";
            step = 2060;
          }
          break;
        case 2060:
          reply = cleaned.replaceAll("[^0-9A-F:]", "");
          if ((reply.length() >= 9) && (reply.substring(0, 9).equals("0820:6103")))
          {
            sendIfAllowed(getString(R.string.obd_log_cvt_detected_suzuki2), true);
            cvtDetected = true;
            cvtType = 70;
            step = 70;
            handleReply();
          } else
          {
            startCommand("21D1\r");
            expectedPrompt = ">";
            step = 2070;
          }
          break;
        case 2070:
          reply = cleaned.replaceAll("[^0-9A-F:]", "");
          if ((reply.length() >= 9) && (reply.substring(0, 9).equals("0430:61D1")))
          {
            sendIfAllowed(getString(R.string.obd_log_cvt_detected_punchvt2), true);
            cvtDetected = true;
            cvtType = 80;
          } else
          {
            // adapters from these address ranges are known to misbehave
            if (deviceAddress.toUpperCase().contains("00:1D:A5:68:98:8") || deviceAddress.toUpperCase().contains("00:1D:A5:00:0C:"))
            {
              sendIfAllowed(getString(R.string.bad_adapter_bluetooth_mac_address_blacklist) + deviceAddress, true);
            }
            sendIfAllowed(getString(R.string.obd_log_cvt_detected_unknown), true);
            if (cvtPidSupported && engineReplyFound)
            {
              showBadAdapterAlert(getString(R.string.bad_adapter_response_from_engine_instead_of_cvt));
            }
            // When nothing matches, the type falls back to 10 and skipDetection is set, so step 70
            // does not start detection again.
            cvtType = 10;
            skipDetection = true;
          }
          step = 70;
          handleReply();
          break;
        case 2100:
          startCommand("10C0\r");
          expectedPrompt = ">";
          step = 2110;
          break;
        case 2110:
          startCommand("19FFFF00\r");
          expectedPrompt = ">";
          step = 2120;
          break;
        case 2120:
          startCommand("10C0\r");
          expectedPrompt = ">";
          step = 2130;
          break;
        case 2130:
          // This sweep covers rows 0 to 3 and bytes 00 to FF. Each request is "2", then the row,
          // then the byte (row 1, byte 0x0A gives 210A), preceded by 10C0: 1024 requests in all.
          startCommand(String.format(Locale.US, "2%d%02X\r", rowIndex, byteIndex++));
          expectedPrompt = ">";
          // byteIndex has already been incremented, so the request for FF is the last one of a
          // row.
          if (byteIndex < 256)
          {
            step = 2120;
            break;
          }
          byteIndex = 0;
          if (rowIndex < 3)
          {
            rowIndex++;
            step = 2120;
          } else
          {
            rowIndex = 0;
            step = 2140;
          }
          handleReply();
          break;
        case 2140:
          startCommand("10C0\r");
          expectedPrompt = ">";
          step = 2150;
          break;
        case 2150:
          // Sends 256 requests, 210100 to 2101FF, each one after 10C0.
          startCommand(String.format(Locale.US, "2101%02X\r", byteIndex++));
          expectedPrompt = ">";
          if (byteIndex < 256)
          {
            step = 2140;
            break;
          }
          byteIndex = 0;
          step = 2160;
          handleReply();
          break;
        case 2160:
          startCommand("10C0\r");
          expectedPrompt = ">";
          step = 2170;
          break;
        case 2170:
          // Four rows of 256 requests with row and byte appended; for example row 2, byte 0x10
          // gives 21010210. A dialog reports completion at the end.
          startCommand(String.format(Locale.US, "2101%02X%02X\r", rowIndex, byteIndex++));
          expectedPrompt = ">";
          if (byteIndex < 256)
          {
            step = 2160;
            break;
          }
          byteIndex = 0;
          if (rowIndex < 3)
          {
            rowIndex++;
            step = 2160;
            handleReply();
            break;
          }
          new AlertDialog.Builder(Cvtz50Fragment.this.p()).setTitle("ok")
              .setMessage("Complete")
              .setPositiveButton(getString(R.string.button_accept), null).show();
          break;
        default:
          break;
      }
    }
  }
}
