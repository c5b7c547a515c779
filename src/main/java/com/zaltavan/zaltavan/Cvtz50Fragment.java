package com.zaltavan.zaltavan;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import com.zaltavan.cvtz50demo.R;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.ViewGroup;
import java.util.HashSet;
import java.io.Serializable;
import java.util.Hashtable;
import android.view.Window;
import androidx.fragment.app.FragmentActivity;
import java.lang.ref.WeakReference;

public class Cvtz50Fragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	FragmentCallbacks listener;
  /**
   * Manual commands consumed by step 1000. A command containing '!' is sent again on every pass.
   */
	public ArrayDeque<String> commandQueue;
	private String adapterMac = "";
    /**
     * Cleared by resetState(true) and read by sendIfAllowed.
     */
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
	private boolean kLineGroupRead = false;
	private boolean autoReconnect = false;
	private boolean debugAllowed = false;
	private boolean readOilTemperature = false;
	private boolean altHeaders = false;
	private boolean nissanDtcExtended = false;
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
	private int powerBalanceCylinder = -1;
	private int currentIdleRpm = -1;
	private int idleRpmAdjustment = -1;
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
    // Bit mask of subsystems to read: 1 = CVT, 2 = ECU, 4 = AWD.
    /**
     * This is a bit set: 3 | 4 evaluates to 7. The readSubsystems == 2 test in getPidCommand is
     * therefore false until this field is reassigned.
     */
	public int readSubsystems = 7;
	Set<Integer> skippedPids = null;
	Set<Integer> editedIds = null;
	public int readStage = 0;
	private boolean stopRequested = false;
	private int droppedCount = 0;
	private AlertDialog alertDialog = null;
  /**
   * Starts above the readings expected here, so the first power balance reading becomes the
   * minimum.
   */
    /**
     * Timeout in milliseconds; 10000 is ten seconds.
     */
	private int powerBalanceMinRpm = 10000;
  /**
   * ecuType and awdProbeState flip between 10 and 20 while probing. cvtType holds the detected
   * type, with 10 as the fallback.
   */
    /**
     * These select which prefix tables lookupCode consults; all three start at 10.
     */
	private int ecuType = 10;
	private int cvtType = 10;
	private int awdProbeState = 10;
	private boolean ecuDetected = false;
	private boolean cvtDetected = false;
	private boolean awdReadOk = false;
	private boolean badAdapterAlertShown = false;
	public boolean customCommandMode = false;
	public boolean chargeComplete = false;
	public String statusMessage = "";
	private String lastMessage = "";
	public AlertDialog errorDialog = null;
	private boolean scanning = false;
	public DiagnosticLogger diagnosticLogger = null;
	public TripComputer tripComputer = null;
    /**
     * Static, so every instance of this fragment shares one windowHandler.
     */
	public static Handler windowHandler;
	private String adapterName = null;
	private String wifiAddress;
	private BluetoothAdapter bluetoothAdapter = null;
	private Cvtz50BluetoothService bluetoothService = null;
	private ObdSession connectTask = null;
	private boolean liveStarted = false;
	private final Handler handler = new FragmentHandler(this);
	private TextView statusText;
	private Button engineDtcButton;
	private Button cvtDtcButton;
	private Button fluidDeteriorationButton;
	private Button startStopButton;
	private Button cvtInfoButton;
	private Button backButton;
	private Button ignitionTimingButton;
	private Button engineIdleButton;
	private Button engineBrakeButton;
	private Button customCommandButton;
	int pageState;
	SharedPreferences preferences;
    /**
     * A nonzero retryCount turns off the divide-by-16 applied in the Sample constructor.
     */
	private int retryCount;
    /**
     * This must be set before refresh() runs with altHeaders; if it is not, the pressure text
     * keeps its previous value.
     */
  public UnitConverter.UnitPreferences unitConverter;
  private int deteriorationMethod;
    private static final int FLOW_SF_REQUEST = 12;
    private static final String PREF_FREQPIDLOGGING = "cvtz50loggingtofileParamsFreqLimit";
    private static final String SP = " ";
    private boolean permissionRequestPending = false;
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_LOG_LOAD = 4;
    private static final int REQUEST_LOG_SEND = 5;
    private int devicePPS = 0;

	static {
		// Failing to load the library throws UnsatisfiedLinkError when the class is first loaded.
		System.loadLibrary("cvtz-lib");
	}

	private void setupUi() {
		bluetoothService = new Cvtz50BluetoothService(getActivity(), handler);

		// Show the banner, then the disclaimer (once) before monitoring starts
		statusText.setText(String.format(getString(com.zaltavan.cvtz50demo.R.string.zaltavan_banner_combined), "http://cvt-monitor.example/"));
		boolean disclaimerAccepted = preferences.getBoolean("cvtz50disclaimerAccepted", false);
		if (!disclaimerAccepted) {
			// The dialog does not block, so the code below runs while it is shown. Monitoring
			// starts only after the positive button. The dialog is not cancelable, so the user
			// must accept or exit.
			new AlertDialog.Builder(requireContext()).setTitle(getString(com.zaltavan.cvtz50demo.R.string.disclaimer_title))
					.setMessage(getString(com.zaltavan.cvtz50demo.R.string.disclaimer_message))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(getString(com.zaltavan.cvtz50demo.R.string.button_accept), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences.Editor editor = preferences.edit();
							editor.putBoolean("cvtz50disclaimerAccepted", true);
							// commit writes synchronously, so the flag is stored before monitoring
							// starts.
							editor.commit();
							startMonitoring();
						}
					}).setNegativeButton(getString(com.zaltavan.cvtz50demo.R.string.button_exit), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							getActivity().finish();
						}
					}).setCancelable(false).show();
		} else
			startMonitoring();
		connectTimer = new DelayedTimer(handler, 10000, 9);

		startStopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!active && !forceReconnect)
					listener.showMessage(getString(com.zaltavan.cvtz50demo.R.string.processing), false);
				cancelTimers();
				// When the service is not in state 3, the requested step is kept in pendingStep
				// and a connection is started. Otherwise the session runs now.
				if (bluetoothService.getState() != 3) {
					if (forceReconnect)
						forceReconnect = false;
					pendingStep = 3;
					connectDevice();
				} else {
					if (forceReconnect)
						forceReconnect = false;
					cvtDtcRequest = 0;
					ecuReadCount = 0;
					engineBrakeRequest = 0;
					engineIdleSelection = 0;
					ignitionSelection = 0;
					stopRequested = false;
					resetState(false);
					connectTask = new ObdSession(handler, 3);
					connectTask.begin();
				}
			}
		});

		// Custom command mode
		customCommandButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				listener.showMessage(getString(com.zaltavan.cvtz50demo.R.string.custom_command_welcome_message), true);
				customCommandMode = true;
				cancelTimers();
				resetState(true);
			}
		});

		engineDtcButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!customCommandMode)
					listener.showMessage(getString(com.zaltavan.cvtz50demo.R.string.processing), false);
				cancelTimers();
				if (bluetoothService.getState() != 3) {
					connectDevice();
					pendingStep = 4;
				} else {
					// A count of 1 becomes 2, and any other value resets to 0.
					ecuReadCount = ecuReadCount == 1 ? 2 : 0;
					resetState(true);
					connectTask = new ObdSession(handler, 4);
					connectTask.begin();
					active = false;
				}
			}
		});

		cvtDtcButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!customCommandMode)
					listener.showMessage(getString(com.zaltavan.cvtz50demo.R.string.processing), false);
				cancelTimers();
				if (bluetoothService.getState() != 3) {
					connectDevice();
					pendingStep = 1;
				} else {
					cvtDtcRequest = cvtDtcRequest == 1 ? 2 : 0;
					resetState(true);
					connectTask = new ObdSession(handler, 1);
					connectTask.begin();
					active = false;
				}
			}
		});

		// A long-click sets the clear request to 1, and the click turns it into 2, as the dialogs
		// do for their requests.
		cvtDtcButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				cvtDtcRequest = 1;
				return cvtDtcButton.performClick();
			}
		});

		engineDtcButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				ecuReadCount = 1;
				return engineDtcButton.performClick();
			}
		});

		// CVT fluid deterioration (page 2); the long-click clears it.
		fluidDeteriorationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (bluetoothService.getState() == 3)
					deteriorationRequest = deteriorationRequest == 1 ? 2 : 0;
				startPage(2);
			}
		});

		fluidDeteriorationButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				deteriorationRequest = 1;
				return fluidDeteriorationButton.performClick();
			}
		});

		// CVT info report (page 6); the long-click runs the PID sweep (page 13).
		cvtInfoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startPage(6);
			}
		});

		cvtInfoButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				startPage(13);
				return true;
			}
		});

		// Engine brake level (page 5): read, then showEngineBrakeDialog; its OK writes the level.
		engineBrakeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (bluetoothService.getState() == 3)
					engineBrakeRequest = engineBrakeRequest == 1 ? 2 : 0;
				startPage(5);
			}
		});

		// Power balance (page 9) on click, ignition timing (page 10) on long-click.
		ignitionTimingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				powerBalanceCylinder = 0;
				if (startPage(9))
					showPowerBalanceDialog();
			}
		});

		ignitionTimingButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				if (bluetoothService.getState() == 3)
					ignitionSelection = ignitionSelection == 1 ? 2 : 0;
				startPage(10);
				return true;
			}
		});

		// Idle rpm (page 7) on click, idle air volume learning (page 8) on long-click.
		engineIdleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (bluetoothService.getState() == 3)
					engineIdleSelection = engineIdleSelection == 1 ? 2 : 0;
				startPage(7);
			}
		});

		engineIdleButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				startPage(8);
				return true;
			}
		});

		// Statistics screen
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				listener.showStatistics();
			}
		});
	}

	// Runs a page's session as the DTC buttons do: when not connected, the page waits in
	// pendingStep and the click runs again once connected. True when the session has begun.
	private boolean startPage(int page) {
		if (!customCommandMode)
			listener.showMessage(getString(com.zaltavan.cvtz50demo.R.string.processing), false);
		cancelTimers();
		if (bluetoothService.getState() != 3) {
			connectDevice();
			pendingStep = page;
			return false;
		}
		resetState(true);
		connectTask = new ObdSession(handler, page);
		connectTask.begin();
		active = false;
		return connectTask.isActive();
	}

	// Power balance: step 159 puts the rpm in the title, step 162 cuts the picked cylinder (0 cuts
	// none). Closing the dialog ends the test through step 163.
	private void showPowerBalanceDialog() {
		String[] items = getResources().getStringArray(com.zaltavan.cvtz50demo.R.array.power_balance_cylinder_options);
		alertDialog = new AlertDialog.Builder(requireContext())
				.setTitle(getString(com.zaltavan.cvtz50demo.R.string.processing))
				.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						powerBalanceCylinder = which;
					}
				})
				.setNegativeButton(getString(com.zaltavan.cvtz50demo.R.string.button_cancel), null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						alertDialog = null;
						powerBalanceCylinder = -1;
						if (connectTask != null && connectTask.isActive())
							connectTask.step = 163;
					}
				}).show();
	}

	// Expands each '*' into the 16 hex digits and joins the results with ';'.
	private String expandWildcards(String pattern) {
		if (!pattern.contains("*"))
			return pattern;
		String result = "";
		for (int h = 0; h < 16; h++)
			result += expandWildcards(pattern.replaceFirst("[*]", String.format(Locale.US, "%H", h))) + ";";
		// Nested calls leave doubled and trailing separators, and these calls collapse them.
		return result.replaceAll(";+", ";").replaceAll(";$", "");
	}

	private void setCvtType(int type) {
		cvtType = type;
		cvtDetected = true;
	}

	// Connects to the configured adapter: Bluetooth by name or address, network or USB.
	private void connectDevice() {
		scanning = true;
		if (connectionType == 1 || connectionType == 3) {
			// Bluetooth: use preferences, MAC auto-detection via bondedDevices,
			// fall back to device picker
			String btName = preferences.getString("cvtz50defaultDeviceName", "OBDII");
			String selected = preferences.getString("cvtz50selectedBluetoothDevice", "");
			// Use the MAC address at the end of the stored selection, if there is one
			if (selected.length() >= 17 && selected.replace("\n", " ").matches(".*[0-9A-Fa-f]{2}:[0-9A-Fa-f]{2}:[0-9A-Fa-f]{2}:[0-9A-Fa-f]{2}:[0-9A-Fa-f]{2}:[0-9A-Fa-f]{2}$"))
				btName = selected.substring(selected.length() - 17);
			if (btName.matches("^[0-9A-Fa-f]{2}:[0-9A-Fa-f]{2}:[0-9A-Fa-f]{2}:[0-9A-Fa-f]{2}:[0-9A-Fa-f]{2}:[0-9A-Fa-f]{2}$")) {
				adapterMac = btName.toUpperCase();
				connectToDevice(null);
			} else {
				// Look up MAC from previously-paired BT devices
				String found = null;
				if (bluetoothAdapter != null)
					for (BluetoothDevice d : bluetoothAdapter.getBondedDevices()) {
						String n = d.getName() != null ? d.getName() : "";
						// Names compare case-insensitively and the first bonded match wins. With
						// no match, the picker opens with request code 1.
						if (n.equalsIgnoreCase(btName)) {
							found = d.getAddress();
							break;
						}
					}
				if (found != null) {
					adapterMac = found;
					logToFile("MAC: " + adapterMac);
					connectToDevice(null);
				} else {
					startActivityForResult(new Intent(getActivity(), DeviceListActivity.class), 1);
				}
			}
		} else if (connectionType == 4) {
			// Network adapter given as host:port
			String[] ipPort = wifiAddress.split(":", 2);
			bluetoothService.connectInet(ipPort[0], Integer.parseInt(ipPort[1]));
		} else if (connectionType == 8) {
			// USB adapter
			bluetoothService.connectUsb(preferences.getString("cvtz50usbDeviceId", ""),
					preferences.getInt("cvtz50usbSpeed", 38400));
		}
	}

	// Builds "AT<letter><digit>" from characters 5 and 6 of lastMessage;
	// the digit is the hex value of character 6 minus 9.
	private String buildAdapterCommand() {
		if (lastMessage.length() < 21)
			return "3E";
		String id4 = lastMessage.substring(5, 6).toUpperCase();
		int id5 = 1;
		try {
			// Example: character 'C' gives 12 - 9 = 3. Digits below 9 give a negative number, and
			// a non-hex character leaves 1.
			id5 = Integer.parseInt(lastMessage.substring(6, 7), 16) - 9;
		} catch (Exception e) {
		}
		return String.format(Locale.US, "AT%s%d", id4, id5);
	}

	// Joins the data of consecutive numbered frames ("0:", "1:", ...) into one
	// hex string; without a "0:" frame the colons are simply removed.
	static String joinFrameData(String replyText) {
		// Worked example: "0:62F190112233" followed by "1:44556677889900" yields
		// "62F19011223344556677889900". Frame 0 takes at most 12 hex digits and later frames at
		// most 14, so full frames end exactly where the next frame number starts.
		replyText = replyText.toUpperCase();
		String rest = "";
		replyText = replyText.replaceAll("[^0-9A-F:]", "");
		if (replyText.length() >= 1 && replyText.substring(0, 1).equals(":"))
			replyText = replyText.substring(1);
		replyText = stripLeadingZeroGroup(replyText);
		if (replyText.length() < 2 || replyText.substring(0, 2).equals("0:"))
			for (int n = 0; ; n++) {
				// Only the last hex digit of n is matched, so frame numbers wrap from F back to 0.
				String cs = Integer.toHexString(n);
				String db = replyText.replaceFirst(
						"^"
								+ cs.substring(cs.length() - 1).toUpperCase()
								+ ":([0-9A-F]{2,"
								+ Integer.toString(n == 0 ? 12 : 14)
								+ "}).*$",
						"$1");
				// When the frame number does not match, replaceFirst returns the string unchanged,
				// and the equal length ends the loop. An input under two characters also ends here
				// and returns "".
				if (replyText.length() <= db.length())
					break;
				// Skips the data just taken plus the frame number and its colon.
				replyText = replyText.substring(db.length() + 2);
				if (replyText.length() > 0 && replyText.substring(0, 1).equals(":"))
					break;
				rest += db;
			}
		else
			rest = replyText.replace(":", "");
		return rest;
	}

	// Drops the first three characters when they are followed by "0:".
	static String stripLeadingZeroGroup(String replyText) {
		// Example: "0140:62..." becomes "0:62...", so the frame loop sees frame 0 first.
		return replyText.length() >= 5 && replyText.substring(3, 5).equals("0:") ? replyText.substring(3) : replyText;
	}

	// Returns true if the first three characters of the cleaned address equal
	// one of the semicolon-separated entries in prefixes.
	static boolean matchesAddressPrefix(String replyText, String prefixes) {
		String[] parts = prefixes.split(";");
		// Lowercase hex digits are removed here rather than uppercased, unlike in
		// joinFrameData.
		replyText = replyText.replaceAll("[^0-9A-F:]", "");
		if (replyText.length() >= 1 && replyText.substring(0, 1).equals(":"))
			replyText = replyText.substring(1);
		if (replyText.length() < 3)
			return false;
		// Entries compare case-insensitively against the first three characters only, e.g.
		// "7E8..." matches "7E0;7E8".
		for (String part : parts)
			if (part.equalsIgnoreCase(replyText.substring(0, 3)))
				return true;
		return false;
	}

	// Request WRITE_EXTERNAL_STORAGE permission if it is not granted.
	private void requestStoragePermission() {
		try {
			// Uses request code 3. Exceptions, such as when no activity is attached, are ignored.
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED)
				ActivityCompat.requestPermissions(
						getActivity(),
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						3);
		} catch (Exception ignore) {
		}
	}

	// Maps each 16-bit half as (x * 136 + 4617) & 0xFFFF.
	public static String obfuscateKey(String seedHex) {
		if (seedHex.length() < 8 || seedHex.equals("00000000"))
			return "00000000";
		// Example: "00010001" gives 1 * 136 + 4617 = 4753 = 0x1291, so the result is "12911291".
		// The mask keeps each half to four hex digits. Characters past the eighth are ignored, and
		// non-hex input throws.
		int hi = (Integer.parseInt(seedHex.substring(0, 4), 16) * 136 + 4617) & 0xFFFF;
		int lo = (Integer.parseInt(seedHex.substring(4, 8), 16) * 136 + 4617) & 0xFFFF;
		return String.format(Locale.US, "%04X%04X", hi, lo);
	}

	// Inverts each 16-bit half and swaps their order.
	public static String deobfuscateKey(String keyHex) {
		if (keyHex.length() < 8 || keyHex.equals("00000000"))
			return "00000000";
		// Example: "12345678" gives halves EDCB and A987, returned as "A987EDCB".
		int hi = ~Integer.parseInt(keyHex.substring(0, 4), 16) & 0xFFFF;
		int lo = ~Integer.parseInt(keyHex.substring(4, 8), 16) & 0xFFFF;
		return String.format(Locale.US, "%04X%04X", lo, hi);
	}

	// Show a dialog asking for a CVT8 DTC log.
	private void showDtcLogDialog() {
		new AlertDialog.Builder(requireContext()).setTitle("CVT8")
				.setMessage(getString(com.zaltavan.cvtz50demo.R.string.cvt8_dtc_log_request))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(getString(com.zaltavan.cvtz50demo.R.string.button_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	// Decodes count hex-encoded bytes, starting at byte offset 'of', to characters;
	// bytes that cannot be parsed are skipped.
	static String hexToAscii(String hex, int of, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = of; i < of + count; i++)
			try {
				// Byte.parseByte rejects "80" to "FF", so those bytes are dropped, along with any
				// pair past the end. Example: "4142" from 0 with count 2 gives "AB".
				sb.append((char) Byte.parseByte(hex.substring(i * 2, i * 2 + 2), 16));
			} catch (Exception e) {
			}
		return sb.toString();
	}

	// Extract a 1-byte hex value from data frame.
	static String extractHexByte(String hex, String of) {
		int ofIndex;
		if (of.contains("_")) {
			// Multi-frame offset: total wire byte offset = (frames-1)*7+6+col
			String[] refs = of.split("_", 2);
			int frames = Integer.parseInt(refs[0], 16);
			int col = Integer.parseInt(refs[1], 16);
			// Example: "2_3" gives (2 - 1) * 7 + 6 + 3 = 16, so hex characters 32 and 33. Frame 0
			// uses the column directly.
			ofIndex = frames == 0 ? col : (frames - 1) * 7 + 6 + col;
		} else {
			// Letter offset: A=0, B=1, ..., two letters continue after Z
			String d = of.toUpperCase();
			// Examples: "A" gives byte 2, "B" byte 3, and "AA" (1 * 26 + 0) + 2 = 28. Any other
			// length counts as "A". A digit gives a negative index, which ends in "" below.
			int b = d.length() == 1 ? d.charAt(0) - 65 :
					d.length() == 2 ? ((d.charAt(0) + 1) - 65) * 26 + (d.charAt(1) - 65) :
							0;
			ofIndex = b + 2; // Skip the two leading bytes
		}
		try {
			return hex.substring(ofIndex * 2, ofIndex * 2 + 2);
		} catch (IndexOutOfBoundsException e) {
			return "";
		}
	}

	// Returns the byte from extractHexByte as an int, or -1 if it is missing.
	static int extractHexInt(String hex, String of) {
		String s = extractHexByte(hex, of);
		// The result is 0 to 255, or -1 when the byte is missing. A non-hex pair still throws.
		if (s.length() > 0)
			return Integer.parseInt(s, 16);
		return -1;
	}

	// Check if hex starts with any of semicolon-separated prefixes.
	static boolean startsWithAnyPrefix(String hex, String prefixes) {
		for (String s : prefixes.toUpperCase().split(";")) {
			// An empty entry, as from an empty prefixes string or ";;", matches every input.
			if (hex.length() >= s.length() && s.equalsIgnoreCase(hex.substring(0, s.length())))
				return true;
		}
		return false;
	}

	// Creates the monitoring timer (10 s, message 7) and starts it if autostart is enabled.
	private void startMonitoring() {
		fastTimer = new DelayedTimer(handler, 10000, 7);
		// Autostart defaults to on. The timer fires once after 10 s with message 7.
		if (preferences.getBoolean("cvtz50enableMonitoringAutostart", true))
			fastTimer.start();
	}

	// Open a file picker to create (true) or open (false) a stats file.
	// On API 19+ uses ACTION_CREATE_DOCUMENT / ACTION_OPEN_DOCUMENT.
	private void openStatsFile(boolean create) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent(create ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.putExtra(Intent.EXTRA_TITLE,
					"ZaltaVan_stats_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".dat");
			Uri origin = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A");
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, origin);
			intent.setData(origin);
			intent.setDataAndType(origin, "application/octet-stream");
			intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
			// Request codes are 4 for create and 5 for open.
			startActivityForResult(intent, create ? 4 : 5);
		} else {
			StatsDatabase.backupStats(requireContext(), create);
		}
	}

	// Append text to the action bar subtitle; errors are ignored.
	private void appendSubtitle(String subtitle) {
		try {
			Activity activity = getActivity();
			if (activity == null)
				return;
			ActionBar bar = activity.getActionBar();
			if (bar == null)
				return;
			// A null subtitle throws here and is swallowed, leaving the subtitle unchanged.
			bar.setSubtitle(bar.getSubtitle().toString() + subtitle);
		} catch (Exception ignore) {
		}
	}

	// Connect to the Bluetooth device from the picker result, or to
	// adapterMac when data is null; shows a toast on failure.
	private void connectToDevice(Intent data) {
		String address = adapterMac;
		if (data != null) {
			address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
			adapterMac = address;
		}
		try {
			BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
			// Type 3 uses BLE, and every other type uses classic Bluetooth.
			if (connectionType != 3)
				bluetoothService.connectBluetooth(
						device,
						bluetoothSecure,
						bluetoothConnectedCheck,
						bluetoothKeepDiscovery,
						bluetoothUseCircleBuffer);
			else if (connectionType == 3)
				bluetoothService.connectBle(device, bluetoothKeepDiscovery);
		} catch (Exception ignore) {
			// Also reached when the adapter is null or the address is not a valid Bluetooth
			// address.
			Toast.makeText(getActivity(), com.zaltavan.cvtz50demo.R.string.bt_not_available, Toast.LENGTH_SHORT).show();
		}
	}

	// Send a command to the adapter when connected. If statusMessage is set,
	// it is logged once in place of the command.
	private void sendCommand(String cmd) {
		try {
			if (bluetoothService.getState() != 3)
				return;
			if (cmd.length() > 0) {
				if (!liveStarted) {
					String shown = cmd;
					// statusMessage is shown for one command only and then cleared.
					if (statusMessage.length() > 0) {
						shown = statusMessage;
						statusMessage = "";
					}
					forwardMessage(11, "> " + shown, debugLog);
					sendIfAllowed("ZaltaVan:  " + shown, false);
				}
				// A leading space is sent unless bluetoothSendSpaceDisable is set. An empty
				// command sends nothing.
				byte[] payload = (bluetoothSendSpaceDisable ? cmd : " " + cmd).getBytes();
				bluetoothService.write(payload);
			}
		} catch (Exception ignore) {
		}
	}

	public interface FragmentCallbacks {
		void showMessage(String message, boolean isDebug);
		void showOptionsMenu();
		String getDeviceName();
		String getErrorText(int errorId);
		void updateMonitor();
		void showSettings();
		void showMonitoring(boolean visible);
		void switchTheme();
		void showMonitorText(String text);
		boolean isReady();
		boolean canRetry();
		void setMode(int mode);
		void showStatistics();
		void showNotification(String title, String text);
		int getIntSetting(String key);
		long getLongSetting(String key);
		void showSample(Sample sample);
		int getState();
		void clearLog();
		void onBackPressed();
		String getLastResponse();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences.Editor editor = this.preferences.edit();
            switch (item.getItemId()) {
            case R.id.data_monitor_ecu_pids:
                showEcuPidsDialog();
                return true;
            case R.id.freeze_data_monitor:
                // While monitoring, this item freezes the display. Otherwise it starts monitoring
                // through the CVT parameters button's own click handler.
                if (this.active) {
                    this.stopRequested = true;
                    resetState(true);
                } else {
                    this.startStopButton.performClick();
                }
                return true;
            case R.id.menu_settings:
                cancelTimers();
                this.listener.showSettings();
                return true;
            case R.id.menu_special_functions:
                if (this.preferences.getBoolean("cvtz50ExperimentalFeaturesAllowed", false)) {
                    runSpecialFunctions();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.experimental_features_not_allowed);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.button_ok, null);
                    builder.create().show();
                }
                return true;
            case R.id.start_data_monitor_awd:
                int i = this.readSubsystems;
                // Clearing the last selected subsystem sets its bit again, so the mask never drops
                // to 0 and at least one subsystem is always read. The same rule applies to the CVT
                // and ECU items below.
                if ((i & 4) != 0) {
                    this.readSubsystems = i & (~4);
                    if (this.readSubsystems == 0) {
                        this.readSubsystems = 4;
                    }
                } else {
                    this.readSubsystems = i | 4;
                }
                // commit() writes synchronously, so the new mask is stored before the menu is
                // redrawn.
                editor.putInt("cvtz50readsubsystems", this.readSubsystems);
                editor.commit();
                return true;
            case R.id.start_data_monitor_cvt:
                int i2 = this.readSubsystems;
                if ((i2 & 1) != 0) {
                    this.readSubsystems = i2 & (~1);
                    if (this.readSubsystems == 0) {
                        this.readSubsystems = 1;
                    }
                } else {
                    this.readSubsystems = i2 | 1;
                }
                editor.putInt("cvtz50readsubsystems", this.readSubsystems);
                editor.commit();
                return true;
            case R.id.start_data_monitor_ecu:
                int i3 = this.readSubsystems;
                if ((i3 & 2) != 0) {
                    this.readSubsystems = i3 & (~2);
                    if (this.readSubsystems == 0) {
                        this.readSubsystems = 2;
                    }
                } else {
                    this.readSubsystems = i3 | 2;
                }
                editor.putInt("cvtz50readsubsystems", this.readSubsystems);
                editor.commit();
                return true;
            case R.id.statistics_export_import:
                new AlertDialog.Builder(getContext()).setTitle(getString(R.string.statistics_export_import))
                        .setMessage(getString(Build.VERSION.SDK_INT >= 19 ? R.string.statistics_export_import_description_shared_storage : R.string.statistics_export_import_description))
                        .setPositiveButton(getString(R.string.button_export), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Cvtz50Fragment.this.openStatsFile(true);
                            }
                        }).setNeutralButton(getString(R.string.button_import), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Cvtz50Fragment.this.openStatsFile(false);
                    }
                }).setNegativeButton(getString(R.string.button_cancel), null).show();
                return true;
            case R.id.switch_theme:
                this.listener.switchTheme();
                return true;
            default:
                return false;
        }
    }

    public void updateNotification(String param, String value) {
        // Any failure is swallowed. The subtitle is updated before the save, so it can show a
        // value that was never stored.
        try {
            setSubtitle(value);
            this.listener.showNotification(param, value);
        } catch (Exception ex) {
        }
    }

    // Callback invoked from the native library.
    public void Cvtz50JavaApi(int cmd, int mode, Object msg, Object args) {
        // The native side can call this off the main thread, so toasts (2) and cmd 5 go through
        // the handler, while the other commands act right here.
        switch (cmd) {
            case 1:
                String input = (String) msg;
                this.bluetoothService.writeString(input);
                return;
            case 2:
                Message msgA = this.handler.obtainMessage(40);
                Bundle bundle = new Bundle();
                bundle.putString("toast", (String) msg);
                msgA.setData(bundle);
                this.handler.sendMessage(msgA);
                return;
            case 3:
                Intent intent = new Intent(getContext(), ActivityReportText.class);
                intent.setFlags(65536);
                intent.addFlags(536870912);
                intent.putExtra((String) null, (String) msg);
                startActivity(intent);
                return;
            case 5:
                Message msgB = this.handler.obtainMessage(50);
                Bundle bundle2 = new Bundle();
                bundle2.putString((String) null, (String) msg);
                msgB.setData(bundle2);
                this.handler.sendMessage(msgB);
                return;
            case 6:
                try {
                    Activity activityInProgress = ActivityInProgress.activeInstance;
                    ActivityInProgress.activeInstance = null;
                    if (activityInProgress != null) {
                        activityInProgress.finish();
                    }
                } catch (Exception e) {
                }
                // Any in-progress screen is always closed first; mode 0 only closes it, and any
                // other mode opens a fresh one with msg as its text.
                if (mode != 0 && ActivityInProgress.activeInstance == null) {
                    Intent intent2 = new Intent(getContext(), ActivityInProgress.class);
                    intent2.setFlags(65536);
                    intent2.putExtra((String) null, (String) msg);
                    startActivity(intent2);
                    return;
                }
                return;
            case 7:
                Intent intent3 = new Intent(getContext(), ActivityMessageBox.class);
                intent3.putExtra((String) null, (String) msg);
                startActivity(intent3);
                return;
            case 8:
                Intent intent4 = new Intent(getContext(), ActivitySf.class);
                intent4.putExtra((String) null, (String) msg);
                startActivity(intent4);
                return;
            default:
                return;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.statistics_export_import).setVisible(50 == this.listener.getState());
        menu.findItem(R.id.start_data_monitor_cvt).setChecked((this.readSubsystems & 1) != 0);
        menu.findItem(R.id.start_data_monitor_ecu).setChecked((this.readSubsystems & 2) != 0);
        menu.findItem(R.id.start_data_monitor_awd).setChecked((this.readSubsystems & 4) != 0);
        // ECU PID selection is offered only when ECU is the sole subsystem, meaning the mask is
        // exactly 2.
        menu.findItem(R.id.data_monitor_ecu_pids).setVisible(2 == this.readSubsystems);
        if (this.active) {
            menu.findItem(R.id.freeze_data_monitor).setTitle(R.string.freeze_data_monitor);
        } else {
            menu.findItem(R.id.freeze_data_monitor).setTitle(R.string.start_data_monitor);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        Cvtz50BluetoothService bluetoothService = this.bluetoothService;
        if (bluetoothService != null && bluetoothService.getState() == 0) {
            this.bluetoothService.stop();
        }
    }

    public void logToFile(String str) {
        DiagnosticLogger diagnosticLogger = this.diagnosticLogger;
        if (diagnosticLogger != null) {
            diagnosticLogger.log(str);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        int i = this.connectionType;
        if (1 == i || 3 == i) {
            BluetoothAdapter bluetoothAdapter = this.bluetoothAdapter;
            // Only connection types 1 and 3 use Bluetooth. adapterEnabledByApp is set only when
            // enable() returned without throwing, which records that the app turned the adapter
            // on.
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                try {
                    this.bluetoothAdapter.enable();
                    this.adapterEnabledByApp = true;
                } catch (Exception e) {
                }
            }
        }
        // The UI is set up only while no Bluetooth service exists, so coming back to the
        // foreground doesn't build it a second time.
        if (this.bluetoothService == null) {
            setupUi();
        }
    }

    String normalizeHex(String str) {
        String upperCase = str.toUpperCase().replaceAll("[^0-9A-F:]", "");
        // A leading colon would otherwise be taken for a frame separator by the check below.
        if (upperCase.length() >= 1 && upperCase.substring(0, 1).equals(":")) {
            upperCase = upperCase.substring(1);
        }
        String stripLeadingZeroGroup = stripLeadingZeroGroup(upperCase);
        // A colon as the second character means single-character frame labels. Each character
        // directly before a colon is dropped along with the colon, so "0:410C1:1AF8" becomes
        // "410C1AF8".
        if (stripLeadingZeroGroup.length() >= 2 && stripLeadingZeroGroup.substring(1, 2).equals(":")) {
            stripLeadingZeroGroup = stripLeadingZeroGroup.replaceAll(".:", "");
        }
        return stripLeadingZeroGroup.replaceAll("[^0-9A-F]", "");
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        this.engineDtcButton = (Button) view.findViewById(R.id.button_ecudiag);
        this.cvtDtcButton = (Button) view.findViewById(R.id.button_cvtdiag);
        this.fluidDeteriorationButton = (Button) view.findViewById(R.id.button_cvtdeterioration);
        this.startStopButton = (Button) view.findViewById(R.id.button_cvtparams);
        this.cvtInfoButton = (Button) view.findViewById(R.id.button_cvtinfo);
        this.engineBrakeButton = (Button) view.findViewById(R.id.button_enginebrake);
        this.ignitionTimingButton = (Button) view.findViewById(R.id.button_ecupowerbalance);
        this.engineIdleButton = (Button) view.findViewById(R.id.button_ecuidleadjlearn);
        this.backButton = (Button) view.findViewById(R.id.button_statistics);
        this.customCommandButton = (Button) view.findViewById(R.id.button_customcommand);
        TextView textView = (TextView) view.findViewById(R.id.textViewBanner);
        this.statusText = textView;
        textView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Cvtz50Fragment.this.listener.showOptionsMenu();
                return true;
            }
        });
        // The storage permission request waits until the view exists.
        if (this.permissionRequestPending) {
            requestStoragePermission();
        }
        this.diagnosticLogger = new DiagnosticLogger(getActivity(), getContext(), this);
        // The minimum logging interval comes from preferences. Its default of 0 sets no limit
        // between log entries.
        this.diagnosticLogger.setMinIntervalMillis(this.preferences.getInt(PREF_FREQPIDLOGGING, 0));
        // An empty last message falls back to the device name.
        if (this.lastMessage.length() < 1) {
            this.lastMessage = this.listener.getDeviceName();
        }
        String buildAdapterCommand = buildAdapterCommand();
        JniApiEx(buildAdapterCommand);
    }

    String appendDtcDescription(String str) {
        // Matching is exact and case-sensitive. An unknown code comes back with only a trailing
        // space added.
        String str2 = str + SP;
        if (str.contentEquals("P0615")) {
            return str2 + getString(R.string.dtc_0615);
        } else if (str.contentEquals("P0703")) {
            return str2 + getString(R.string.dtc_0703);
        } else if (str.contentEquals("P0705")) {
            return str2 + getString(R.string.dtc_0705);
        } else if (str.contentEquals("P0710")) {
            return str2 + getString(R.string.dtc_0710);
        } else if (str.contentEquals("P0715")) {
            return str2 + getString(R.string.dtc_0715);
        } else if (str.contentEquals("P0720")) {
            return str2 + getString(R.string.dtc_0720);
        } else if (str.contentEquals("P0725")) {
            return str2 + getString(R.string.dtc_0725);
        } else if (str.contentEquals("P0740")) {
            return str2 + getString(R.string.dtc_0740);
        } else if (str.contentEquals("P0744")) {
            return str2 + getString(R.string.dtc_0744);
        } else if (str.contentEquals("P0745")) {
            return str2 + getString(R.string.dtc_0745);
        } else if (str.contentEquals("P0746")) {
            return str2 + getString(R.string.dtc_0746);
        } else if (str.contentEquals("P0776")) {
            return str2 + getString(R.string.dtc_0776);
        } else if (str.contentEquals("P0778")) {
            return str2 + getString(R.string.dtc_0778);
        } else if (str.contentEquals("P0826")) {
            return str2 + getString(R.string.dtc_0826);
        } else if (str.contentEquals("P0840")) {
            return str2 + getString(R.string.dtc_0840);
        } else if (str.contentEquals("P0841")) {
            return str2 + getString(R.string.dtc_0841);
        } else if (str.contentEquals("P0845")) {
            return str2 + getString(R.string.dtc_0845);
        } else if (str.contentEquals("P0868")) {
            return str2 + getString(R.string.dtc_0868);
        } else if (str.contentEquals("P1701")) {
            return str2 + getString(R.string.dtc_1701);
        } else if (str.contentEquals("P1705")) {
            return str2 + getString(R.string.dtc_1705);
        } else if (str.contentEquals("P1722")) {
            return str2 + getString(R.string.dtc_1722);
        } else if (str.contentEquals("P1723")) {
            return str2 + getString(R.string.dtc_1723);
        } else if (str.contentEquals("P1726")) {
            return str2 + getString(R.string.dtc_1726);
        } else if (str.contentEquals("P1740")) {
            return str2 + getString(R.string.dtc_1740);
        } else if (str.contentEquals("P1745")) {
            return str2 + getString(R.string.dtc_1745);
        } else if (str.contentEquals("P1777")) {
            return str2 + getString(R.string.dtc_1777);
        } else if (str.contentEquals("P1778")) {
            return str2 + getString(R.string.dtc_1778);
        } else if (str.contentEquals("U1000")) {
            return str2 + getString(R.string.dtc_1000);
        } else if (str.contentEquals("0000")) {
            return str2 + getString(R.string.dtc_0000);
        } else {
            return str2;
        }
    }

    String decodeDtc(String code) {
        // Codes shorter than four characters and codes with anything other than uppercase hex
        // digits come back unchanged, so Integer.parseInt below never sees bad input.
        if (code.length() < 4) {
            return code;
        }
        // All-zero and all-ones words both map to "0000", which has its own description entry.
        if (code.equals("FFFF") || code.equals("0000")) {
            return "0000";
        }
        if (code.matches(".*[^0-9A-F].*")) {
            return code;
        }
        int firstNibble = Integer.parseInt(code.substring(0, 1), 16);
        String suffix = code.substring(1);
        String prefix;
        // The top two bits of the first nibble pick the letter (11 U, 10 B, 01 C, 00 P) and the
        // low two bits become the first digit. For example, "0705" gives P0705, "1701" gives P1701
        // and "C123" gives U0123.
        if (12 == (firstNibble & 12)) {
            prefix = "U";
        } else if (8 == (firstNibble & 8)) {
            prefix = "B";
        } else if (4 == (firstNibble & 4)) {
            prefix = "C";
        } else {
            prefix = "P";
        }
        int family = firstNibble & 3;
        return String.format(Locale.US, "%s%d%s", prefix, family, suffix);
    }

    public void showLicenseDialog(boolean enable) {
        // An existing dialog is reused. If showing it throws, execution falls through so the old
        // dialog is discarded and a new one is built.
        if (enable) {
            AlertDialog alertDialog = this.errorDialog;
            if (alertDialog != null) {
                try {
                    if (!alertDialog.isShowing()) {
                        this.errorDialog.show();
                    }
                    return;
                } catch (Exception e) {
                }
            }
            // Clears any previous dialog before its reference is replaced.
            showLicenseDialog(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(getView().getContext());
            builder.setTitle(getString(R.string.license_protection_activation_required_title));
            builder.setMessage(getString(R.string.license_protection_activation_required));
            builder.setPositiveButton(getString(R.string.license_protection_activate_online), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Cvtz50Fragment.this.listener.clearLog();
                    // Both buttons end by calling showLicenseDialog(false), which dismisses the
                    // dialog and drops the stored reference.
                    Cvtz50Fragment.this.showLicenseDialog(false);
                }
            });
            builder.setNegativeButton(getString(R.string.license_protection_activate_offline), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Cvtz50Fragment.this.showOfflineActivation(0);
                    Cvtz50Fragment.this.showLicenseDialog(false);
                }
            });
            this.errorDialog = builder.create();
            this.errorDialog.show();
            return;
        }
        AlertDialog alertDialog2 = this.errorDialog;
        if (alertDialog2 != null) {
            try {
                if (alertDialog2.isShowing()) {
                    this.errorDialog.dismiss();
                }
            } catch (Exception e2) {
            }
            this.errorDialog = null;
        }
    }

    public void showOfflineActivation(int entireError) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getView().getContext());
        EditText editText = new EditText(getView().getContext());
        // Multi-line text input.
        editText.setInputType(131073);
        // The same error text fills the field and is handed to the listener, so the listener gets
        // the original text even if the user edits the field.
        String errorText = this.listener.getErrorText(entireError);
        editText.setText(errorText);
        builder.setTitle(getString(R.string.license_protection_offline_activation_title));
        builder.setMessage(getString(R.string.license_protection_offline_activation_device_id));
        builder.setView(editText);
        ActivationDialogListener offlineActivationListener = new ActivationDialogListener(this, errorText);
        builder.setPositiveButton(getString(R.string.button_ok), offlineActivationListener);
        builder.show();
    }

    public void runSpecialFunctions() {
        Toast.makeText(getContext(), "Special Functions Active", Toast.LENGTH_LONG).show();
        this.listener.showMessage(getString(R.string.processing), false);
        cancelTimers();
        // If the link is not in state 3, a connection is started and FLOW_SF_REQUEST is recorded
        // so the special-functions flow can go on once the connection completes.
        if (this.bluetoothService.getState() != 3) {
            connectDevice();
            this.pendingStep = FLOW_SF_REQUEST;
            return;
        }
        // The previous session state is reset before the native call so it starts from a clean
        // state.
        resetState(true);
        this.customCommandMode = false;
        if (this.listener.isReady()) {
            JniApiJason("");
        } else {
            JniApi(4, -1, null);
        }
    }

    List<String> parseDataWords(String rawData, String prefix, int wordLength, int mode) {
        List<String> data_words = new ArrayList<>();
        String raw = joinFrameData(rawData);
        // The prefix match ignores case. On a mismatch or short input the list comes back empty.
        if (raw.length() >= prefix.length() && raw.substring(0, prefix.length()).equalsIgnoreCase(prefix)) {
            String raw2 = raw.substring(prefix.length());
            // Mode 30 skips one byte after the prefix, reads words until the data runs out
            // whatever wordLength says, and skips two more bytes after each word.
            if (30 == mode && raw2.length() >= 2) {
                raw2 = raw2.substring(2);
            }
            // With wordLength -1 the first byte after the prefix gives the word count. For
            // example, prefix "43" and "430207050710" give count 2 and the words "0705" and
            // "0710". If only two characters follow the prefix, the count stays -1 and no words
            // are read.
            if (-1 == wordLength && raw2.length() > 2 && 30 != mode) {
                wordLength = Integer.parseInt(raw2.substring(0, 2), 16);
                raw2 = raw2.substring(2);
            }
            while (raw2.length() >= 4 && (data_words.size() < wordLength || 30 == mode)) {
                data_words.add(raw2.substring(0, 4));
                raw2 = raw2.substring(4);
                // Mode 20 drops one separator byte after every word.
                if (20 == mode && raw2.length() >= 2) {
                    raw2 = raw2.substring(2);
                } else if (30 == mode && raw2.length() >= 4) {
                    raw2 = raw2.substring(4);
                }
            }
        }
        // Filler words are removed only after reading, so they still count toward wordLength.
        ListIterator<String> itr = data_words.listIterator();
        while (itr.hasNext()) {
            String q = itr.next();
            if (q.equalsIgnoreCase("0000") || q.equalsIgnoreCase("FFFF")) {
                itr.remove();
            }
        }
        return data_words;
    }

    String formatDataWords(String rawData, String prefix, int wordLength, int mode) {
        List<String> data_words = parseDataWords(rawData, prefix, wordLength, mode);
        String dtcs = "";
        // Each entry starts with a newline and ends with a space. An empty list gives "".
        for (String dtc_raw : data_words) {
            dtcs = dtcs + "\n";
            dtcs = dtcs + appendDtcDescription(decodeDtc(dtc_raw)) + SP;
        }
        return dtcs;
    }

    public int parseHexValue(String rawData, String prefix, int length) {
        if (rawData == null) {
            return -1;
        }
        String data_raw = normalizeHex(rawData).replaceAll("[^0-9A-F]", "");
        int ddddidx = data_raw.length();
        int prelen = prefix.length();
        int datalen = length * 2;
        // Returns 0 both for a prefix mismatch and for too little data, so a real value of 0 can't
        // be told apart from a failure. Null gives -1.
        if (ddddidx < prelen + datalen || !data_raw.substring(0, prefix.length()).equalsIgnoreCase(prefix)) {
            return 0;
        }
        // length is in bytes, so two hex digits are read per byte. For example, prefix "41" with
        // length 2 on "410C1AF8" gives 0x1AF8 = 6904. With length 4, a first digit of 8 to F
        // exceeds int range and throws NumberFormatException.
        return Integer.parseInt(data_raw.substring(prefix.length(), prefix.length() + datalen), 16);
    }

    public void startReadTask() {
        // The old state is reset before a new session replaces connectTask.
        resetState(true);
        this.connectTask = new ObdSession(this.handler, 11);
        this.connectTask.begin();
    }

    /**
     * Some words are handled locally and return without touching the queue; any other input
     * becomes a semicolon-separated list of commands that replaces the queue.
     */
    public void sendCommand(String cmd, int mode) {
        String md5 = UnitConverter.md5Hex(cmd);
        // Shortcut words are matched case-insensitively, and each one only triggers an existing
        // dialog or button action.
        if (cmd.equalsIgnoreCase("act")) {
            showLicenseDialog(true);
            return;
        }
        if (cmd.equalsIgnoreCase("engdtcclear")) {
            listener.onBackPressed();
            engineDtcButton.performLongClick();
            return;
        }
        if (cmd.equalsIgnoreCase("cvtdtcclear")) {
            listener.onBackPressed();
            cvtDtcButton.performLongClick();
            return;
        }
        if (cmd.equalsIgnoreCase("cvtdetclear")) {
            listener.onBackPressed();
            fluidDeteriorationButton.performLongClick();
            return;
        }
        if (cmd.equalsIgnoreCase("engidle")) {
            listener.onBackPressed();
            engineIdleButton.performLongClick();
            return;
        }
        if (cmd.equalsIgnoreCase("engingtim")) {
            listener.onBackPressed();
            ignitionTimingButton.performLongClick();
            return;
        }
        // Commands whose MD5 digest matches one of these fixed values are replaced by a preset
        // sequence. The later checks still see the original digest, because md5 is computed once
        // before any replacement.
        if (md5.equalsIgnoreCase("e29dfbb498d0ee57d16986da2f281582")) {
            listener.onBackPressed();
            cmd = "ATZ;ATAL;ATST32;ATSW00;ATSP6;ATSH752;ATFCSH752;ATFCSD300000;ATFCSM1;10C0;22F1A0;190209;14FFFFFF;190209;22F187;22F190";
        }
        if (md5.equalsIgnoreCase("e69c453fd8a4b6e04749f4b4e614391e")) {
            listener.onBackPressed();
            cmd = "ATZ;ATAL;ATST32;ATSW00;ATSP6;ATSH7E1;10C0;2101;2110;2170;2180;2181;2182;2183;2184;2185;2186;2187;2188;2189;218A;218B;218C;218D;218E;218F;2190;21E0;21F0;21F1;21F2;21F3;21F4;21F5;21F6;21F7;21F8;21F9;21FA;21FB;21FC;21FD;21FE;21FF";
        }
        if (md5.equalsIgnoreCase("70E916AAEC6E7695583220729CFE51F0")) {
            listener.onBackPressed();
            cmd = "ATZ;ATAL;ATST32;ATSW00;ATSP6;ATSH7E0;0101;03;03;03;07;07;07;0A;0A;0A;050100;050101;0900;0901;0902;0903;0904;0905;0906;0907;0908;0909;090A;090B;0141;0178;0103;0112;011C;0151;015F;10C0;17FF00;19022F;1902FF00;1081";
        }
        if (cmd.equalsIgnoreCase("accent")) {
            listener.onBackPressed();
            cmd = "ATZ;ATAL;ATST32;ATSW00;ATSP6;ATSH7E1;20;1003;2201a0;2201a1;2201a3;2201a7;19020d;20;1081;20";
        }
        if (md5.equalsIgnoreCase("0010ed48f71050cabd67ada965d42246")) {
            listener.onBackPressed();
            cmd = "ATZ;ATAL;ATST32;ATSW00;ATSP6;ATSH7E1;1092;1A86;1A87;1A90;1A80;2180;2183;21F0;21FE;1003;22f100;22f111;22f121;22f150;22f151;22f154";
        }

        // Wildcards are expanded before splitting, so an expansion may add further
        // semicolon-separated parts.
        cmd = expandWildcards(cmd);
        // A limit of -1 keeps trailing empty strings; those and doubled separators yield empty
        // parts, which the loop below skips.
        String[] parts = cmd.split(";", -1);
        // A fresh queue is made on every call, so commands still pending from an earlier call are
        // dropped.
        commandQueue = new ArrayDeque<>(50);

        // Each command is terminated with a carriage return, the line ending an ELM327-style
        // adapter expects.
        for (String part : parts) {
            if (part.length() > 0)
                commandQueue.offerLast(part + "\r");
        }
        // Modes 1 and 2 hand off to the CVT or engine DTC buttons; any other mode except 0 only
        // fills the queue.
        if (1 == mode) {
            cvtDtcButton.performClick();
        } else if (2 == mode) {
            engineDtcButton.performClick();
        } else if (mode == 0) {
            // 3: service is connected
            if (bluetoothService.getState() != 3) {
                // Not yet connected: the queue stays filled and step 11 is recorded instead of
                // starting the read task now.
                connectDevice();
                pendingStep = 11;
                return;
            }
            startReadTask();
        }
    }

    /**
     * Any button dismisses the dialog, but only OK sets the request flag and fires the
     * engine-brake button. Cancel still keeps the last tapped level in engineBrakeChoice.
     */
    public void showEngineBrakeDialog() {
        String[] items = getResources().getStringArray(R.array.engine_brake_adjustment_options);
        AlertDialog.Builder builder = new AlertDialog.Builder(getView().getContext());

        builder.setTitle(getString(R.string.select_engine_brake_level));
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (AlertDialog.BUTTON_POSITIVE == which) {
                    engineBrakeRequest = 1;
                    engineBrakeButton.performClick();
                }
                dialog.dismiss();
            }
        };
        // engineBrakeChoice starts at -1, which leaves no item checked until one is picked.
        builder.setSingleChoiceItems(items, engineBrakeChoice, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int level) {
                // Save level value for later (as index)
                engineBrakeChoice = level;
            }
        });
        builder.setPositiveButton(getString(R.string.button_ok), onClick);
        builder.setNegativeButton(getString(R.string.button_cancel), onClick);
        builder.show();
    }

    /**
     * Preselects the previous value; OK fires the idle button with engineIdleSelection set to 1.
     */
    public void showIdleAdjustDialog() {
        // Set default value from last time
        idleRpmChoice = idleRpmAdjustment;
        String[] items = getResources().getStringArray(R.array.engine_idle_adjustment_options);
        AlertDialog.Builder builder = new AlertDialog.Builder(getView().getContext());
        builder.setTitle(String.format(getString(R.string.idle_rpm_adjustment), currentIdleRpm, idleRpmAdjustment));
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (AlertDialog.BUTTON_POSITIVE == which) {
                    engineIdleSelection = 1;
                    engineIdleButton.performClick();
                }
                dialog.dismiss();
            }
        };
        // Items are 25 apart: value 75 checks item 3. The initial -1 gives -1 / 25 = 0 by Java's
        // truncating division, so the first item is checked.
        builder.setSingleChoiceItems(items, idleRpmAdjustment / 25, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int level) {
                // Save level value for later
                idleRpmChoice = level * 25;
            }
        });
        builder.setPositiveButton(getString(R.string.button_ok), onClick);
        builder.setNegativeButton(getString(R.string.button_cancel), onClick);
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                if (resultCode == Activity.RESULT_OK) {
                    // The protocol name is passed twice because the format string may refer to
                    // both arguments.
                    sendIfAllowed(getString(R.string.title_connecting_to_bt_device, getProtocolName(), getProtocolName()), true);
                    connectToDevice(data);
                }
                break;
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(getActivity(), "OK", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_LOG_LOAD: {
                if (Activity.RESULT_OK == resultCode) {
                    StatsDatabase.transferStats(requireContext(), true, data);
                }
                break;
            }
            case REQUEST_LOG_SEND: {
                if (Activity.RESULT_OK == resultCode) {
                    StatsDatabase.transferStats(requireContext(), false, data);
                }
                // The session is cleared whether or not the send succeeded.
                listener.showStatistics();
                break;
            }
        }
    }

    /**
     * Same pattern as the idle dialog, but OK fires the ignition button's long click rather than a
     * click.
     */
    public void showIgnitionTimingDialog() {
        // Set default value from last time
        ignitionAdvanceChoice = ignitionAdvance;
        String[] items = getResources().getStringArray(R.array.engine_ignition_adjustment_options);
        AlertDialog.Builder builder = new AlertDialog.Builder(getView().getContext());
        builder.setTitle(String.format(getString(R.string.ignition_timing_adjustment), ignitionAdvance));

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (AlertDialog.BUTTON_POSITIVE == which) {
                    ignitionSelection = 1;
                    ignitionTimingButton.performLongClick();
                }
                dialog.dismiss();
            }
        };
        // Items are offset by 8: advance -8 is item 0 and 0 is item 8. The initial -9 gives index
        // -1, so nothing is checked.
        builder.setSingleChoiceItems(items, 8 + ignitionAdvance, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int level) {
                // Save level value for later
                ignitionAdvanceChoice = level - 8;
            }
        });
        builder.setPositiveButton(getString(R.string.button_ok), onClick);
        builder.setNegativeButton(getString(R.string.button_cancel), onClick);
        builder.show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement FragmentCallbacks; otherwise this cast throws
        // ClassCastException.
        listener = (FragmentCallbacks) activity;
    }

    /**
     * Edits a copy of the skipped-index set, so Cancel leaves skippedPids unchanged. A checked
     * item means the PID is read; an unchecked item is in the skip set.
     */
    public void showEcuPidsDialog() {
        final CharSequence[] items = getResources().getStringArray(R.array.data_monitor_ecu_pids_available);

        // Work on a copy of the skipped PIDs set while the dialog is open
        editedIds = new HashSet<Integer>(skippedPids);
        AlertDialog.Builder builder = new AlertDialog.Builder(getView().getContext());
        builder.setTitle(getString(R.string.start_data_monitor_ecu_pids_title));
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (AlertDialog.BUTTON_POSITIVE == which) {
                    try {
                        // Refuse to save when every PID is disabled
                        if ((editedIds.size() >= items.length) && !kLineGroupRead) {
                            new AlertDialog.Builder(requireContext())
                                    .setTitle(getString(R.string.error))
                                    .setMessage(getString(R.string.start_data_monitor_ecu_pids_error_all_disabled))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(getString(R.string.button_ok), null)
                                    .show();
                            return;
                        }
                        // The working copy becomes the live set and is stored as decimal strings.
                        // Locale.US keeps the digits parseable by Integer.parseInt in onCreate.
                        skippedPids = editedIds;
                        Set<String> countString = new HashSet<>();
                        for (Integer valueint : skippedPids) {
                            String valStr = String.format(Locale.US, "%d", valueint);
                            countString.add(valStr);
                        }
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putStringSet("cvtz50ReadEcuSkipPids", countString);
                        // commit() writes synchronously, so the stored set matches skippedPids
                        // before the dialog closes.
                        editor.commit();
                        dialog.dismiss();
                    } catch (NumberFormatException ignored) {
                    }
                } else
                    dialog.dismiss();
            }
        };
        boolean[] initCheckedItems = new boolean[items.length];
        for (int valueInt = 0; valueInt < items.length; valueInt++) {
            if (editedIds.contains(valueInt)) {
                initCheckedItems[valueInt] = false;
            } else {
                initCheckedItems[valueInt] = true;
            }
        }
        builder.setMultiChoiceItems(items, initCheckedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Remove-then-add keeps one entry per index whichever way the box was toggled.
                editedIds.remove(which);
                if (!isChecked) {
                    editedIds.add(which);
                }
            }
        });

        builder.setPositiveButton(getString(R.string.button_ok), onClick);
        builder.setNegativeButton(getString(R.string.button_cancel), onClick);
        builder.show();
    }

    /**
     * Loads the saved settings and creates the helpers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before any reads, so later edits arrive through onSharedPreferenceChanged.
        preferences = requireContext().getSharedPreferences("cvtz50settings", 0);
        preferences.registerOnSharedPreferenceChangeListener(this);

        debugLog = preferences.getBoolean("cvtz50enableloggingtofile", false);
        calibrationScale = preferences.getFloat("cvtz50ConsumptionCorrection", 1.0f);
        consumptionFromInjectionTime = preferences.getBoolean("cvtz50ConsumptionFromInjectionTime", false);
        readSubsystems = preferences.getInt("cvtz50readsubsystems", 7);
        Set<String> skipIdsStr = preferences.getStringSet("cvtz50ReadEcuSkipPids", new HashSet<String>());
        skippedPids = new HashSet<>();
        // Entries are expected to be decimal integers as written by showEcuPidsDialog; any other
        // entry makes parseInt throw here.
        for (String valueStr : skipIdsStr) {
            skippedPids.add(Integer.parseInt(valueStr));
        }

        // Assigns debugAllowed and tests it; the CVT type limit is only applied while this setting
        // is on.
        if (debugAllowed = preferences.getBoolean("cvtz50Elm327v215Workaround", false)) {
            setCvtType(preferences.getInt("cvtz50CvtTypeManual", 10));
        }

        connectionType = preferences.getInt("cvtz50ConnectionType", 1);
        wifiAddress = preferences.getString("cvtz50WifiIpAddressPort", "192.168.0.10:35000");
        bluetoothTurnoffOnExit = preferences.getBoolean("cvtz50BluetoothTurnoffOnExit", false);
        bluetoothSecure = preferences.getBoolean("cvtz50BluetoothSecure", false);
        bluetoothKeepDiscovery = preferences.getBoolean("cvtz50BluetoothKeepDiscovery", false);
        bluetoothSlow = preferences.getBoolean("cvtz50BluetoothSlow", false);
        bluetoothSendSpaceDisable = preferences.getBoolean("cvtz50BluetoothSendSpaceDisable", false);
        // The circular buffer always starts off; only a later change of its key turns it on.
        bluetoothUseCircleBuffer = false;
        bluetoothConnectedCheck = preferences.getBoolean("cvtz50BluetoothConnectedCheck", false);
        bluetoothCompression = preferences.getBoolean("cvtz50BluetoothCompression", false);

        extendedAddressing = preferences.getBoolean("cvtz50ConnectionKLineOptimization", false);
        kLineGroupRead = preferences.getBoolean("cvtz50ConnectionKLineLong", false);

        autoReconnect = preferences.getBoolean("cvtz50BluetoothAlwaysReconnect", false);
        readOilTemperature = preferences.getBoolean("cvtz50ReadEngineOilTemperature", false);
        altHeaders = preferences.getBoolean("cvtz50ReadMonitoringTpms", false);
        nissanDtcExtended = preferences.getBoolean("cvtz50MonitoringNissanDtcExtended", false);

        retryCount = preferences.getInt("cvtz50x7tquxtR", 0);

        // Stored version 54 is current. Older values run the steps guarded by their thresholds,
        // and -1 (never stored) runs them all.
        int prevVersionCode = preferences.getInt("cvtz50appVersion", -1);
        if (54 != prevVersionCode) {
            SharedPreferences.Editor editor = preferences.edit();
            // Migrate settings to current version
            if (prevVersionCode < 46) {
                // The old boolean Wi-Fi flag becomes connection type 4, and the old key is removed
                // so this runs once.
                if (preferences.getBoolean("cvtz50WifiInsteadOfBluetooth", false)) {
                    editor.remove("cvtz50WifiInsteadOfBluetooth");
                    connectionType = 4;
                    editor.putInt("cvtz50ConnectionType", connectionType);
                }
                if (preferences.getBoolean("cvtz50forceenglish", false)) {
                    editor.remove("cvtz50forceenglish");
                    editor.putInt("cvtz50language", 1);
                }
            }
            // Only a stored false is carried over, as value 0 under the new key; a missing or true
            // value leaves the new key unset.
            if (prevVersionCode < 53)
                if (!preferences.getBoolean("cvtz50ConnectionWifiBindToWifiAddress", true)) {
                    editor.putInt("cvtz50ConnectionWifiBindToWifi", 0);
                    editor.remove("cvtz50ConnectionWifiBindToWifiAddress");
                }
            // Stamped even when no step applied, so the migration is skipped on the next start.
            editor.putInt("cvtz50appVersion", 54);
            editor.commit();
        }

        setHasOptionsMenu(true);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        unitConverter = new UnitConverter.UnitPreferences(requireContext(), preferences.getBoolean("cvtz50unitsImperial", false));
        tripComputer = new TripComputer(requireContext());
        // Static reference to this fragment's handler; it holds the handler of the most recent
        // fragment created.
        windowHandler = handler;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Mirrors single keys into fields; a change to an unlisted key has no effect here.
        if (key.equals("cvtz50BluetoothSecure")) {
            bluetoothSecure = preferences.getBoolean(key, false);

        } else if (key.equals("cvtz50BluetoothKeepDiscovery")) {
            bluetoothKeepDiscovery = preferences.getBoolean(key, false);

        } else if (key.equals("cvtz50BluetoothAlwaysReconnect")) {
            autoReconnect = preferences.getBoolean(key, false);

        } else if (key.equals("cvtz50BluetoothCompression")) {
            bluetoothCompression = preferences.getBoolean(key, false);

        } else if (key.equals("cvtz50ConnectionKLineOptimization")) {
            extendedAddressing = preferences.getBoolean(key, false);

        } else if (key.equals("cvtz50ConnectionKLineLong")) {
            kLineGroupRead = preferences.getBoolean(key, false);

        } else if (key.equals("cvtz50BluetoothConnectedCheck")) {
            bluetoothConnectedCheck = preferences.getBoolean(key, false);

        } else if (key.equals("cvtz50BluetoothUseCircleBuffer")) {
            bluetoothUseCircleBuffer = preferences.getBoolean(key, false);

        } else if (key.equals("cvtz50BluetoothSendSpaceDisable")) {
            bluetoothSendSpaceDisable = preferences.getBoolean(key, false);

        } else if (key.equals("cvtz50BluetoothSlow")) {
            bluetoothSlow = preferences.getBoolean(key, false);

        } else if (key.equals("cvtz50BluetoothTurnoffOnExit")) {
            bluetoothTurnoffOnExit = preferences.getBoolean(key, false);

        } else if (key.equals("cvtz50defaultDeviceName") || key.equals("cvtz50selectedBluetoothDevice")) {
            // Changing the chosen device resets the connection state.
            resetState(true);

        } else if (key.equals("cvtz50enableloggingtofile")) {
            debugLog = preferences.getBoolean(key, false);
            if (debugLog) {
                // Turning file logging on asks for storage access; turning it off asks nothing.
                requestStoragePermission();
            }

        } else if (key.equals("cvtz50loggingtofileParamsFreqLimit")) {
            diagnosticLogger.setMinIntervalMillis(preferences.getInt(key, 0));

        } else if (key.equals("cvtz50ConsumptionFromInjectionTime")) {
            consumptionFromInjectionTime = preferences.getBoolean(key, false);

        } else if (key.equals("cvtz50ConsumptionCorrection")) {
            calibrationScale = preferences.getFloat(key, 1.0f);

        } else if (key.equals("cvtz50WifiIpAddressPort")) {
            wifiAddress = preferences.getString(key, "192.168.0.10:35000");

        } else if (key.equals("cvtz50ConnectionType")) {
            // State is reset and mode 10 set before the new type is read, so the reset still runs
            // with the old connectionType.
            resetState(true);
            listener.setMode(10);
            connectionType = preferences.getInt(key, 1);

        } else if (key.equals("cvtz50Elm327v215Workaround")) {
            resetState(true);
            listener.setMode(10);
            if (debugAllowed = preferences.getBoolean(key, false)) {
                setCvtType(preferences.getInt("cvtz50CvtTypeManual", 10));
            } else {
                // With the workaround off, cvtType goes back to its initial 10 and cvtDetected
                // to false.
                cvtType = 10;
                cvtDetected = false;
            }
        } else if (key.equals("cvtz50CvtTypeManual")) {
            resetState(true);
            listener.setMode(10);
            // The CVT type only takes effect while the workaround is on; otherwise the value is
            // stored but unused here.
            if (debugAllowed) {
                setCvtType(preferences.getInt(key, 10));
            }
        } else if (key.equals("cvtz50x7tquxtR")) {
            retryCount = preferences.getInt(key, 0);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_zaltavan, menu);
    }

    /**
     * Either timer may never have been created, hence the null checks.
     */
    public void cancelTimers() {
        if (fastTimer != null) {
            fastTimer.cancel();
        }
        if (connectTimer != null) {
            connectTimer.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    /**
     * One-shot timer that posts messageWhat to the handler after delayMs. Each instance has at
     * most one pending task, because start cancels the previous one.
     */
    private final class DelayedTimer {
        Handler handler;
        int delayMs;
        int messageWhat;

        Timer timer = null;
        TimerTask timerTask = null;
        boolean running = false;

        public DelayedTimer(Handler handler, int delayMs, int messageWhat) {
            this.handler = handler;
            this.delayMs = delayMs;
            this.messageWhat = messageWhat;
        }

        public boolean isRunning() {
            return running;
        }

        public void start() {
            // Cancelling first drops any earlier pending task and its Timer thread. Repeated start
            // calls therefore restart the delay instead of queueing extra messages.
            cancel();
            // A java.util.Timer cannot be scheduled again after cancel, so every start needs a new
            // one.
            timer = new Timer();
            // create new TimerTask
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // This runs on the Timer's own thread, not the UI thread. Posting through the
                    // handler moves the work onto the handler's looper.
                    handler.sendMessage(handler.obtainMessage(messageWhat));
                    running = false;
                }
            };
            // schedule TimerTask in delayMs
            timer.schedule(timerTask, delayMs);
            // Set after scheduling. run clears it again once the message has been posted.
            running = true;
        }

        /**
         * Can be called when nothing is pending. Timer.cancel does not interrupt a task that is
         * already executing; it only stops further runs.
         */
        public void cancel() {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
            running = false;
        }
    }

    /**
     * With true the main screen shows: a running live session stops, as the freeze item stops it.
     */
    public void setMainVisible(boolean visible) {
        if (visible && this.active) {
            this.stopRequested = true;
            resetState(true);
        }
    }

    /**
     * Drops the current connect task and stops the connect timer. partial also clears active,
     * which sendIfAllowed reads.
     */
    public void resetState(final boolean partial) {
        if (connectTask != null) {
            connectTask.reset();
            connectTask = null;
        }

        if (partial) {
            active = false;
        }

        if (connectTimer != null) {
            connectTimer.cancel();
        }

        notifyStatus(getString(com.zaltavan.cvtz50demo.R.string.button_ok));
    }

    @Override
    public void onDestroy() {
        // Disconnecting first stops polling and the service while the objects released below still
        // exist.
        disconnect();

        if (bluetoothAdapter != null) {
            // The adapter is turned off only when this app enabled it and the turn-off-on-exit
            // option is set. An adapter the user enabled is left on.
            if (adapterEnabledByApp) {
                if (bluetoothTurnoffOnExit) {
                    // Any failure from disable is ignored so the remaining cleanup still runs.
                    try {
                        bluetoothAdapter.disable();
                    } catch (Exception e) {
                    }
                }
            }
        }

        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        if (diagnosticLogger != null) {
            diagnosticLogger.flushPending();
        }

        if (bluetoothService != null) {
            bluetoothService.release();
        }

        if (tripComputer != null) {
            tripComputer.saveAndBackup();
        }

        // Called last, after this fragment's own resources are released.
        super.onDestroy();
    }

    /**
     * Order: polling stops, then the connection state is reset with active cleared, then the
     * service is stopped.
     */
    public void disconnect() {
        cancelTimers();
        resetState(true);
        if (bluetoothService != null) {
            bluetoothService.stop();
        }
    }

    public void sendIfAllowed(final String val, final boolean alwaysBluetooth) {
        // && binds tighter than ||, so this reads (alwaysBluetooth && !active && !customCommandMode) ||
        // (customCommandMode && !alwaysBluetooth). An alwaysBluetooth value goes through only while
        // neither active nor customCommandMode is set. Any other value goes through only while customCommandMode
        // is set.
        if (alwaysBluetooth && (!active && !customCommandMode) || (customCommandMode && !alwaysBluetooth)) {
            listener.showMonitorText(val);
        }
    }

    /**
     * This only asks the listener to show progress. listener is dereferenced without a null check,
     * so it must be attached before this is called.
     */
    public void flushListener() {
        listener.updateMonitor();
    }

    /**
     * Maps connectionType codes 1, 3, 4 and 8. Any other code yields the placeholder name instead
     * of throwing. The initial value 1 gives "bluetooth".
     */
    public String getProtocolName() {
        switch (connectionType) {
            case 1:
                return "bluetooth";
            case 3:
                return "BLE";
            case 4:
                return "WiFi";
            case 8:
                return "USB";
            default:
                break;
        }
        return "UNEXPECTED CONN TYPE";
    }

    /**
     * Case-insensitive prefix test on the normalized response. A response shorter than match is
     * rejected first, so substring cannot throw.
     */
    boolean matchesResponsePrefix(String resp, final String match) {
        String displayPidRaw = normalizeHex(resp);
        int respLen = displayPidRaw.length();
        int cmdLen = match.length();

        if (respLen < cmdLen) {
            return false;
        }

        if (displayPidRaw.substring(0, cmdLen).equalsIgnoreCase(match)) {
            return true;
        }

        return false;
    }

    String getCommandWithCr(final int pid) {
        // Commands built here always use the non-basic form (basicDisplay false). The trailing
        // carriage return terminates the command line sent to the adapter.
        return getPidCommand(pid, false) + "\r";
    }

    public void forwardMessage(final int resultCode, final String msg, final boolean alwaysBluetooth) {
        // Messages are dropped when no logger is attached.
        if (diagnosticLogger != null) {
            diagnosticLogger.writeLog(resultCode, msg, alwaysBluetooth);
        }
    }

    // Adapter command for a request id, chosen by the current module and protocol settings.
    String getPidCommand(final int pid, final boolean basicDisplay) {
        // scratch is false only when extendedAddressing is on and basicDisplay is off. In that
        // case the commands below that check it get a trailing "1"; for example, pid 30 gives
        // "22110104011" instead of "2211010401".
        boolean scratch = (basicDisplay) || !extendedAddressing;

        // These ids are answered before any table, so they do not depend on the module, command or
        // probe settings.
        if (6 == pid) return buildAdapterCommand();
        if (1015 == pid) return "2101";
        if (1016 == pid) return "ATSH7E1";
        if (1017 == pid) return "ATCRA7E9";

        // Tables are tried in order: the ecuType table, then the cvtType table, then the
        // awdProbeState table, then the fallback. A pid with no case in one table falls through to
        // the next. For example, pid 1030 with the initial settings skips this switch and gets
        // "2111" from the cvtType 10 table.
        if (10 == ecuType) {
            switch (pid) {
                case 28:
                    return "1A81";
                case 29:
                    return "1A82";
                case 30:
                    return "2211010401" + (scratch ? "" : "1");
                case 40:
                    return "2211060401" + (scratch ? "" : "1");
                case 45:
                    return "22111F0401" + (scratch ? "" : "1");
                case 50:
                    return "2211230401" + (scratch ? "" : "1");
                case 60:
                    return "2211240401" + (scratch ? "" : "1");
                case 70:
                    return "2211250401" + (scratch ? "" : "1");
                case 80:
                    return "2211260401" + (scratch ? "" : "1");
                case 90:
                    return "2211470401" + (scratch ? "" : "1");
                case 100:
                    return "2211480401" + (scratch ? "" : "1");
                case 101:
                    return "2212250401" + (scratch ? "" : "1");
                case 102:
                    return "2212260401" + (scratch ? "" : "1");

                case 103:
                    return "22111A0401" + (scratch ? "" : "1");
                case 104:
                    return "22111B0401" + (scratch ? "" : "1");

                case 110:
                    return "22121B0401" + (scratch ? "" : "1");
                case 120:
                    return "22121C0401" + (scratch ? "" : "1");
                case 130:
                    return "2212210401" + (scratch ? "" : "1");
                case 140:
                    return "2212220401" + (scratch ? "" : "1");

                case 150:
                    return "2212040401" + (scratch ? "" : "1");
                case 160:
                    return "2212080401" + (scratch ? "" : "1");
                case 170:
                    return "22110A0401" + (scratch ? "" : "1");
                case 180:
                    return "22111E0401" + (scratch ? "" : "1");
                case 190:
                    return "22120F0401" + (scratch ? "" : "1");

                case 200:
                    return "2211170401" + (scratch ? "" : "1");
                case 210:
                    return "2211350401" + (scratch ? "" : "1");
                case 220:
                    return "2211630401" + (scratch ? "" : "1");
                case 230:
                    return "2211140401" + (scratch ? "" : "1");

                case 240:
                    return "2212060401" + (scratch ? "" : "1");
                case 241:
                    return "2212070401" + (scratch ? "" : "1");

                case 250:
                    return "2212010401" + (scratch ? "" : "1");
                case 260:
                    return "2211020401" + (scratch ? "" : "1");
                case 270:
                    return "2212090401" + (scratch ? "" : "1");

                // These ids never take the "1" suffix, whatever scratch is.
                case 310:
                    return "22110D0401";
                case 311:
                    return "2213020401";
                case 312:
                    return "2213050401";
                case 313:
                    return "2213070401";
                case 314:
                    return "22130A0401";
                case 315:
                    return "22130B0401";
                case 316:
                    return "22130C0401";

                // Strings containing %02X are returned unformatted; the caller must run
                // String.format with one int. For example, "3B01%02X00" with 0x1A gives
                // "3B011A00".
                case 500:
                    return "31%02XFFFF";
                case 510:
                    return "32%02X";
                case 520:
                    return "33%02X";

                case 20:
                    return "ATSH8110FC";

                case 280:
                    return "A330" + (scratch ? "" : "1");
                case 290:
                    // Returns an empty command, so getCommandWithCr produces only "\r".
                    return "";
                case 10:
                    return "ATSP5";
                case 300:
                    return "14A1";

                case 320:
                    return "22112E0401";
                case 330:
                    return "22112D0401";
                case 340:
                    return "300C%02X00";
                case 350:
                    return "3B01%02X00";
                case 360:
                    return "3B01%02X55";
                case 370:
                    return "3B01%02XFF";
                case 380:
                    return "3B02%02X00";
                case 390:
                    return "3B02%02X55";
                case 400:
                    return "3B02%02XFF";

            }

        } else if (20 == ecuType) {
            // && binds tighter than ||, so pageState 9 alone is enough. Otherwise pageState 3,
            // readSubsystems exactly 2 and ecuDetected are all required. When the condition holds,
            // the six ids below get these forms instead of the ones in the last switch, so this
            // switch must stay before that one.
            if ((3 == pageState) && (2 == readSubsystems) && ecuDetected || (9 == pageState)) {
                switch (pid) {
                    case 30:
                        return "221101";
                    case 40:
                        return "221106";
                    case 230:
                        return "221114";
                    case 250:
                        return "221201";
                    case 260:
                        return "221102";
                    case 270:
                        return "221209";
                }
            }
            // None of these ids appears in the following switch, so splitting them into two
            // switches does not change any result.
            switch (pid) {
                case 25:
                    return "10C0";
                case 26:
                    return "1081";
                case 240:
                    return "221206";
                case 241:
                    return "221207";
                case 290:
                    return "03";
                case 291:
                    return "17FF00";
            }
            switch (pid) {
                case 28:
                    return "2181";
                case 29:
                    return "2183";
                case 30:
                    return "0105";
                case 40:
                    return "010F";
                case 45:
                    return "22111F";
                case 50:
                    return "221123";
                case 60:
                    return "221124";
                case 70:
                    return "221125";
                case 80:
                    return "221126";
                case 90:
                    return "221147";
                case 100:
                    return "221148";

                case 103:
                    return "22111A";
                case 104:
                    return "22111B";

                case 110:
                    return "22121B";
                case 120:
                    return "22121C";

                case 280:
                    return "0101";
                case 300:
                    return "04";

                case 130:
                    return "221221";
                case 140:
                    return "221222";

                case 160:
                    return "221208";

                case 310:
                    return "22110D";
                case 311:
                    return "221302";
                case 312:
                    return "221305";
                case 313:
                    return "221307";
                case 314:
                    return "22130A";
                case 315:
                    return "22130B";
                case 316:
                    return "22130C";

                case 250:
                    return "010C";
                case 260:
                    return "010D";
                case 270:
                    return "0110";

                case 101:
                    return "221225";
                case 102:
                    return "221226";

                case 150:
                    return "221204";

                case 230:
                    return "012F";

                case 200:
                    return "221117";
                case 210:
                    return "221135";
                case 220:
                    return "221163";

                case 170:
                    return "22110A";

                case 180:
                    return "22111E";
                case 190:
                    return "22120F";

                case 340:
                    return "300C20%02X";
                case 350:
                    return "3B01%02X00";
                case 360:
                    return "3B01%02X55";
                case 370:
                    return "3B01%02XFF";
                case 375:
                    return "3B01%02X";

                case 380:
                    return "3B02%02X00";
                case 390:
                    return "3B02%02X55";
                case 400:
                    return "3B02%02XFF";
                case 405:
                    return "3B02%02X";

                case 20:
                    return "ATSH7E0";
                case 10:
                    return "ATSP6";
                case 320:
                    return "22112E";
                case 330:
                    return "22112D";
                case 500:
                    return "31%02X00";
                case 510:
                    return "31%02X01";
                case 520:
                    return "32%02X00";
            }
        }

        if (10 == cvtType) {
            switch (pid) {
                case 1030:
                    return "2111";
                case 1040:
                    return "2102";
                case 1050:
                    return "2110";
                case 1060:
                    return "17FF00";
                case 1070:
                    return "14FF00";
                case 1080:
                    return "2103";
                case 1095:
                // Here 1095 and 1100 share one command; in the cvtType 11 table they map to
                // different commands.
                case 1100:
                    return "2101";

                // %X has no padding. The caller's value 5 gives "2115", while 0x1F gives "2111F",
                // one digit longer.
                case 1035:
                    return "211%X";

                case 1090:
                    return "3B0200000000";

                case 1020:
                    return "10C0";
                case 1010:
                    return "ATSH7E1";
                case 1000:
                    return "ATSP6";
            }
        } else if (40 == cvtType) {
            switch (pid) {
                case 1030:
                    return "2111";
                case 1040:
                    return "2102";
                case 1050:
                    return "2110";
                case 1060:
                    return "19022F";
                case 1070:
                    return "14FFFFFF";
                case 1080:
                    return "2103";
                case 1095:
                case 1100:
                    return "2101";

                case 1035:
                    return "211%X";

                case 1090:
                    return "3B0200000000";

                case 1020:
                    return "10C0";
                case 1010:
                    return "ATSH7E1";
                case 1000:
                    return "ATSP6";
            }
        } else if (11 == cvtType) {
            switch (pid) {
                case 1030:
                    return "2111";
                case 1040:
                    return "2102";
                case 1050:
                    return "2110";
                case 1060:
                    return "19022F";
                case 1070:
                    return "14FFFFFF";
                case 1080:
                    return "2103";
                case 1095:
                    return "221123";

                case 1035:
                    return "211%X";

                case 1090:
                    return "3B0200000000";

                case 1020:
                    return "10C0";
                case 1010:
                    return "ATSH7E1";
                case 1000:
                    return "ATSP6";

                case 1100:
                    return "221204";
                case 1101:
                    return "221103";
                case 1102:
                    return "22110C";
                case 1103:
                    return "22110A";
                case 1104:
                    return "221111";
                case 1105:
                    return "22110B";
                case 1106:
                    return "22110E";
                case 1107:
                    return "221106";
                case 1108:
                    return "221210";
                case 1109:
                    return "221301";
                case 1110:
                    return "221219";
                case 1111:
                    return "221105";
                case 1112:
                    return "221214";
            }
        } else if ((90 == cvtType) && (1080 == pid)) {
            switch (pid) {
                case 1080:
                    return "210D";
            }
        } else if (25 == cvtType) {
            switch (pid) {
                case 1030:
                    return "2111";
                case 1035:
                    return "21C%X";
                case 1040:
                    return "2110";
                case 1050:
                case 1080:
                    return "21C0";

                case 1060:
                    return "1800FF00";
                case 1070:
                    return "14FF00";

                case 1020:
                    return "1092";
                case 1010:
                    return "ATSH7E1";
                case 1095:
                    return "2101";

                case 1090:
                    return "3103";

                case 1000:
                    return "ATSP6";

                case 1100:
                    return "2102";
                case 1101:
                    return "2103";
                case 1102:
                    return "2104";
                case 1103:
                    return "2105";
                case 1104:
                    return "2106";
                case 1105:
                    return "2107";
            }
        } else if ((20 == cvtType) || (30 == cvtType) || (90 == cvtType)) {
            switch (pid) {
                case 1030:
                    return "2111";
                case 1040:
                    return "2122";
                case 1050:
                    return "2110";
                case 1035:
                    return "211%X";
                case 1080:
                    return "2110";

                case 1060:
                    return "1800FF00";
                case 1070:
                    return "14FF00";

                case 1020:
                    return "1092";
                case 1010:
                    return "ATSH7E1";
                case 1095:
                    return "2101";

                case 1090:
                    return "3103";
                case 1000:
                    return "ATSP6";

                case 1100:
                    return "2102";
                case 1101:
                    return "2103";
                case 1102:
                    return "2104";
                case 1103:
                    return "2105";
                case 1104:
                    return "2106";
                case 1105:
                    return "2107";
            }
        } else if (15 == cvtType) {
            switch (pid) {
                case 1095:
                case 1100:
                    return "2191";
                case 1035:
                    return "219%X";

                case 1040:
                    return "2102";
                case 1050:
                    return "2194";
                case 1030:
                    return "2195";

                case 1060:
                    return "17FF00";
                case 1070:
                    return "14FF00";

                case 1090:
                    return "3B0200000000";
                case 1020:
                    return "10C0";
                case 1010:
                    return "ATSH7E1";
                case 1080:
                    return "2103";
                case 1000:
                    return "ATSP6";
            }
        } else if (50 == cvtType) {
            switch (pid) {
                case 1060:
                    return "1800FF00";
                case 1070:
                    return "14FF00";

                case 1100:
                    return "21A6";

                case 1035:
                    return "21C%X";

                case 1020:
                    return "10C0";
                case 1010:
                    return "ATSH7E1";
                case 1095:
                    return "2101";
                case 1090:
                    return "3103";

                case 1040:
                    return "2110";
                case 1050:
                    return "21C0";
                case 1030:
                    return "2111";

                case 1080:
                    return "21C0";
                case 1000:
                    return "ATSP6";
            }
        } else if (60 == cvtType) {
            switch (pid) {
                case 1000:
                    return "ATSP6";
                case 1010:
                    return "ATSH7E1";
                case 1020:
                    return "10C0";
                case 1030:
                    return "3E";
                case 1035:
                    return "1A8A";
                case 1040:
                    return "1A8E";
                case 1050:
                    return "1A9A";
                case 1060:
                    return "1800FF00";
                case 1070:
                    return "14FF00";
                case 1080:
                case 1090:
                case 1095:
                    return "3E";
                case 1100:
                    return "2104";
            }
        } else if (70 == cvtType) {
            switch (pid) {
                case 1000:
                    return "ATSP6";
                case 1010:
                    return "ATSH7E1";
                case 1020:
                    return "10C0";
                case 1030:
                    return "3E";
                case 1035:
                    return "1A8A";
                case 1040:
                    return "1A8E";
                case 1050:
                    return "1A9A";
                case 1060:
                    return "1800FF00";
                case 1070:
                    return "14FF00";
                case 1080:
                case 1090:
                case 1095:
                    return "3E";
                case 1100:
                    return "2103";
            }
        } else if (80 == cvtType) {
            switch (pid) {
                case 1000:
                    return "ATSP6";
                case 1010:
                    return "ATSH7E1";
                case 1020:
                    return "10C0";
                case 1030:
                    return "3E";
                case 1035:
                    return "1A80";
                case 1040:
                    return "1A8A";
                case 1050:
                    return "1A9A";
                case 1060:
                    return "18000000";
                case 1070:
                    return "140000";
                case 1080:
                case 1090:
                case 1095:
                    return "3E";
                case 1100:
                    return "2110";
                case 1101:
                    return "21D1";
                case 1102:
                    return "21D2";
            }
        }

        // With awdProbeState 20, altHeaders switches the headers from 748 to 745. It selects pid
        // 2110's command the other way round: "2110" only when altHeaders is set, "2101"
        // otherwise. With the initial value 10, pid 2010 gives "ATSH8522FC".
        if (20 == awdProbeState) {
            switch (pid) {
                case 2000:
                    return "ATSP6";
                case 2010:
                    return !altHeaders ? "ATSH748" : "ATSH745";
                case 2020:
                    return !altHeaders ? "ATFCSH748" : "ATFCSH745";
                case 2030:
                    return "ATFCSD300000";
                case 2040:
                    return "ATFCSM1";
                case 2050:
                    return "ATFCSM0";
                case 2100:
                    return "10C0";
                case 2110:
                    return altHeaders ? "2110" : "2101";
            }
        } else if (10 == awdProbeState) {
            switch (pid) {
                case 2000:
                    return "ATSP5";
                case 2010:
                    return "ATSH8522FC";
                case 2110:
                    return "2211100401";
            }
        }

        // Any pid that no table above matches, including an unknown id, gets this command, so this
        // method never returns null.
        return "3E";
    }

    // Expected positive response prefix for a command slot
    String lookupCode(int commandIndex) {
        // Checks run in a fixed order: engine table, then battery table, then auxiliary table,
        // then the derived prefix. The first match wins, so an index listed in an earlier table
        // never reaches a later one.
        int engineIndex = this.ecuType;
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
        int battIndex = this.cvtType;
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
        int auxIndex = this.awdProbeState;
        if (10 == auxIndex && 2110 == commandIndex) {
            return "621110";
        }
        if (20 == auxIndex && 2110 == commandIndex) {
            // With altHeaders set, auxiliary table 20 expects "6110" instead of "6101".
            return !altHeaders ? "6101" : "6110";
        }
        String command = getPidCommand(commandIndex, true);
        if (10 == this.ecuType) {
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
    public void notifyStatus(String status) {
        try {
            setSubtitle(status);
            listener.showNotification(getText(com.zaltavan.cvtz50demo.R.string.service_notification_title).toString(), status);
            logToFile(status);
        } catch (Exception e) {}
    }

    public native String JniApi(int command, int value, String text);

    public native void JniApiEx(String text);

    public native String JniApiJason(String text);

    /**
     * Inner class: each Sample reads the enclosing fragment's cvtType, retryCount and
     * debugAllowed while it is being constructed.
     */
    public final class Sample implements Serializable {
        /**
         * Entries are expected to be unsigned byte values 0..255, and the sign handling below
         * assumes that range.
         */
        /**
         * parseBitmapsB writes -1 here for every byte position its reply lacks, so this array has
         * to exist, with room for the largest index read, before that parse runs.
         */
        int[] rawBytes;
        /**
         * Rows are frames and columns are byte positions. Values must be unsigned 0..255, because
         * the decoders read signed fields by subtracting 256 from anything above 127. Row 1 needs
         * 16 entries in both layouts.
         */
        /**
         * Indexed by block, then by byte. decodeFrameA reads blocks 0, 1 and 2, which need at
         * least 40, 65 and 33 entries.
         */
        int[][] dataBytes;
        public long timestamp;
        public int validSample = -1;
        public double flowRateScaled = 0.0;
        public double consumptionScaled = 0.0;
        boolean parsed = false;
        /**
         * Keys 1100 to 1105 hold the replies each parse method reads, one key per reply.
         */
        Hashtable<Integer, String> responses;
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
        public int ecuErrorCount;
        public int cvtErrors;
        public int lastIndex;
        public int dataSource;
        public double scaleFactor;
        public String formattedValue;
        double timeReading;
        public int counter;
        public int counterStart;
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
        public String counterText;
        public double value180;
        public String timeText;
        public String counterDeltaText;
        public double value190;
        public String summaryText;
        public double value150;
        public String lastText260;
        public double value270;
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
        public int index;
        public String airFlow;
        public int airFlow2;
        public int airFlowRaw;
        public double airPressure;
        public String airPressureText;
        public String airFlowText;
        public int outputTorque;
        public int horsepower;
        public String rpmText;
        public int rpmValue;
        public int coolantTempValue;
        public int auxValue;
        public String coolantTemp;
        public double knockRetard;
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
        /**
         * One sample's display text, filled from the replies in responses; as an inner class it
         * reads the outer debugAllowed and tripComputer.
         */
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
        public String statusText;
        public int recordIndex;
        public String modeText;
        public int frameCount;
        public int extraCount;
        public int extraCode;
        public int stateCode;
        public int modeCode;
        public int displayMode;
        public String uValueText;
        public double boostFactor;
        public String vValueText;
        public String aValueText;
        public String bValueText;
        public String cValueText;
        public String dValueText;
        public String eValueText;
        public String fValueText;
        public String gValueText;
        public String hValueText;
        public String iValueText;
        public String jValueText;
        public String kValueText;
        public String lValueText;
        public String mValueText;
        public String nValueText;
        public String oValueText;
        public String pValueText;
        public String qValueText;
        public boolean ecuFlag;
        public String rValueText;
        public String sValueText;
        public boolean cvtFlag;
        public String tValueText;
        public String yValueText;
        public String wValueText;
        public String xValueText;
        public String coolingFanText;
        public String coolantStatusText;
        public String cValueText2;
        public double fuelFactor;
        public String pressureText;
        public String temperatureText;
        public int throttlePct;
        public String outputText;
        public double baseFactor;
        // Names the data screen, chart, trip computer and widgets read; each is copied from the
        // field above that holds the value. speedAbs, speedAbsValue and cvtClutchLockup have none.
        public double torqueConverterRatio;
        public int finalTorque;
        public double engineTorque;
        public int rpm;
        public double gSpeed;
        public double targetGearRatio;
        public double gearRatio;
        public int slipRev;
        public int virtualGear;
        public double luPressure;
        public double primaryPressure;
        public double secondaryPressure;
        public double secondaryPressureTarget;
        public double linePressure;
        public double clutchLockup;
        public int targetStepMotor;
        public int stepMotor;
        public double accelerator;
        public int horsePower;
        public double awdCurrent;
        public double batteryVoltage;
        public double batteryVoltageElm;
        public double consumptionLh;
        public double consumptionL100Km;
        public int deterioration;
        public double ho2s2B1;
        public double ho2s2B2;
        public double afSen1B1;
        public double afSen1B2;
        public int engineTemp;
        public int cvtTemp;
        public int intakeTemp;
        public int fuelLevel;
        public int speed;
        public String time;
        public double fuelFlow;
        public int vehicleSpeed;
        public double consumptionScale;
        public String fuelLevelText;
        public int outputSpeed;
        public int statusFlags;
        public double controlValue;
        public double controlSetpoint;
        public double stepValue;
        public int stepCode;
        public int temperature;
        public boolean engaged;
        public String selectorPosition;
        public int secondaryRpm;
        public int referenceRpm;
        public double upperRatio;
        public double lowerRatio;
        public double pedalPosition;
        public int statisticsCode;
        public double statisticsValue;
        public int activityLevel;
        public String cvtTemperature;
        public int cvtTemperatureValue;
        public String speedCvt;
        public int speedCvtValue;
        public String speedAbs = "";
        public int speedAbsValue;
        public String speedEngine;
        public int speedEngineValue;
        public String cvtGearVirtual;
        public String engineTemperature;
        public int engineTemperatureValue;
        public String cvtfDeterioration;
        public String cvtfDeteriorationIncrease;
        public double fuelConsumedFactor;
        public double fuelConsumptionValue;
        public String elmVoltage;
        public double elmVoltageValue;
        public String engineIntakeTemperature;
        public String cvtHp;
        public String cvtPrsPri;
        public String cvtPrsSec;
        public String cvtAccPedal;
        public String cvtClutchLockup = "";
        public int cvtClutchLockupValue;
        public String cvtIsolt1;
        public String cvtIsolt2;
        public String cvtIsolt3;
        public String cvtStmStep;
        public int dataFlags;
        public int engineDtcCount;
        public int cvtDtcCount;

        public Sample(Hashtable<Integer, String> responses, int dataSource, String response2110, String response30, String response230,
                      String response240, String response241, String response250, String response260, int ecuErrorCount,
                      int cvtErrors, int counter, int counterStart, double scaleFactor, String response40, String response50, String response60,
                      String response70, String response80, String response170, String response180, String response190,
                      String response150, String response90, String response100, String response101, String response102,
                      String response103, String response104, String response160, String response110, String response120,
                      String response130, String response140, String response200, String response210, String response220,
                      String response270, String formattedValue, double timeReading, String inputText) {
            this.responses = responses;
            this.response2110 = response2110;
            this.response30 = response30;
            this.response40 = response40;
            this.response50 = response50;
            this.response60 = response60;
            this.response70 = response70;
            this.response80 = response80;
            this.response170 = response170;
            this.response180 = response180;
            this.response190 = response190;
            this.response150 = response150;
            this.response270 = response270;
            this.inputText = inputText;
            this.response90 = response90;
            this.response100 = response100;
            this.response101 = response101;
            this.response102 = response102;
            this.response103 = response103;
            this.response104 = response104;
            this.response160 = response160;
            this.response110 = response110;
            this.response120 = response120;
            this.response130 = response130;
            this.response140 = response140;
            this.response200 = response200;
            this.response210 = response210;
            this.response220 = response220;
            this.response230 = response230;
            this.response240 = response240;
            this.response241 = response241;
            this.response250 = response250;
            this.response260 = response260;
            this.ecuErrorCount = ecuErrorCount;
            this.cvtErrors = cvtErrors;
            lastIndex = -1;
            this.dataSource = dataSource;
            this.scaleFactor = scaleFactor;
            this.formattedValue = formattedValue;
            this.timeReading = timeReading;
            // Counts are divided by 16 only when the battery table is 40 or 90 and retryCount is
            // 0. Integer division truncates, so 480 gives 30 and 100 gives 6.
            if (40 != Cvtz50Fragment.this.cvtType && 90 != Cvtz50Fragment.this.cvtType
                    || Cvtz50Fragment.this.retryCount != 0) {
                this.counter = counter;
                this.counterStart = counterStart;
            } else {
                this.counter = counter / 16;
                this.counterStart = counterStart / 16;
            }
            engineDtcCount = ecuErrorCount;
            cvtDtcCount = cvtErrors;
            statusFlags = dataSource;
            dataFlags = dataSource;
            consumptionScale = scaleFactor;
            fuelConsumedFactor = scaleFactor;
            statisticsValue = timeReading;
            deterioration = this.counter;
            statisticsCode = this.counter;
            // Every field is assigned before parsing, because the parse methods read cvtErrors
            // and the enclosing fragment's settings. refresh runs only after a successful
            // parse; otherwise the computed fields keep their defaults.
            parseByCommand();
            if (!parsed) {
                return;
            }
            refresh();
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
            String payload = Cvtz50Fragment.joinFrameData(response);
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
            String payload = Cvtz50Fragment.joinFrameData(response);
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
            if (this.cvtErrors == 0) {
                int[] bytes = rawBytes;
                if (bytes[2] == 0 && bytes[3] == 0) {
                    this.cvtErrors = 0;
                } else {
                    this.cvtErrors = 1;
                }
            }
        }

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

            // Dispatch on cvtType. An id not listed here runs no decoder, but all the
            // conversions below still run on the current responses.
            if (10 == cvtType)
            {
                formatFields();
            }
            else if (40 == cvtType)
            {
                decodeStandard();
            }
            else if (15 == cvtType)
            {
                parseFrameC();
            }
            else if (50 == cvtType)
            {
                decodeCompact();
            }
            else if (60 == cvtType)
            {
                decodeFrameB();
            }
            else if (70 == cvtType)
            {
                decodeFrameC();
            }
            else if (80 == cvtType)
            {
                decodeFrameA();
            }
            else if (20 == cvtType)
            {
                decodeCompact2();
            }
            else if (25 == cvtType)
            {
                decodeExtended();
            }
            else if (30 == cvtType)
            {
                decodeFull();
            }
            else if (90 == cvtType)
            {
                parseFrameA();
            }
            else if (11 == cvtType)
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

            if (10 == ecuType)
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
                value270 = parseHexValue(response270, lookupCode(270), 2) * 0.01;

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

                // On page 3, when the data source is not 2 and readOilTemperature is set, value241 is
                // parsed again. This time it is a single byte under lookupCode(45) minus 50, and
                // it replaces the two-byte reading above.
                if (3 == pageState && 2 != dataSource && readOilTemperature)
                {
                    value241 = parseHexValue(response241, lookupCode(45), 1) - 50.0;
                }
                // Worked example: raw 256 gives 3200 here, but 64 in the format-20 branch that
                // divides by 4.
                value250 = (int)(parseHexValue(response250, lookupCode(250), 2) * 12.5);
                value260 = parseHexValue(response260, lookupCode(260), 1) * 2;
            }
            else if (20 == ecuType)
            {
                // && binds tighter than ||, so this reads (page 3 and source 2) or page 9. Those
                // cases use the same scaling as format 10. The other branch uses offsets of 40,
                // division by 2.55 and division by 4.
                if (3 == pageState && 2 == dataSource || 9 == pageState)
                {
                    value30 = parseHexValue(response30, lookupCode(30), 1) - 50;
                    value40 = parseHexValue(response40, lookupCode(40), 1) - 50;
                    value270 = parseHexValue(response270, lookupCode(270), 2) * 0.01;

                    value230 = parseHexValue(response230, lookupCode(230), 1) * 0.04;
                    percent230 = (int)((1.0 - (value230 - 0.28) / 2.8) * 100.0);
                    value250 = (int)(parseHexValue(response250, lookupCode(250), 2) * 12.5);
                    value260 = parseHexValue(response260, lookupCode(260), 1) * 2;
                }
                else
                {
                    value30 = parseHexValue(response30, lookupCode(30), 1) - 40;
                    value40 = parseHexValue(response40, lookupCode(40), 1) - 40;
                    value270 = parseHexValue(response270, lookupCode(270), 2) * 0.01;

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

                if (3 == pageState && 2 != dataSource && readOilTemperature)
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
            text270 = matchesResponsePrefix(response270, lookupCode(270)) ? String.format("%.2f", value270) : "*";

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
            if (3 == pageState && 2 != dataSource && readOilTemperature)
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
                // value250 is the engine speed in rpm, so 1250 gives 20.83 revolutions a second.
                double revolutionsPerSecond = value250 / 60.0;
                // Worked example: value240 = 3.0 and value250 = 1200 give 0.003 × 20 / 2 × 6 ×
                // 0.0049333 × 3600 ≈ 3.20.
                flowRate = injectionSeconds * revolutionsPerSecond / 2.0 * 6.0 * 0.004933333333333333 * 3600.0;
            }
            else
            {
                // Worked example: airFlow 10.00 gives 10 / 14.7 × 0.001 × 3600 / 0.75 ≈ 3.27.
                flowRate = value270 / 14.7 * 0.001 * 3600.0 / 0.75;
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

            torqueConverterRatio = loadValue;
            finalTorque = outputTorque;
            engineTorque = torqueValue;
            rpm = value250;
            gSpeed = knockRetard;
            targetGearRatio = lambdaValue;
            gearRatio = lambdaThreshold;
            slipRev = coolantDelta;
            virtualGear = efficiencyGrade;
            luPressure = channel4Value;
            primaryPressure = channel1Value;
            secondaryPressure = channel2Value;
            secondaryPressureTarget = channel3Value;
            linePressure = airPressure;
            clutchLockup = cell1Value;
            targetStepMotor = tempAValue;
            stepMotor = brakeState;
            accelerator = fuelTrimValue;
            horsePower = horsepower;
            awdCurrent = value2110;
            batteryVoltage = throttlePercent;
            batteryVoltageElm = inputValue;
            consumptionLh = flowRateScaled;
            consumptionL100Km = consumptionScaled;
            ho2s2B1 = value103;
            ho2s2B2 = value104;
            afSen1B1 = value101;
            afSen1B2 = value102;
            engineTemp = value30;
            cvtTemp = coolantValue;
            intakeTemp = value40;
            fuelLevel = percent230;
            speed = value260;
            time = timeText;
            fuelFlow = flowRate;
            vehicleSpeed = value260;
            fuelLevelText = percentText230;
            outputSpeed = rpmValue;
            controlValue = channel2Value;
            controlSetpoint = channel3Value;
            stepValue = channel1Value;
            stepCode = brakeState;
            temperature = coolantValue;
            engaged = alarm;
            selectorPosition = gear;
            secondaryRpm = value250;
            referenceRpm = boostValue;
            upperRatio = lambdaThreshold;
            lowerRatio = lambdaValue;
            pedalPosition = fuelTrimValue;
            activityLevel = validSample;
            cvtTemperature = coolantText;
            cvtTemperatureValue = coolantValue;
            speedCvt = rpmText;
            speedCvtValue = rpmValue;
            speedEngine = text260;
            speedEngineValue = value260;
            cvtGearVirtual = efficiencyGradeText;
            engineTemperature = text30;
            engineTemperatureValue = value30;
            cvtfDeterioration = counterText;
            cvtfDeteriorationIncrease = counterDeltaText;
            fuelConsumptionValue = consumptionScaled;
            elmVoltage = inputValueText;
            elmVoltageValue = inputValue;
            engineIntakeTemperature = text40;
            cvtHp = horsepowerText;
            cvtPrsPri = channel1Text;
            cvtPrsSec = channel2Text;
            cvtAccPedal = gainText;
            cvtClutchLockupValue = validSample;
            cvtIsolt1 = cell1Text;
            cvtIsolt2 = cell2Text;
            cvtIsolt3 = cell3Text;
            cvtStmStep = tempBText;
        }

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
            // Each cell value combines a high and a low byte as (high × 256 + low) / 1000. For
            // example, bytes 14 and 200 give (3584 + 200) / 1000 = 3.78. The other five cells use
            // the same formula on the byte pairs that follow.
            this.cell1Value = ((raw50 * 256.0d) + raw51) / 1000.0d;
            this.cell1Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell1Value)});
            double raw522 = this.rawBytes[52];
            Double.isNaN(raw522);
            double raw532 = this.rawBytes[53];
            Double.isNaN(raw532);
            this.cell2Value = ((raw522 * 256.0d) + raw532) / 1000.0d;
            this.cell2Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell2Value)});
            double raw542 = this.rawBytes[54];
            Double.isNaN(raw542);
            double raw552 = this.rawBytes[55];
            Double.isNaN(raw552);
            this.cell3Value = ((raw542 * 256.0d) + raw552) / 1000.0d;
            this.cell3Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell3Value)});
            double raw602 = this.rawBytes[60];
            Double.isNaN(raw602);
            double raw612 = this.rawBytes[61];
            Double.isNaN(raw612);
            this.cell4Value = ((raw602 * 256.0d) + raw612) / 1000.0d;
            this.cell4Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell4Value)});
            double raw622 = this.rawBytes[62];
            Double.isNaN(raw622);
            double raw632 = this.rawBytes[63];
            Double.isNaN(raw632);
            this.cell5Value = ((raw622 * 256.0d) + raw632) / 1000.0d;
            this.cell5Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell5Value)});
            double raw642 = this.rawBytes[64];
            Double.isNaN(raw642);
            double raw652 = this.rawBytes[65];
            Double.isNaN(raw652);
            this.cell6Value = ((raw642 * 256.0d) + raw652) / 1000.0d;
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
            // The scaled value comes from UnitConverter.interpolateScale, while coolantRaw keeps the
            // unscaled byte.
            this.coolantValue = UnitConverter.interpolateScale(data[1][11], true);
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
            this.cell1Value = ((raw03 * 256.0d) + raw13) / 1000.0d;
            this.cell1Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell1Value)});
            double raw22 = this.dataBytes[3][2];
            Double.isNaN(raw22);
            double raw32 = this.dataBytes[3][3];
            Double.isNaN(raw32);
            this.cell2Value = ((raw22 * 256.0d) + raw32) / 1000.0d;
            this.cell2Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell2Value)});
            double raw42 = this.dataBytes[3][4];
            Double.isNaN(raw42);
            double raw52 = this.dataBytes[3][5];
            Double.isNaN(raw52);
            this.cell3Value = ((raw42 * 256.0d) + raw52) / 1000.0d;
            this.cell3Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell3Value)});
            double raw63 = this.dataBytes[3][6];
            Double.isNaN(raw63);
            double raw72 = this.dataBytes[3][7];
            Double.isNaN(raw72);
            this.cell4Value = ((raw63 * 256.0d) + raw72) / 1000.0d;
            this.cell4Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell4Value)});
            double raw82 = this.dataBytes[3][8];
            Double.isNaN(raw82);
            double raw92 = this.dataBytes[3][9];
            Double.isNaN(raw92);
            this.cell5Value = ((raw82 * 256.0d) + raw92) / 1000.0d;
            this.cell5Text = String.format("%.2f", new Object[]{Double.valueOf(this.cell5Value)});
            double raw102 = this.dataBytes[3][10];
            Double.isNaN(raw102);
            double raw112 = this.dataBytes[3][11];
            Double.isNaN(raw112);
            this.cell6Value = ((raw102 * 256.0d) + raw112) / 1000.0d;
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
            throttleText = String.format("%.2f", throttlePercent = dataBytes[0][5] * 20.0 / 255.0);

            rpmText = String.format("%d", rpmValue = dataBytes[1][14]);
            coolantTemp = String.format("%d", coolantTempValue = dataBytes[0][0]);
            auxText = String.format("%d", auxValue = dataBytes[1][13]);
            // Speeds count in units of 32, or 64 for the secondary speed below. Raw 100 gives
            // 3200.
            speedText = String.format("%d", speedValue = dataBytes[0][1] * 32);
            airFlowText = String.format("%d", airFlow2 = dataBytes[1][0] * 32);
            airFlow = String.format("%d", airFlowRaw = dataBytes[1][1] * 64);
            engineRpmText = String.format("%d", engineRpm = dataBytes[1][2] * 32);

            // signed byte
            boostPressure2 = String.format("%.2f", knockRetard = (dataBytes[1][5] > 127 ? dataBytes[1][5] - 256 : dataBytes[1][5]) / 32.0);
            inputRpmText = String.format("%d", inputRpm = engineRpm);

            // Offset of 55, so raw 135 gives 80.
            coolantText = String.format("%d", coolantValue = dataBytes[1][12] - 55);
            // Inverted, so raw 0 gives 255.
            coolantRawText = String.format("%d", coolantRaw = 255 - dataBytes[0][4]);
            // The ratio is in steps of 0.04, so raw 50 gives 2.00.
            lambdaValueText = String.format("%.2f", lambdaThreshold = dataBytes[1][4] * 0.04);

            // An up-arrow is appended when dataBytes[2][3] exceeds 1.
            if (dataBytes[2][3] > 1) lambdaValueText += "\u25b2";
            // virtual gear from the ratio
            efficiencyGrade = (lambdaThreshold <= 0.65) ? 6 : ((lambdaThreshold <= 1.36) ? 5 : ((lambdaThreshold <= 2.12) ? 4 : ((lambdaThreshold <= 2.88) ? 3 : ((lambdaThreshold <= 3.64) ? 2 : 1))));
            efficiencyGradeText = String.format("%d", efficiencyGrade);

            // Every gear below 6 gets a "+" suffix; only 6 shows bare.
            if (efficiencyGrade < 6) efficiencyGradeText += "+";
            gainText = String.format("%.1f", fuelTrimValue = dataBytes[1][6] / 32.0);
            boostText = String.format("%d", boostValue = dataBytes[2][0] * 32);
            fuelRate = String.format("%.2f", lambdaValue = dataBytes[2][1] * 0.04);

            tempAValue = 0;
            tempAText = "*";
            brakeState = 0;
            tempBText = "*";
            // Units of 1/64, so raw 64 gives 1.00.
            loadText = String.format("%.2f", loadValue = dataBytes[1][10] / 64.0);
            // Signed byte in steps of 6.4. Raw 200 is -56, giving -358.4.
            torqueText = String.format("%.1f", torqueValue = (dataBytes[1][7] > 127 ? dataBytes[1][7] - 256 : dataBytes[1][7]) * 6.4);

            // The gear text is tested after every override, so "Ds", manual, "D", "L" and "?" all
            // use the measured ratio. P and N give zero output torque, and R uses a fixed 1.766.
            double ratioFactor = gear.contentEquals("P") || gear.contentEquals("N") ? 0.0 : gear.contentEquals("R") ? 1.766 : lambdaThreshold;
            String.format("%d", outputTorque = (int) (torqueValue * loadValue * ratioFactor * 5.173));

            // Torque in Nm times rpm over 9549 gives kW, and 1.3596 converts that to metric
            // horsepower. 200 Nm at 3000 rpm gives 85.
            horsepowerText = String.format("%d", horsepower = (int) (torqueValue * 1.3596 * engineRpm / 9549.0));
            // This frame has no line pressure, so it is zeroed and shown as "*".
            channel1Value = 0.0;
            channel1Text = "*";
            // Pressures are in steps of 0.025, so raw 80 gives 2.00.
            channel2Text = String.format("%.2f", channel2Value = dataBytes[1][11] * 0.025);
            channel3Text = String.format("%.2f", channel3Value = dataBytes[2][6] * 0.025);
            // Signed byte in hundredths. Raw 250 gives -0.06.
            channel4Text = String.format("%.2f", channel4Value = (dataBytes[2][4] > 127 ? dataBytes[2][4] - 256 : dataBytes[2][4]) * 0.01);
            String.format("%.1f", channel4Value);
            airPressureText = String.format("%.2f", airPressure = dataBytes[2][7] * 0.025);
            // The current is the high byte times 256 plus the low byte, in thousandths. High 2 and
            // low 10 give 522, shown as 0.52.
            cell1Text = String.format("%.2f", cell1Value = ((dataBytes[3][0] * 256.0) + dataBytes[3][1]) / 1000.0);
            cell2Text = String.format("%.2f", cell2Value = ((dataBytes[3][2] * 256.0) + dataBytes[3][3]) / 1000.0);
            cell3Text = String.format("%.2f", cell3Value = ((dataBytes[3][4] * 256.0) + dataBytes[3][5]) / 1000.0);
            cell4Text = String.format("%.2f", cell4Value = ((dataBytes[3][10] * 256.0) + dataBytes[3][11]) / 1000.0);
            cell5Text = String.format("%.2f", cell5Value = ((dataBytes[3][12] * 256.0) + dataBytes[3][13]) / 1000.0);
            cell6Text = String.format("%.2f", cell6Value = ((dataBytes[3][14] * 256.0) + dataBytes[3][15]) / 1000.0);
            offsetText = String.format("%d", coolantDelta = dataBytes[1][3] > 127 ? dataBytes[1][3] - 256 : dataBytes[1][3]);
            // The brake flag shares the gear byte, as bit 0x08.
            alarm = (dataBytes[5][0] & 0x08) != 0;
            flagAText = flagBText = flagCText = flagDText = "*";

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
            throttlePercent = 0.0;
            throttleText = "*";
            rpmText = String.format("%d", rpmValue = rawBytes[1]);
            coolantTempValue = auxValue = speedValue = airFlow2 = airFlowRaw = 0;
            coolantTemp = auxText = speedText = airFlowText = airFlow = "*";
            engineRpmText = String.format("%d", engineRpm = rawBytes[0]);
            knockRetard = 0.0;
            boostPressure2 = "*";
            inputRpmText = String.format("%d", inputRpm = engineRpm);
            // This frame offsets temperature by 40, not the 55 the other parsers use. Raw 120
            // gives 80.
            coolantText = String.format("%d", coolantValue = rawBytes[2] - 40);
            // Derived from the converted temperature instead of read from the frame, unlike the
            // other parsers.
            coolantRawText = String.format(Locale.US, "%d", coolantRaw = UnitConverter.interpolateScale(coolantValue, false));

            // A value of -1 means the ratio is unavailable. Ratio and virtual gear are then zeroed
            // and shown as "*".
            if (-1 != rawBytes[8]) {
                // The ratio is in steps of 0.025, so raw 40 gives 1.00.
                lambdaValueText = String.format("%.2f", lambdaThreshold = rawBytes[8] * 2.5 / 100.0);
                // These thresholds differ from parseFrameA's for the same gear numbers.
                efficiencyGrade = lambdaThreshold <= 0.44 ? 6 : (lambdaThreshold <= 0.69 ? 5 : (lambdaThreshold <= 0.86 ? 4 : (lambdaThreshold <= 1.11 ? 3 : (lambdaThreshold <= 1.53 ? 2 : 1))));
                efficiencyGradeText = String.format("%d", efficiencyGrade);

                if (efficiencyGrade < 6) efficiencyGradeText += "+";
            } else {
                lambdaThreshold = 0.0;
                lambdaValueText = "*";
                efficiencyGrade = 0;
                efficiencyGradeText = "*";
            }

            gainText = String.format("%.1f", fuelTrimValue = rawBytes[7] / 32.0);
            boostValue = 0;
            boostText = "*";
            lambdaValue = 0.0;
            fuelRate = "*";
            tempAValue = 0;
            tempAText = "*";
            brakeState = 0;
            tempBText = "*";
            // A neutral 1.0 keeps the output torque formula below meaningful when the frame has no
            // converter ratio.
            loadValue = 1.0;
            loadText = "*";

            // rawBytes[12] holds a 16-bit two's-complement value in tenths. For example, 65036
            // becomes -500 and shows as -50.0.
            torqueText = String.format("%.1f", torqueValue = (rawBytes[12] > 32768 ? rawBytes[12] - 65536 : rawBytes[12]) * 0.1);
            double ratioFactor = gear.contentEquals("P") || gear.contentEquals("N") ? 0.0 : gear.contentEquals("R") ? 1.766 : lambdaThreshold;
            String.format("%d", outputTorque = (int) (torqueValue * loadValue * ratioFactor * 5.173));

            horsepowerText = String.format("%d", horsepower = (int) (torqueValue * 1.3596 * engineRpm / 9549.0));
            channel1Text = String.format("%.2f", channel1Value = rawBytes[5] * 0.025);
            channel2Text = String.format("%.2f", channel2Value = rawBytes[3] * 0.025);
            channel3Text = String.format("%.2f", channel3Value = rawBytes[4] * 0.025);
            channel4Value = 0.0;
            channel4Text = "*";
            airPressureText = String.format("%.2f", airPressure = rawBytes[6] * 0.025);
            cell1Text = String.format("%.2f", cell1Value = rawBytes[10] / 1000.0);
            cell2Value = cell3Value = cell4Value = cell5Value = cell6Value = 0.0;
            cell2Text = cell3Text = cell4Text = cell5Text = cell6Text = "*";

            offsetText = String.format("%d", coolantDelta = rawBytes[11] > 127 ? rawBytes[11] - 256 : rawBytes[11]);
            alarm = false;
            flagAText = flagBText = flagCText = flagDText = "*";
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

            throttleText = String.format("%.2f", throttlePercent = rawBytes[9] * 20.0 / 255.0);

            rpmText = String.format("%d", rpmValue = rawBytes[10]);
            coolantTemp = String.format("%d", coolantTempValue = rpmValue);
            auxText = String.format("%d", auxValue = rawBytes[2]);
            // Big-endian 16-bit pair: bytes 11 and 184 give 3000.
            speedText = String.format("%d", speedValue = rawBytes[4] * 256 + rawBytes[5]);
            airFlowText = String.format("%d", airFlow2 = rawBytes[12] * 256 + rawBytes[13]);
            airFlow = String.format("%d", airFlowRaw = rawBytes[14] * 256 + rawBytes[15]);
            engineRpmText = String.format("%d", engineRpm = rawBytes[16] * 256 + rawBytes[17]);
            boostPressure2 = String.format("%.2f", knockRetard = (rawBytes[20] > 127 ? rawBytes[20] - 256 : rawBytes[20]) / 32.0);
            inputRpmText = String.format("%d", inputRpm = engineRpm);

            coolantText = String.format("%d", coolantValue = rawBytes[33] - 55);
            coolantRawText = String.format("%d", coolantRaw = 255 - rawBytes[8]);
            // The ratio is a big-endian 16-bit value over 25500, so 25500 reads 1.00 and 12750
            // reads 0.50.
            lambdaValueText = String.format("%.2f", lambdaThreshold = (rawBytes[18] * 256 + rawBytes[19]) / 25500.0);
            efficiencyGrade = lambdaThreshold <= 0.44 ? 6 : (lambdaThreshold <= 0.69 ? 5 : (lambdaThreshold <= 0.86 ? 4 : (lambdaThreshold <= 1.11 ? 3 : (lambdaThreshold <= 1.53 ? 2 : 1))));
            efficiencyGradeText = String.format("%d", efficiencyGrade);
            if (efficiencyGrade < 6) efficiencyGradeText += "+";

            gainText = String.format("%.1f", fuelTrimValue = rawBytes[21] / 32.0);
            boostText = String.format("%d", boostValue = rawBytes[34] * 256 + rawBytes[35]);
            fuelRate = String.format("%.2f", lambdaValue = rawBytes[36] / 100.0);
            // Positions are offset by 30, so raw 30 reads 0.
            tempAText = String.format("%d", tempAValue = rawBytes[37] - 30);
            tempBText = String.format("%d", brakeState = rawBytes[38] - 30);
            loadValue = 1.0;
            loadText = "*";
            // Signed 16-bit torque in tenths, assembled big-endian.
            int torqueRaw = rawBytes[25] * 256 + rawBytes[26];
            torqueText = String.format("%.1f", torqueValue = (torqueRaw > 32768 ? torqueRaw - 65536 : torqueRaw) * 0.1);

            double ratioFactor = gear.contentEquals("P") || gear.contentEquals("N") ? 0.0 : (gear.contentEquals("R") ? 1.766 : lambdaThreshold);
            String.format("%d", outputTorque = (int) (torqueValue * loadValue * ratioFactor * 5.173));
            horsepowerText = String.format("%d", horsepower = (int) (torqueValue * 1.3596 * engineRpm / 9549.0));

            channel1Text = String.format("%.2f", channel1Value = rawBytes[32] * 0.025);
            channel2Text = String.format("%.2f", channel2Value = rawBytes[31] * 0.025);
            channel3Text = String.format("%.2f", channel3Value = rawBytes[42] * 0.025);

            int correctionRaw = rawBytes[39] * 256 + rawBytes[40];
            // Signed 16-bit value in units of 0.0001. Raw 65436 gives -0.01.
            channel4Text = String.format("%.2f", channel4Value = (correctionRaw > 32768 ? correctionRaw - 65536 : correctionRaw) * 0.0001);
            String.format("%.1f", channel4Value);
            airPressureText = String.format("%.2f", airPressure = rawBytes[41] * 0.025);
            cell1Text = String.format("%.2f", cell1Value = (rawBytes[48] * 256 + rawBytes[49]) / 1000.0);
            cell2Text = String.format("%.2f", cell2Value = (rawBytes[50] * 256 + rawBytes[51]) / 1000.0);
            cell3Text = String.format("%.2f", cell3Value = (rawBytes[52] * 256 + rawBytes[53]) / 1000.0);
            cell4Text = String.format("%.2f", cell4Value = (rawBytes[54] * 256 + rawBytes[55]) / 1000.0);
            cell5Text = String.format("%.2f", cell5Value = (rawBytes[56] * 256 + rawBytes[57]) / 1000.0);
            cell6Text = String.format("%.2f", cell6Value = (rawBytes[58] * 256 + rawBytes[59]) / 1000.0);
            // Slip is derived here instead of read. 3000 engine rpm with 2900 primary rpm gives
            // 100.
            offsetText = String.format("%d", coolantDelta = engineRpm - airFlow2);
            alarm = (rawBytes[63] & 0x80) != 0;

            // The low four bits of byte 65 show as "0" or "1"; the other parsers show "*".
            bit0 = (rawBytes[65] & 0x01) != 0;
            bit1 = (rawBytes[65] & 0x02) != 0;
            bit2 = (rawBytes[65] & 0x04) != 0;
            bit3 = (rawBytes[65] & 0x08) != 0;
            flagAText = bit0 ? "1" : "0";
            flagBText = bit1 ? "1" : "0";
            flagCText = bit2 ? "1" : "0";
            flagDText = bit3 ? "1" : "0";
            lastIndex = rawBytes[71];
        }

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
            inputRpmText = String.format("%d", inputRpm = engineRpm);
            // The byte carries an offset of 55, so 145 reads as 90.
            coolantText = String.format("%d", coolantValue = dataBytes[1][13] - 55);
            coolantRawText = String.format("%d", coolantRaw = (255 - dataBytes[0][4]));
            // In this layout the byte is scaled by 2.5. A byte of 40 gives 1.00, which falls in
            // step 3.
            lambdaValueText = String.format("%.2f", lambdaThreshold = (2.5 * dataBytes[1][4]) / 100.0);
            int n;
            // Bounds are tested in ascending order, so the smallest bound that holds picks the
            // step. Anything above 1.53 is step 1, and 0.44 or less is step 6.
            if (lambdaThreshold <= 0.44) n = 6;
            else if (lambdaThreshold <= 0.69) n = 5;
            else if (lambdaThreshold <= 0.86) n = 4;
            else if (lambdaThreshold <= 1.11) n = 3;
            else if (lambdaThreshold <= 1.53) n = 2;
            else n = 1;
            efficiencyGradeText = String.format("%d", efficiencyGrade = n);
            // Every step except 6 gets a trailing "+".
            if (n < 6) efficiencyGradeText += "+";
            gainText = String.format("%.1f", fuelTrimValue = dataBytes[1][6] / 32.0);
            boostText = String.format("%d", boostValue = dataBytes[2][0] * 32);
            fuelRate = String.format("%.2f", lambdaValue = (2.5 * dataBytes[2][1]) / 100.0);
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
            String.format("%d", outputTorque = (int) (torqueValue * loadValue * mult * 5.173));
            // Torque times rpm over 9549 gives kilowatts, and 1.3596 turns that into metric
            // horsepower. A torque byte of 10 (64.0) and an rpm byte of 100 (3200) give 29.
            horsepowerText = String.format("%d", horsepower = (int) ((1.3596 * torqueValue * engineRpm) / 9549.0));
            channel1Text = String.format("%.2f", channel1Value = dataBytes[1][12] * 0.025);
            channel2Text = String.format("%.2f", channel2Value = dataBytes[1][11] * 0.025);
            channel3Text = String.format("%.2f", channel3Value = dataBytes[2][4] * 0.025);
            channel4Text = String.format("%.2f", channel4Value = ((dataBytes[2][2] > 127) ? (dataBytes[2][2] - 256) : dataBytes[2][2]) * 0.01);
            String.format("%.1f", channel4Value);
            airPressureText = String.format("%.2f", airPressure = dataBytes[2][3] * 0.025);
            // Each cell value is the high byte times 256 plus the low byte, in thousandths. Bytes
            // 14 and 100 give 3.68.
            cell1Text = String.format("%.2f", cell1Value = (dataBytes[3][0] * 256.0 + dataBytes[3][1]) / 1000.0);
            cell2Text = String.format("%.2f", cell2Value = (dataBytes[3][2] * 256.0 + dataBytes[3][3]) / 1000.0);
            cell3Text = String.format("%.2f", cell3Value = (dataBytes[3][4] * 256.0 + dataBytes[3][5]) / 1000.0);
            cell4Text = String.format("%.2f", cell4Value = (dataBytes[3][6] * 256.0 + dataBytes[3][7]) / 1000.0);
            cell5Text = String.format("%.2f", cell5Value = (dataBytes[3][8] * 256.0 + dataBytes[3][9]) / 1000.0);
            cell6Text = String.format("%.2f", cell6Value = (dataBytes[3][10] * 256.0 + dataBytes[3][11]) / 1000.0);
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
            inputRpm = 0;
            inputRpmText = "*";
            // The converted value comes from UnitConverter.interpolateScale, while coolantRaw keeps
            // the undecoded byte.
            coolantText = String.format("%d", coolantValue = UnitConverter.interpolateScale(dataBytes[1][13], true));
            coolantRawText = String.format("%d", coolantRaw = dataBytes[1][13]);
            // This layout has no 2.5 factor, so a byte of 100 gives 1.00, which is step 3.
            lambdaValueText = String.format("%.2f", lambdaThreshold = dataBytes[1][4] / 100.0);
            // Starting at 1 lets the chain end without an else for values above 1.53.
            int n = 1;
            if (lambdaThreshold <= 0.44) n = 6;
            else if (lambdaThreshold <= 0.69) n = 5;
            else if (lambdaThreshold <= 0.86) n = 4;
            else if (lambdaThreshold <= 1.11) n = 3;
            else if (lambdaThreshold <= 1.53) n = 2;
            efficiencyGradeText = String.format("%d", efficiencyGrade = n);
            if (n < 6) efficiencyGradeText += "+";
            gainText = String.format("%.1f", fuelTrimValue = dataBytes[1][6] / 32.0);
            boostText = String.format("%d", boostValue = dataBytes[2][0] * 32);
            fuelRate = String.format("%.2f", lambdaValue = dataBytes[2][1] / 100.0);
            // Both temperatures carry an offset of 0x1E (30), so 120 reads as 90.
            tempAText = String.format("%d", tempAValue = dataBytes[2][2] - 0x1E);
            tempBText = String.format("%d", brakeState = dataBytes[2][3] - 0x1E);
            loadText = String.format("%.2f", loadValue = dataBytes[1][10] / 64.0);
            torqueText = String.format("%.1f",
                    torqueValue = 6.4 * (dataBytes[1][7] > 127 ? dataBytes[1][7] - 256 : dataBytes[1][7]));
            double mult = 0;
            if (!gear.contentEquals("P") && !gear.contentEquals("N"))
                mult = gear.contentEquals("R") ? 1.766 : lambdaThreshold;
            outputTorque = (int) (torqueValue * loadValue * mult * 5.173);
            String.format("%d", outputTorque);
            horsepower = (int) ((torqueValue * 1.3596 * engineRpm) / 9549.0);
            horsepowerText = String.format("%d", horsepower);
            channel1Text = String.format("%.2f", channel1Value = dataBytes[1][12] * 0.025);
            channel2Text = String.format("%.2f", channel2Value = dataBytes[1][11] * 0.025);
            // This layout reads channels 3 and 4 and the air pressure from other positions in row
            // 2 than the full layout, so row 2 needs at least 7 entries.
            channel3Text = String.format("%.2f", channel3Value = dataBytes[2][6] * 0.025);
            channel4Text = String.format("%.2f", channel4Value = ((dataBytes[2][4] > 127) ? (dataBytes[2][4] - 256) : dataBytes[2][4]) * 0.01);
            String.format("%.1f", channel4Value);
            airPressureText = String.format("%.2f", airPressure = dataBytes[2][5] * 0.025);
            cell1Text = String.format("%.2f", cell1Value = (dataBytes[3][0] * 256.0 + dataBytes[3][1]) / 1000.0);
            cell2Text = String.format("%.2f", cell2Value = (dataBytes[3][2] * 256.0 + dataBytes[3][3]) / 1000.0);
            cell3Text = String.format("%.2f", cell3Value = (dataBytes[3][4] * 256.0 + dataBytes[3][5]) / 1000.0);
            cell4Text = String.format("%.2f", cell4Value = (dataBytes[3][6] * 256.0 + dataBytes[3][7]) / 1000.0);
            cell5Text = String.format("%.2f", cell5Value = (dataBytes[3][8] * 256.0 + dataBytes[3][9]) / 1000.0);
            cell6Text = String.format("%.2f", cell6Value = (dataBytes[3][10] * 256.0 + dataBytes[3][11]) / 1000.0);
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
            this.auxValue = this.rpmValue;
            this.auxText = String.format("%d", new Object[]{Integer.valueOf(this.auxValue)});
            this.speedValue = 0;
            this.speedText = "*";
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
            this.inputRpm = ((this.dataBytes[0][6] * 256) + this.dataBytes[0][7]) / 4;
            this.inputRpmText = String.format("%d", new Object[]{Integer.valueOf(this.inputRpm)});
            // Offset of 40, so bytes 0..255 map to -40..215.
            this.coolantValue = this.dataBytes[0][35] - 40;
            this.coolantText = String.format("%d", new Object[]{Integer.valueOf(this.coolantValue)});
            this.coolantRaw = UnitConverter.interpolateScale(this.coolantValue, false);
            this.coolantRawText = String.format("%d", new Object[]{Integer.valueOf(this.coolantRaw)});
            // Bytes 3 and 232 give 1000 / 1000 = 1.00. This value picks the grade below, and it is
            // also the outputTorque multiplier for gears other than P, N and R.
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
            // outputTorque product equal to torque times ratio times 5.173.
            this.tempAValue = -30;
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
            // P and N leave the ratio at 0, so outputTorque is 0. R uses the fixed 1.766. Any other
            // gear, including "?" and "M1".."M6", uses lambdaThreshold.
            double ratio = 0.0d;
            if (!(this.gear.contentEquals("P") || this.gear.contentEquals("N"))) {
                if (this.gear.contentEquals("R")) {
                    ratio = 1.766d;
                } else {
                    ratio = this.lambdaThreshold;
                }
            }
            this.outputTorque = (int) ((this.torqueValue * this.loadValue) * ratio * 5.173d);
            // The cast truncates toward zero. Torque 200 at 3000 rpm gives 200 × 1.3596 × 3000 /
            // 9549 ≈ 85.4, stored as 85. Negative torque gives negative power.
            this.horsepower = (int) (((this.torqueValue * 1.3596d) * ((double) this.engineRpm)) / 9549.0d);
            this.horsepowerText = String.format("%d", new Object[]{Integer.valueOf(this.horsepower)});
            this.channel1Value = 0.0d;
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
            this.auxValue = this.rpmValue;
            this.auxText = String.format("%d", new Object[]{Integer.valueOf(this.auxValue)});
            this.speedValue = ((this.rawBytes[4] * 256) + this.rawBytes[5]) / 4;
            this.speedText = String.format("%d", new Object[]{Integer.valueOf(this.speedValue)});
            this.airFlow2 = ((this.rawBytes[4] * 256) + this.rawBytes[5]) / 4;
            this.airFlowText = String.format("%d", new Object[]{Integer.valueOf(this.airFlow2)});
            this.airFlowRaw = ((this.rawBytes[6] * 256) + this.rawBytes[7]) / 4;
            this.airFlow = String.format("%d", new Object[]{Integer.valueOf(this.airFlowRaw)});
            this.engineRpm = ((this.rawBytes[58] * 256) + this.rawBytes[59]) / 4;
            this.engineRpmText = String.format("%d", new Object[]{Integer.valueOf(this.engineRpm)});
            this.knockRetard = 0.0d;
            this.boostPressure2 = "*";
            this.inputRpm = this.engineRpm;
            this.inputRpmText = String.format("%d", new Object[]{Integer.valueOf(this.inputRpm)});
            this.coolantValue = this.rawBytes[11] - 40;
            this.coolantText = String.format("%d", new Object[]{Integer.valueOf(this.coolantValue)});
            this.coolantRaw = UnitConverter.interpolateScale(this.coolantValue, false);
            this.coolantRawText = String.format("%d", new Object[]{Integer.valueOf(this.coolantRaw)});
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
            this.tempAValue = -30;
            this.tempAText = "*";
            this.brakeState = -30;
            this.tempBText = "*";
            this.loadValue = (double) ((this.rawBytes[100] * 256) + this.rawBytes[101]);
            this.loadValue /= 1000.0d;
            this.loadText = String.format("%.2f", new Object[]{Double.valueOf(this.loadValue)});
            // This frame carries no torque, so outputTorque and horsepower always come out 0 and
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
            this.outputTorque = (int) ((this.torqueValue * this.loadValue) * ratio * 5.173d);
            double torqueRpm = (this.torqueValue * 1.3596d) * ((double) this.engineRpm);
            this.horsepower = (int) (torqueRpm / 9549.0d);
            this.horsepowerText = "*";
            this.channel1Value = 0.0d;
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
            this.auxValue = this.rawBytes[4];
            this.auxText = String.format("%d", new Object[]{Integer.valueOf(this.auxValue)});
            // inputRpm and airFlow2 come from the same two bytes and always match.
            this.speedValue = ((this.rawBytes[10] * 256) + this.rawBytes[11]) / 4;
            this.speedText = String.format("%d", new Object[]{Integer.valueOf(this.speedValue)});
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
            this.inputRpm = this.engineRpm;
            this.inputRpmText = String.format("%d", new Object[]{Integer.valueOf(this.inputRpm)});
            // The offset here is 50, not the 40 used by the other decoders, so byte 90 gives 40.
            this.coolantValue = this.rawBytes[21] - 50;
            this.coolantText = String.format("%d", new Object[]{Integer.valueOf(this.coolantValue)});
            this.coolantRaw = UnitConverter.interpolateScale(this.coolantValue, false);
            this.coolantRawText = String.format("%d", new Object[]{Integer.valueOf(this.coolantRaw)});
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
            this.tempAValue = this.rawBytes[33] - 30;
            this.tempAText = String.format("%d", new Object[]{Integer.valueOf(this.tempAValue)});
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
            this.outputTorque = (int) ((this.torqueValue * this.loadValue) * ratio * 5.173d);
            this.horsepower = (int) (((this.torqueValue * 1.3596d) * ((double) this.engineRpm)) / 9549.0d);
            this.horsepowerText = String.format("%d", new Object[]{Integer.valueOf(this.horsepower)});
            this.channel1Value = (double) this.rawBytes[17];
            this.channel1Value *= 0.025d;
            this.channel1Text = String.format("%.2f", new Object[]{Double.valueOf(this.channel1Value)});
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

            rpmValue = rawBytes[12];
            rpmText = String.format("%d", rpmValue);

            coolantTempValue = rawBytes[4];
            coolantTemp = String.format("%d", coolantTempValue);

            auxValue = rawBytes[5];
            auxText = String.format("%d", auxValue);

            speedValue = 32 * rawBytes[6];
            speedText = String.format("%d", speedValue);

            airFlow2 = 32 * rawBytes[14];
            airFlowText = String.format("%d", airFlow2);

            airFlowRaw = 64 * rawBytes[15];
            airFlow = String.format("%d", airFlowRaw);

            engineRpm = 32 * rawBytes[16];
            engineRpmText = String.format("%d", engineRpm);

            // signed byte
            int count = rawBytes[19];
            if (127 < rawBytes[19]) {
                count -= 256;
            }
            // Example: byte 0xF0 is 240, becomes -16, and gives knockRetard -0.50.
            knockRetard = count / 32.0;
            boostPressure2 = String.format("%.2f", knockRetard);

            inputRpm = 32 * rawBytes[7];
            inputRpmText = String.format("%d", inputRpm);

            coolantValue = UnitConverter.interpolateScale(rawBytes[31], true);
            coolantText = String.format("%d", coolantValue);

            coolantRaw = rawBytes[31];
            coolantRawText = String.format("%d", coolantRaw);

            lambdaThreshold = rawBytes[18] / 100.0;
            lambdaValueText = String.format("%.2f", lambdaThreshold);

            /// equivalent gear step for the current ratio
            if (lambdaThreshold <= 0.44) {
                efficiencyGrade = 6;
            } else if (lambdaThreshold <= 0.69) {
                efficiencyGrade = 5;
            } else if (lambdaThreshold <= 0.86) {
                efficiencyGrade = 4;
            } else if (lambdaThreshold <= 1.11) {
                efficiencyGrade = 3;
            } else if (lambdaThreshold <= 1.53) {
                efficiencyGrade = 2;
            } else {
                efficiencyGrade = 1;
            }

            efficiencyGradeText = String.format("%d", efficiencyGrade);

            // Every step except the top one is shown with a trailing "+".
            if (6 > efficiencyGrade) {
                efficiencyGradeText += "+";
            }

            fuelTrimValue = rawBytes[20] / 32.0;
            gainText = String.format("%.1f", fuelTrimValue);

            boostValue = 32 * rawBytes[32];
            boostText = String.format("%d", boostValue);

            lambdaValue = rawBytes[33] / 100.0;
            fuelRate = String.format("%.2f", lambdaValue);

            // Example: byte 34 = 110 gives 80, and a value of 0 gives -30.
            tempAValue = rawBytes[34] - 30;
            tempAText = String.format("%d", tempAValue);

            brakeState = rawBytes[35] - 30;
            tempBText = String.format("%d", brakeState);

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
            double gearRatio = !gear.contentEquals("P") && !gear.contentEquals("N") ? gear.contentEquals("R") ? 1.766 : lambdaThreshold : 0.0;

            // gearRatio is picked from the final gear text, so it must be computed after all the
            // gear overrides above. P and N make the torque 0. Example: torque byte 10 gives 64.0,
            // load byte 64 gives 1.0, ratio 1.00, so 64 * 1.0 * 1.0 * 5.173 = 331.
            outputTorque = (int) (torqueValue * loadValue * gearRatio * 5.173);
            String.format("%d", outputTorque);

            // Example: torque 64.0 and engineSpeed 3200 (byte 16 = 100) give 64 * 1.3596 * 3200 /
            // 9549 = 29.
            horsepower = (int) (torqueValue * 1.3596 * engineRpm / 9549.0);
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
            cell1Value = (rawBytes[42] * 256.0 + rawBytes[43]) / 1000.0;
            cell1Text = String.format("%.2f", cell1Value);
            cell2Value = (rawBytes[44] * 256.0 + rawBytes[45]) / 1000.0;
            cell2Text = String.format("%.2f", cell2Value);
            cell3Value = (rawBytes[46] * 256.0 + rawBytes[47]) / 1000.0;
            cell3Text = String.format("%.2f", cell3Value);
            cell4Value = (rawBytes[48] * 256.0 + rawBytes[49]) / 1000.0;
            cell4Text = String.format("%.2f", cell4Value);
            cell5Value = (rawBytes[50] * 256.0 + rawBytes[51]) / 1000.0;
            cell5Text = String.format("%.2f", cell5Value);
            cell6Value = (rawBytes[52] * 256.0 + rawBytes[53]) / 1000.0;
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

            lastIndex = rawBytes[67];
        }

        // hand the reply to the parser of the command that was sent
        private void parseByCommand() {

            if (10 == cvtType) {
                parseBasicData();
            } else if (40 == cvtType) {
                parseFrame83();
            } else if (15 == cvtType) {
                parseFrame95();
            } else if (50 == cvtType) {
                parseFrame48();
            } else if (60 == cvtType || 70 == cvtType) {
                parseExtendedData();
            } else if (80 == cvtType) {
                parseBitmapsB();
            } else if (20 == cvtType || 25 == cvtType || 30 == cvtType || 90 == cvtType) {
                parseBitmapsA();
            } else if (11 == cvtType) {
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

            s3 = joinFrameData(s);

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

            // cvtErrors only changes while it is 0. Once any sample sets it to 1, no later reply
            // here sets it back.
            if (cvtErrors == 0) {
                if (rawBytes[2] == 0 && rawBytes[3] == 0) {
                    cvtErrors = 0;
                } else {
                    cvtErrors = 1;
                }
            }

            // Characters 172 to 173 hold a byte past the 83 stored in rawBytes. They are read only
            // when the text is long enough.
            if (176 <= s3.length()) {
                lastIndex = Integer.parseInt(s3.substring(172, 174), 16);
            }

            // Values above 4 are stored as -1.
            if (4 < lastIndex) {
                lastIndex = -1;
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

            String s2 = joinFrameData(s);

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
            String s2 = joinFrameData(s);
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
            response = responses.get(1100) == null ? null : responses.get(1100).replaceAll("[^0-9A-F:]", "");
            if (response != null && response.length() >= 3 && (debugAllowed || matchesAddressPrefix(response, "009;008;00A;00B"))) {
                response = joinFrameData(response);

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
            response = responses.get(1101) == null ? null : responses.get(1101).replaceAll("[^0-9A-F:]", "");
            if (response != null && response.length() >= 3 && (debugAllowed || matchesAddressPrefix(response, "013;012;010;017"))) {
                response = joinFrameData(response);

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
            response = responses.get(1102) == null ? null : responses.get(1102).replaceAll("[^0-9A-F:]", "");
            if (response != null && response.length() >= 3 && (debugAllowed || matchesAddressPrefix(response, "00C;009;00A;00D;012"))) {
                response = joinFrameData(response);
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
            response = responses.get(1103) == null ? null : responses.get(1103).replaceAll("[^0-9A-F:]", "");
            if (response != null && response.length() >= 3 && (debugAllowed || matchesAddressPrefix(response, "012;011;010;018;019"))) {
                response = joinFrameData(response);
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
            response = responses.get(1104) == null ? null : responses.get(1104).replaceAll("[^0-9A-F]", "");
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
            response = responses.get(1105) == null ? null : responses.get(1105).replaceAll("[^0-9A-F]", "");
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
            // room for the -1 marks of a short reply below
            rawBytes = new int[67];

            response = responses.get(1100) == null ? null : responses.get(1100).replaceAll("[^0-9A-F:]", "");
            if (response != null && response.length() >= 3 && (debugAllowed || matchesAddressPrefix(response, "02E;02F"))) {
                response = joinFrameData(response);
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
            response = responses.get(1101) == null ? null : responses.get(1101).replaceAll("[^0-9A-F:]", "");
            if (response != null && response.length() >= 3 && (debugAllowed || matchesAddressPrefix(response, "043"))) {
                response = joinFrameData(response);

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
            response = responses.get(1102) == null ? null : responses.get(1102).replaceAll("[^0-9A-F:]", "");

            if (response != null && response.length() >= 3 && (debugAllowed || matchesAddressPrefix(response, "034"))) {
                response = joinFrameData(response);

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

        public TripComputer getLink() {
            return tripComputer;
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


            if (ecuErrorCount != 0 || cvtErrors != 0) {
                logLine += "\t";

                if (ecuErrorCount != 0)
                    logLine += "ECU";

                if (cvtErrors != 0)
                    logLine += "CVT";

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
            if (ecuErrorCount != 0 || cvtErrors != 0) {
                csvLine += "\t";

                if (ecuErrorCount != 0)
                    csvLine += "ECU";

                if (cvtErrors != 0)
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

        public boolean isComplete() {
            return parsed;
        }

        public String toAwdLine() {
            return timeText + "\t" + text2110;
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
        PeriodicTicker pollTimer			= null;
        DelayedTimer timeoutA				= null;
        int pollInterval;
        int requestCount					= 0;
        Handler handler;
        String coolantTempSpec;
        String loadText;
        String loadSpec;
        String airFlowText;
        String airFlowSpec;
        String advanceText;
        String advanceSpec;
        double fuelScheduleMs;
        String specBaseFuelLow;
        String specBaseFuelHigh;
        String specMafLow;
        String nextCommand;
        String specBaseFuelLimitLow;
        String specBaseFuelLimitHigh;
        String specMafVoltageLow;
        String specMafVoltageHigh;
        String injPulseB1Raw;
        String engineSpeedRaw;
        String cvtFailureText;
        private boolean secondaryRead;
        int cvtDtcAmount;
        String errorText = "";
        boolean cvtDetectPending = false;
        String lastCommand;
        String expectedReply;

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
          // ATS0 is inserted only with bluetoothCompression. Step 40 checks the ATST32 reply only on the path
          // that skipped step 32.
          step = (bluetoothCompression ? 32 : 40);
          break;
        case 32:
          checkCommandError("ATST32");
          startCommand("ATS0\r");
          expectedPrompt = ">";
          step = 40;
          break;
        case 40:
          if (!bluetoothCompression)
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
          // debugAllowed replaces the single command 1010 with the sequence 1015, 1016 and 1017.
          // Both paths rejoin at step 70.
          step = (debugAllowed ? 65 : 60);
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
          } else if (customCommandMode)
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
          } else if (13 == pageState)
          {
            step = 2100;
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
              if ((pageState == 1) && (joinFrameData(cleaned).length() >= 4) && (!joinFrameData(cleaned).substring(0, 4).equalsIgnoreCase("5902")))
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
          } else if (2 == cvtDtcRequest)
          {
            cvtDtcRequest = 0;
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
            // Types 20, 25 and 30 need a known frame address unless debugAllowed is set. The
            // value is the three bytes at AB, AC and AD joined into one 24-bit number; for example
            // 03 34 50 gives 210000.
            reply = cleaned.replaceAll("[^0-9A-F:]", "");
            if ((debugAllowed) || (matchesAddressPrefix(reply, "025;024;0FF")))
            {
              reply = joinFrameData(reply);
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
          } else if (2 == deteriorationRequest)
          {
            deteriorationRequest = 0;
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
          // the seed, and statusMessage keeps the form returned by deobfuscateKey.
          if (reply.length() >= 12 && matchesResponsePrefix(reply, "6701"))
          {
            text = reply.substring(4, 12);
          }
          statusMessage = " 2702" + deobfuscateKey(text) + "\r";
          startCommand("2702" + obfuscateKey(text) + "\r");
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
          if (debugAllowed)
          {
            modelInfo = "\n" + getString(R.string.obd_log_cvt_detection_not_possible);
          } else if ((cvtDetected) && (cvtType == 10))
          {
            modelInfo = "\n" + getString(R.string.obd_log_cvt_detected_z50);
          } else if ((cvtDetected) && (cvtType == 40))
          {
            modelInfo = "\n" + getString(R.string.obd_log_cvt_detected_cvt7);
            if ((null != lastResult) && (-1 == lastResult.lastIndex))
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

              sendIfAllowed(String.format(getString(R.string.obd_log_cvt_temperature_count), latest.coolantValue, latest.coolantRaw), true);
              sendIfAllowed(String.format(getString(R.string.obd_log_engine_temperature), latest.value30), true);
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
              forwardMessage(3, latest.toLogLine(), debugLog);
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
              active = true;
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
            tripComputer.processSample(latest);

            listener.showMonitoring(true);
            listener.showSample(latest);
            String notification = "";
            // -50 marks a missing CVT temperature. For the engine, both -50 and -40 count as
            // missing. The separator is added only when both parts are present.
            if (-50 != latest.coolantValue)
            {
              notification = getString(R.string.service_notification_title_cvt) + unitConverter.formatTemperatureWithUnit(latest.coolantValue);
            }
            if ((-50 != latest.value30) && (-40 != latest.value30))
            {
              if (notification.length() > 0)
              {
                notification += " | ";
              }
              notification += getString(R.string.service_notification_title_engine) + unitConverter.formatTemperatureWithUnit(latest.value30);
            }
            updateNotification(notification, getString(R.string.connected_data_ok) + cycle);
            lastResult = latest;
          } else
          {
            // The pre-increment makes the first dropped sample show as 1.
            notifyStatus(String.format(getString(R.string.connected_data_dropped), ++droppedCount));
            tripComputer.clearOlderSample();
          }
          // Branch order: a stop request ends the session first. CVT-only reads repeat the
          // parameter page while the sample is incomplete and fewer than 5 samples were dropped;
          // otherwise they go back to step 70, or to step 50 after another stage. Any read that
          // includes the engine goes to the ECU. AWD reads go to step 200, or straight to 210 when
          // stage 4 has already been reached.
          if (stopRequested)
          {
            active = false;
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
          if (3 == pageState && 20 == ecuType && 2 == readStage && ecuDetected && !skippedPids.contains(29) && (dtcFlagSeen || nissanDtcExtended))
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
          } else if (customCommandMode)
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
        // an id found in skippedPids skips the request, and the store step runs at once on the
        // current rawResponse.
        case 128:
          step = 129;
          if ((3 == pageState) && (2 == readSubsystems) && (skippedPids.contains(2)))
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
          if ((3 == pageState) && (2 == readSubsystems) && (skippedPids.contains(4)))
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
          if ((3 == pageState) && (2 == readSubsystems) && (skippedPids.contains(30)))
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
          if ((3 == pageState) && (2 == readSubsystems) && (skippedPids.contains(9)))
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
          if ((3 == pageState) && (2 == readSubsystems) && (skippedPids.contains(10)))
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
          if ((3 == pageState) && (2 == readSubsystems) && (skippedPids.contains(11)))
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
          if ((3 == pageState) && (2 == readSubsystems) && (skippedPids.contains(12)))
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
          if ((3 == pageState) && (2 == readSubsystems) && (skippedPids.contains(22)))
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
          if ((3 == pageState) && (2 == readSubsystems) && (skippedPids.contains(23)))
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
          if ((3 == pageState) && (2 == readSubsystems) && (skippedPids.contains(24)))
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
          if ((3 == pageState) && (2 == readSubsystems) && (skippedPids.contains(19)))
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
          if ((3 == pageState) && (2 == readSubsystems) && (skippedPids.contains(28)))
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
          if ((3 == pageState) && (2 != readSubsystems) && !consumptionFromInjectionTime && !readOilTemperature)
          {
            step = 160;
          } else
          {
            step = 152;
          }
          handleReply();
          break;
        case 152:
          if ((3 == pageState) && (2 == readSubsystems) && (skippedPids.contains(3)))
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
          // With readOilTemperature on a combined read, the oil temperature (command 45) is read before
          // engine speed. For ecuType 20, command 26 is then sent before step 158.
          if ((3 == pageState) && (2 != readSubsystems) && readOilTemperature)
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
          if ((3 == pageState) && (2 == readSubsystems) && (skippedPids.contains(3)))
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
          if ((3 == pageState) && (2 == readSubsystems) && (skippedPids.contains(1)))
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
            if (s.value250 < powerBalanceMinRpm)
            {
              powerBalanceMinRpm = s.value250;
            }
            if (null != alertDialog)
            {
              alertDialog.setTitle(String.format(getString(R.string.power_balance_title_rpm),
                  powerBalanceMinRpm, s.value250));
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
          if ((3 == pageState) && (2 == readSubsystems) && (skippedPids.contains(0)))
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
          if ((3 == pageState) && (2 != readSubsystems) && (consumptionFromInjectionTime))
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
          if ((3 == pageState) && (2 == readSubsystems) && (skippedPids.contains(18)))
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
          // Engine-only reads on ecuType 10 with kLineGroupRead replace the single values with
          // one group read. Step 650 defines the group and sets groupReadDone; step 651 only reads
          // it.
          if ((3 == pageState) && (2 == readSubsystems) && (10 == ecuType) && (kLineGroupRead))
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
          if ((3 == pageState) && (2 == readSubsystems) && (skippedPids.contains(29)))
          {
            handleReply();
          } else
          {
            sendIfAllowed(getString(R.string.obd_log_ecu_dtc), true);
            // For ecuType 20 with a DTC flag or nissanDtcExtended, the extra list is fetched first
            // through commands 25, 291 and 26 (steps 195 to 197). Only then is the count requested
            // at step 189.
            if ((20 == ecuType) && (dtcFlagSeen || nissanDtcExtended))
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
                  if (2 != ecuReadCount)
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
            if (2 == ecuReadCount)
            {
              ecuReadCount = 0;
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
            if (!altHeaders)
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
            startCommand("3B010" + Integer.toString(engineBrakeChoice) + "\r");
            expectedPrompt = ">";
            step = 241;
          } else
          {
            // Type 11 reads the level from the reply directly. Other types parse it through a
            // Sample built with the reply as page 1100, and use -1 when that Sample is invalid.
            if (11 == cvtType)
            {
              engineBrakeChoice = parseHexValue(cleaned, lookupCode(1095), 1);
            } else
            {
              pageData.put(1100, cleaned);
              Sample latest = new Sample(pageData, 0, "", "", "", "", "", "", "", 0, 0, 0, 0, 0.0, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", 0.0, "");
              if (latest.isValid())
              {
                engineBrakeChoice = latest.lastIndex;
              } else
              {
                engineBrakeChoice = -1;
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
            if ((debugAllowed) || (matchesAddressPrefix(reply2, "042")))
            {
              reply2 = joinFrameData(reply2);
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
          if ((debugAllowed) || (matchesAddressPrefix(reply3, "01A")))
          {
            reply3 = joinFrameData(reply3);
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
          if (!debugAllowed && !matchesAddressPrefix(reply4, "01A"))
          {
            tcmPartNumber = "";
          } else
          {
            reply4 = joinFrameData(reply4);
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
          if (!debugAllowed && !matchesAddressPrefix(reply5, "015"))
          {
            tcmPartNumber = "";
          } else
          {
            reply5 = joinFrameData(reply5);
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
          if (!debugAllowed && !matchesAddressPrefix(reply6, "012"))
          {
            tcmPartNumber = "";
          } else
          {
            reply6 = joinFrameData(reply6);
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
          if ((debugAllowed) || (matchesAddressPrefix(counterReply, "026;052;060")))
          {
            counterReply = joinFrameData(counterReply);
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
          if ((debugAllowed) || (matchesAddressPrefix(fuelReply, "01C;025;024;0FF")))
          {
            fuelReply = joinFrameData(fuelReply);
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
          currentIdleRpm = (int) (parseHexValue(cleaned, lookupCode(310), 1) * 12.5);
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
          idleRpmAdjustment = (int) (parseHexValue(cleaned, lookupCode(320), 1) * 12.5);
          // A write needs engineIdleSelection 2 and a choice of 0 or more. The rpm is converted back to
          // the raw unit with truncation: 750 gives 60, and 760 also gives 60.
          if ((2 == engineIdleSelection) && (idleRpmChoice >= 0))
          {
            engineIdleSelection = 0;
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
          if ((3 == pageState) && (2 == readSubsystems) && (skippedPids.contains(13)))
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
          if ((3 == pageState) && (2 == readSubsystems) && (skippedPids.contains(14)))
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
          if ((3 == pageState) && (2 == readSubsystems) && (skippedPids.contains(5)))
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
          if ((3 == pageState) && (2 == readSubsystems) && (skippedPids.contains(6)))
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
          if ((3 == pageState) && (2 == readSubsystems) && (skippedPids.contains(7)))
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
          if ((3 == pageState) && (2 == readSubsystems) && (skippedPids.contains(8)))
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
          if ((3 == pageState) && (2 == readSubsystems) && (skippedPids.contains(15)))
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
          if ((3 == pageState) && (2 == readSubsystems) && (skippedPids.contains(16)))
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
          if ((3 == pageState) && (2 == readSubsystems) && (skippedPids.contains(17)))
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
          if ((3 == pageState) && (2 == readSubsystems) && (skippedPids.contains(20)))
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
          if ((3 == pageState) && (2 == readSubsystems) && (skippedPids.contains(21)))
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
          if ((3 == pageState) && (2 == readSubsystems) && (skippedPids.contains(25)))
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
          if ((3 == pageState) && (2 == readSubsystems) && (skippedPids.contains(26)))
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
          if ((3 == pageState) && (2 == readSubsystems) && (skippedPids.contains(27)))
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
          // A write needs ignitionSelection 2 and a choice of at least -8; the initial value -9
          // fails this check. Negative choices are sent as a byte, so -2 is sent as 254.
          if ((2 == ignitionSelection) && (ignitionAdvanceChoice >= -8))
          {
            ignitionSelection = 0;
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
          // extendedAddressing appends '1' to the read request.
          startCommand("21810401" + (extendedAddressing ? "1" : text) + "\r");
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
            int pidMask = (int) Long.parseLong(reply.substring(4), 16);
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
            if (adapterMac.toUpperCase().contains("00:1D:A5:68:98:8") || adapterMac.toUpperCase().contains("00:1D:A5:00:0C:"))
            {
              sendIfAllowed(getString(R.string.bad_adapter_bluetooth_mac_address_blacklist) + adapterMac, true);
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
          // The sweep ends here; without it the next reply would start row 3 again.
          reset();
          new AlertDialog.Builder(Cvtz50Fragment.this.requireContext()).setTitle("ok")
              .setMessage("Complete")
              .setPositiveButton(getString(R.string.button_accept), null).show();
          break;
        default:
          break;
      }
    }

        /**
         * Sets the outer pageState and clears liveStarted on creation. timeoutA sends what code
         * 10 after 5000 ms; pidReader is not created here. Every text field starts as an empty
         * string rather than null.
         */
        public ObdSession(Handler h, int targetPage) {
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
            liveStarted	= false;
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
            awdValue = "";
            intakeAirTemp = "";
            fuelTrimShortB2 = "";
            fuelTrimLongB2 = "";
            ignitionTiming = "";
            pid1225 = "";
            pid1226 = "";
            pid111A = "";
            pid111B = "";
            baseFuelLowSpec = "";
            baseFuelHighSpec = "";
            mafVoltageLowSpec = "";
            mafVoltageHighSpec = "";
            massAirFlow = "";
            fuelReading = "";
            cvtDtcHistory = "";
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
                handleReply();

            } catch (Exception e) {
                // errors while handling a reply are ignored
            }

        }

        private void showBadAdapterAlert(final String errorDetail)
        {
            // badAdapterAlertShown is set before the dialog, so the alert appears once until badAdapterAlertShown is
            // reset, and never again after the user picks Cancel, which stores
            // cvtz50ignoreBadAdapter. OK closes the dialog without storing anything.
            if (!badAdapterAlertShown && !preferences.getBoolean("cvtz50ignoreBadAdapter", false)) {
                badAdapterAlertShown = true;

                sendIfAllowed(getString(com.zaltavan.cvtz50demo.R.string.bad_adapter_log), true);

                new AlertDialog.Builder(requireContext())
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
                new AlertDialog.Builder(requireContext())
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

        private void nextStep() {
            step = 10;
            handleReply();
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
                    if (!fragment.liveStarted) {
                        fragment.sendIfAllowed(fragment.adapterName + ":  " + message2, false);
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
                            fragment.notifyStatus(fragment.getString(R.string.title_connected_to, fragment.adapterName));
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
                                    fragment.cvtDtcButton.performClick();
                                    return;
                                } else if (4 == pendingStep) {
                                    fragment.engineDtcButton.performClick();
                                    return;
                                } else if (2 == pendingStep) {
                                    fragment.fluidDeteriorationButton.performClick();
                                    return;
                                } else if (3 == pendingStep) {
                                    fragment.startStopButton.performClick();
                                    return;
                                } else if (6 == pendingStep) {
                                    fragment.cvtInfoButton.performClick();
                                    return;
                                } else if (5 == pendingStep) {
                                    fragment.engineBrakeButton.performClick();
                                    return;
                                } else if (7 == pendingStep) {
                                    fragment.engineIdleButton.performClick();
                                    return;
                                } else if (8 == pendingStep) {
                                    fragment.engineIdleButton.performLongClick();
                                    return;
                                } else if (9 == pendingStep) {
                                    fragment.ignitionTimingButton.performClick();
                                    return;
                                } else if (10 == pendingStep) {
                                    fragment.ignitionTimingButton.performLongClick();
                                    return;
                                } else if (11 == pendingStep) {
                                    fragment.startReadTask();
                                    return;
                                } else if (12 == pendingStep) {
                                    fragment.runSpecialFunctions();
                                    return;
                                } else if (13 == pendingStep) {
                                    fragment.cvtInfoButton.performLongClick();
                                    return;
                                }
                            }
                            return;
                        default:
                            return;
                    }
                case 4:
                    fragment.adapterName = message.getData().getString("device_name");
                    if (activity != null) {
                        Toast.makeText(activity, fragment.getString(R.string.bt_connected_to) + fragment.adapterName, 0).show();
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
                            fragment.tripComputer.saveTotals();
                            fragment.tripComputer.commitSegment();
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
                    fragment.sendIfAllowed(fragment.getString(R.string.bt_reconnecting_to) + fragment.adapterMac, false);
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
                    fragment.JniApi(message.getData().getInt("param1"), message.getData().getInt("param2"), message.getData().getString("param3"));
                    return;
                default:
            }
            } catch (Exception e) {}

        }
    }
}
