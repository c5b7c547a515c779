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

public class Cvtz50Fragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	FragmentCallbacks listener;
	public ArrayDeque<String> commandQueue;
	private String deviceAddress2 = "";
	private boolean active = false;
	private boolean connectionDown = false;
	private boolean debugLog = false;
	private double calibrationScale = 1.00;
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
	private int connectionType = 1; // 1 and 3: Bluetooth, 4: network (host:port), 8: USB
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
	private int stepCount = 3;
	public int readSubsystems = 7;
	Set<Integer> selectedIds = null;
	Set<Integer> countText = null;
	public int readStage = 0;
	private boolean stageFlag = false;
	private int eventCount = 0;
	private AlertDialog alertDialog = null;
	private int timeoutMs = 10000;
	private int pollCount = 10;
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
	public Records.Entry currentRecord;
	public static Handler uiHandler;
	private String deviceAddress = null;
	private String networkAddress;
	private BluetoothAdapter bluetoothAdapter = null;
	private Cvtz50BluetoothService bluetoothService = null;
	private ObdSession connectTask = null;
	private boolean serviceBound = false;
	private final Handler handler = new FragmentHandler(this);
	private TextView statusText;
	private Button ecuReadButton;
	private Button cvtDtcButton;
	private Button atzButton;
	private Button resetReadButton;
	private Button adjustButton;
	private Button backButton;
	private Button optionsButton;
	private Button toolsButton;
	private Button engineBrakeButton;
	private Button customCommandButton;
	int pageState;
	SharedPreferences preferences;
	private int retryCount;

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

		resetReadButton.setOnClickListener(new View.OnClickListener() {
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
					stageFlag = false;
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
				connected2 = true;
				cancelTimers();
				resetState(true);
			}
		});

		ecuReadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!connected2)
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
				if (!connected2)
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

	private void setRetryLimit(int cid) {
		commandId = cid;
		isConnecting = true;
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
				deviceAddress2 = btName.toUpperCase();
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
					deviceAddress2 = found;
					logToFile("MAC: " + deviceAddress2);
					connectToDevice(null);
				} else {
					startActivityForResult(new Intent(getActivity(), DeviceListActivity.class), 1);
				}
			}
		} else if (connectionType == 4) {
			// Network adapter given as host:port
			String[] ipPort = networkAddress.split(":", 2);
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
	static String compressMacAddress(String mac) {
		// Worked example: "0:62F190112233" followed by "1:44556677889900" yields
		// "62F19011223344556677889900". Frame 0 takes at most 12 hex digits and later frames at
		// most 14, so full frames end exactly where the next frame number starts.
		mac = mac.toUpperCase();
		String rest = "";
		mac = mac.replaceAll("[^0-9A-F:]", "");
		if (mac.length() >= 1 && mac.substring(0, 1).equals(":"))
			mac = mac.substring(1);
		mac = stripLeadingZeroGroup(mac);
		if (mac.length() < 2 || mac.substring(0, 2).equals("0:"))
			for (int n = 0; ; n++) {
				// Only the last hex digit of n is matched, so frame numbers wrap from F back to 0.
				String cs = Integer.toHexString(n);
				String db = mac.replaceFirst(
						"^"
								+ cs.substring(cs.length() - 1).toUpperCase()
								+ ":([0-9A-F]{2,"
								+ Integer.toString(n == 0 ? 12 : 14)
								+ "}).*$",
						"$1");
				// When the frame number does not match, replaceFirst returns the string unchanged,
				// and the equal length ends the loop. An input under two characters also ends here
				// and returns "".
				if (mac.length() <= db.length())
					break;
				// Skips the data just taken plus the frame number and its colon.
				mac = mac.substring(db.length() + 2);
				if (mac.length() > 0 && mac.substring(0, 1).equals(":"))
					break;
				rest += db;
			}
		else
			rest = mac.replace(":", "");
		return rest;
	}

	// Drops the first three characters when they are followed by "0:".
	static String stripLeadingZeroGroup(String mac) {
		// Example: "0140:62..." becomes "0:62...", so the frame loop sees frame 0 first.
		return mac.length() >= 5 && mac.substring(3, 5).equals("0:") ? mac.substring(3) : mac;
	}

	// Returns true if the first three characters of the cleaned address equal
	// one of the semicolon-separated entries in prefixes.
	static boolean matchesAddressPrefix(String macAddress, String prefixes) {
		String[] parts = prefixes.split(";");
		// Lowercase hex digits are removed here rather than uppercased, unlike in
		// compressMacAddress.
		macAddress = macAddress.replaceAll("[^0-9A-F:]", "");
		if (macAddress.length() >= 1 && macAddress.substring(0, 1).equals(":"))
			macAddress = macAddress.substring(1);
		if (macAddress.length() < 3)
			return false;
		// Entries compare case-insensitively against the first three characters only, e.g.
		// "7E8..." matches "7E0;7E8".
		for (String part : parts)
			if (part.equalsIgnoreCase(macAddress.substring(0, 3)))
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
	// deviceAddress2 when data is null; shows a toast on failure.
	private void connectToDevice(Intent data) {
		String address = deviceAddress2;
		if (data != null) {
			address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
			deviceAddress2 = address;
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
				if (!serviceBound) {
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
		void stopAll();
		String getDeviceName();
		String getErrorText(int errorId);
		void showProgress();
		void hideProgress();
		void setEchoEnabled(boolean enabled);
		void disconnect();
		void setDeviceAddress(String address);
		boolean isReady();
		boolean canRetry();
		void setMode(int mode);
		void clearSession();
		void saveSetting(String key, String value);
		int getIntSetting(String key);
		long getLongSetting(String key);
		void attachListener(Sample listener);
		int getState();
		void clearLog();
		void onBackPressed();
		String getLastResponse();
	}

	private final class DelayedTimer {
		Handler handler = null;
		int delayMs = 0;
		int messageWhat = 0;
		Timer timer = null;
		boolean running = false;; TimerTask timerTask = null;

		public DelayedTimer(Handler handler_, int delay, int what) {
			handler = handler_;
			delayMs = delay;
			messageWhat = what;
		}

		public boolean isRunning() {
			return running;
		}

		/**
		 * A cancelled Timer cannot schedule again, so each start cancels the previous task and
		 * makes a new Timer. At most one message is pending.
		 */
		public void start() {
			cancel();
			timer = new Timer();
			timerTask = new TimerTask() {
				@Override
				public void run() {
					// The message is delivered through the handler, so it is processed on the
					// handler's thread, not the timer thread.
					handler.sendMessage(handler.obtainMessage(messageWhat));
					running = false;
				}
			};
			timer.schedule(timerTask, delayMs);
			running = true;
		}

		public void cancel() {
			if (timer != null)
				timer.cancel();
			timer = null;
			running = false;
		}

	}

}
