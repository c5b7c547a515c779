/*
 * Hosts the app's screens as five fragments and switches between them with setMode, using integer
 * screen codes 10 to 50 that are also kept in currentScreen. onCreate applies the saved locale,
 * theme and layout settings, then decides whether the app is activated: first from a stored
 * offline key checked by two independent verifiers (an ECDSA signature and a modPow comparison),
 * otherwise through licenseChecker, whose results arrive in LicenseCallback. Each data sample from
 * the main fragment goes to the content and chart fragments, to a bound Cvtz50Service through a
 * Messenger, and to spoken TextToSpeech alerts. Shared state includes activated, currentScreen,
 * serviceMessenger with serviceBound, and the SharedPreferences whose changes rebuild fragments or
 * restart the service.
 */
package com.zaltavan.zaltavan;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zaltavan.cvtz50demo.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import y0.i_2;

public class MainActivity extends FragmentActivity implements Cvtz50Fragment.FragmentCallbacks,
        DataChartFragment.ChartListener, ContentFragment.ContentListener, MonitorFragment.MonitorListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    static {
        // Runs when the class loads, so the native JniApiAct method is bound before any instance
        // can call it.
        System.loadLibrary("cvtz-lib");
    }

    /**
     * Static, but reassigned on every onCreate from a literal passed through swapCharPairs; it is
     * then handed to the primary licenseChecker.
     */
    private static String licensePublicKey;
    /**
     * Passed unchanged to the secondaryLicenseChecker constructor in startSecondaryLicenseCheck.
     */
    private static String rsaPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwGMaEouezscd/dhnLS5NF+r17ieTw1bldvXv39ZZQ15wm/+wuggRZps9L/+yr9G9po/evDZqnys4YoU3ClPNxwHCz7hY2EL61ZfWt/cNqmaPnC1r7U5DJU83Cc4TmhReJ8Wzg5Tw7HMZPRHKhG/T2KN33xnq++AYWMMzX7b0P88TteIj9j822FQF/h369ProZ9g6oievglVPxQ1RzQ6bEjDWYNib8PL1qSSiaAHHp0k9TPvo2GryIyNbfCe7qzBdiyQ1D9GvqFoW5alnSPGcPujJmJNcSOjKx1UYF7HuiXvWCdbVz5KEXIcJ8JYxPs8mvvOw/Z6hWFi4otdeTcWq6QIDAQAB";

    /**
     * showSample speaks only when a sample's temperature equals one of these values exactly, so a
     * reading that jumps from 89 to 91 never triggers the 90 alert.
     */
    private static final int[] temperatureAlertLevels = new int[] { 20, 50, 90, 95, 100, 105, 110 };

    SharedPreferences preferences;

    /**
     * mLicenseCallback serves the primary check started in onCreate; secondaryLicenseCallback is
     * created fresh by each startSecondaryLicenseCheck call.
     */
    private y0.d_2 mLicenseCallback, secondaryLicenseCallback;

    /**
     * Created in onCreate only when the activity is not yet activated; every LicenseCallback
     * method posts through it, so they depend on that branch having run.
     */
    private Handler handler = null;
    private com.google.android.vending.licensing.b_2 licenseChecker = null, secondaryLicenseChecker = null;

    /**
     * Last spoken time per alert, keyed by temperature level, plus -128 for the engine DTC alert
     * and -129 for the CVT DTC alert. Entries are never removed, so each DTC alert speaks at most
     * once per activity instance.
     */
    private HashMap<Integer, Long> lastAlertTimes = new HashMap<>();

    private TextToSpeech tts;

    Cvtz50Fragment mainFragment = null;
    ContentFragment contentFragment = null;
    DataChartFragment chartFragment = null;
    MonitorFragment monitorFragment = null;
    StatisticsFragment statisticsFragment = null;

    /**
     * Screen code: 10 main, 20 content (monitoring), 30 chart, 40 monitor text, 50 statistics,
     * matching the containers that setMode shows.
     */
    int currentScreen = 10;

    /**
     * Set by showSettings once a settings fragment is on the back stack; onBackPressed pops that
     * fragment first and then clears the flag.
     */
    boolean fragmentPushed = false;

    boolean voiceNotificationsEnabled = false;

    /**
     * -1 means no override; any other value is a theme resource id read from "cvtz50theme" and
     * applied in onCreate before the layout is inflated.
     */
    private int themeOverride = -1;

    /**
     * Locale chosen in onCreate from "cvtz50language"; onConfigurationChanged reapplies it, and
     * the TTS init callback uses it for the speech language.
     */
    private Locale appLocale = null;

    private boolean fontAutoscale = true, hideActionBarInMonitoring = false;
    /**
     * Becomes true when the offline key verifies or a LicenseCallback grants access; isReady
     * reports it to the fragments.
     */
    private boolean activated = false;
    /**
     * offlineActivationKey mirrors the stored preference; deviceId caches getAndroidDeviceId's
     * result, where empty means not yet computed.
     */
    private String offlineActivationKey = "", deviceId = "";
    private String cachedTextA = "", cachedTextB = "";

    /**
     * True between onResume and onPause; canRetry returns it, and a widget-list change hides the
     * widgets only while it is true.
     */
    private boolean resumed = false;

    /**
     * Non-null only while the service connection is up; every sender checks it before building a
     * message.
     */
    Messenger serviceMessenger = null;
    boolean serviceBound;
    private ServiceConnection serviceConnection=new ServiceConnection()
    {
        // Wraps the service's binder so this activity can send Message objects to it.
        public void onServiceConnected(ComponentName className, IBinder binder ) {
            serviceMessenger = new Messenger(binder);
            serviceBound = true;
        }

        // Clearing both fields here makes later sends return early instead of using a dead binder.
        public void onServiceDisconnected(ComponentName className ) {
            serviceMessenger = null;
            serviceBound = false;
        }
    };

    /**
     * Registered in setServiceRunning(true) and unregistered in onDestroy; broadcasts with a null
     * intent are ignored.
     */
    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null==intent) {
                return;
            }

            String message = intent.getStringExtra("message");
        }
    };

    /**
     * Switches to the chart screen before selecting the chart, so the chart's container is already
     * visible when selectChart runs.
     */
    @Override
    public void onValueSelected(int viewId) {
        setMode(30);
        chartFragment.selectChart(viewId);
    }

    /**
     * Uppercases the input and drops every non-hex character, so "de:ad" becomes "DEAD" and then
     * {0xDE, 0xAD}. An odd number of remaining digits gives an empty array instead of an
     * exception; for example, "abc" leaves three digits and returns new byte[0].
     */
    public static byte[] hexToBytes(String hex)
    {
        hex = hex.toUpperCase().replaceAll("[^A-F0-9]","");

        int len = hex.length();

        if (len % 2 != 0) {
            return new byte[0];
        }

        byte[] data = new byte[len/2];
        for (int i = 0; i < len; i += 2) {
            try {
                // High digit shifted left four bits plus low digit: "3C" gives (3 << 4) + 12 = 60.
                data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
            } catch (Exception exception) {
            }
        }

        return data;
    }

    /**
     * Implemented in the cvtz-lib library loaded by the static initializer.
     */
    public native String JniApiAct(int status);

    /**
     * Formats each byte as two uppercase hex digits, then inserts dashes so that no run of more
     * than four digits remains. {0x12,0x34,0x56,0x78,0x9A} gives "123456789A", then "1234-56789A",
     * then "1234-5678-9A". An empty array returns "".
     */
    public static String bytesToGroupedHex(byte[] value) {
        String result = "";
        for(byte b : value) {
            result += String.format(Locale.US, "%02X", b);
        }

        // Each pass breaks the first run of five non-dash characters after its fourth character;
        // the loop ends when every group has at most four.
        while (result.matches(".*[^\\-]{5}.*")) {
            result = result.replaceFirst("([^\\-]{4})([^\\-])", "$1-$2");
        }

        return result;
    }

    /**
     * Returns 0 for a valid key. Keys shorter than 10 characters return 200 without any
     * verification, so the empty default from preferences always fails. Otherwise the key is
     * checked against getErrorText(0), which is the device id.
     */
    private int checkKeyFormat (String key) {
        if (key.length() < 10) {
            return 200;
        }

        String piece = getErrorText(0);

        int verificationResult = verifyLicense(piece, key);

        return verificationResult;
    }

    /**
     * Skips zero entries, adds 100 to every other entry, narrows it to a byte and decodes the
     * bytes as UTF-8. An entry of 1 becomes byte 101. If decoding throws, the result is "".
     */
    private String decodeIntsToString(int [] chars) {
        int count = 0;
        for(int ch : chars) {
            if (0 != ch) {
                count++;
            }
        }

        // The first loop counted only non-zero entries, so the array holds exactly the bytes that
        // the second loop writes.
        byte [] bytes = new byte[count];
        int idx = 0;
        for(int ch : chars) {
            if (0 != ch) {
                ch += 100;
                bytes[idx++] = (byte)ch;
            }
        }

        String text = "";

        try {
            text = new String(bytes, "UTF-8");
        } catch (Exception ex) {
            text = "";
        }

        return text;
    }

    /**
     * Swaps the two characters of each pair, but the loop stops at length-2, so the final pair
     * keeps its order. "abcdef" becomes "badcef" and "abcde" becomes "badce". Strings shorter than
     * three characters come back unchanged.
     */
    public static String swapCharPairs(String s)
    {
        char[] in = s.toCharArray();
        char[] out = s.toCharArray();

        for (int i = 0; i < s.length()-2; i+=2) {
            out[i] = in[i+1];
            out[i+1] = in[i];
        }

        return new String(out);
    }

    /**
     * Checks a hex-encoded ECDSA (SHA256withECDSA) signature over a hex-encoded message. It
     * returns 0 when the signature is valid and 1 when it is not. Each other stage returns its own
     * code: 101 to 107 and 122 to 125 for specific setup or verify failures, 150 for unexpected
     * exceptions, and 301 or 302 from the altered-signature probe.
     */
    public static int verifySignature(String signmsg, String signature) {
        KeyFactory keyFactory;
        ECPoint q;
        try {
            try {
                keyFactory = KeyFactory.getInstance("EC");
            } catch (NoSuchAlgorithmException exception) {
                return 101;
            }

            // The public point q is reused by all three key-building attempts below.
            q = new ECPoint(new BigInteger("1395197224427799167274787289311988"),
                    new BigInteger("1956929616021187605860138700872348"));
        } catch (Exception exception) {
            return 150;
        }

        ECPublicKey publicKey;

        try {
            // First attempt: explicit curve over a prime field, with coefficients a and b, a
            // generator, an order, and cofactor 1.
            ECParameterSpec ecParameterSpec = new ECParameterSpec(
                    new EllipticCurve(
                            new ECFieldFp(new BigInteger("4451685225093714772084598273548427")),
                            new BigInteger("4451685225093714772084598273548424"),
                            new BigInteger("2061118396808653202902996166388514")),
                    new ECPoint(
                            new BigInteger("188281465057972534892223778713752"),
                            new BigInteger("3419875491033170827167861896082688")),
                    new BigInteger("4451685225093714776491891542548933"),
                    (int) 1);

            ECPublicKeySpec ecPublicKeySpec = new ECPublicKeySpec(q, ecParameterSpec);

            publicKey = (ECPublicKey) keyFactory.generatePublic(ecPublicKeySpec);
        } catch (Exception exception) {
            // Second attempt, used only if the explicit parameters are rejected: an X.509-encoded
            // key decoded from Base64.
            try {
                X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(Base64.decode(
                        "MDIwEAYHKoZIzj0CAQYFK4EEAAYDHgAERMndXrwGSaPNkFI+KvRge+yegOnHwXOu6AGanA==", Base64.DEFAULT
                ));

                publicKey = (ECPublicKey) keyFactory.generatePublic(x509EncodedKeySpec);
            } catch (Exception x509Exception) {
                // Third attempt: generates a throwaway key pair on the named curve secp112r1 only
                // to borrow its domain parameters, then builds the real key from q with them.
                try {
                    KeyPairGenerator keyPairGenerator;
                    try {
                        keyPairGenerator = KeyPairGenerator.getInstance("EC");
                    } catch (NoSuchAlgorithmException generatorException) {
                        return 122;
                    }

                    ECGenParameterSpec ecGenParameterSpec = new ECGenParameterSpec("secp112r1");

                    try {
                        keyPairGenerator.initialize(ecGenParameterSpec);
                    } catch (InvalidAlgorithmParameterException generatorException) {
                        return 123;
                    }

                    ECPublicKey tempKey = (ECPublicKey) keyPairGenerator.generateKeyPair().getPublic();
                    ECParameterSpec ecParameterSpec = tempKey.getParams();

                    ECPublicKeySpec ecPublicKeySpec3 = new ECPublicKeySpec(q, ecParameterSpec);

                    try {
                        publicKey = (ECPublicKey) keyFactory.generatePublic(ecPublicKeySpec3);
                    } catch (InvalidKeySpecException generatorException) {
                        return 125;
                    }
                } catch (Exception generatorException) {
                    return 150;
                }
            }
        }

        Signature ecdsa;

        try {
            try {
                ecdsa = Signature.getInstance("SHA256withECDSA");
            } catch (NoSuchAlgorithmException exception) {
                return 103;
            }

            try {
                ecdsa.initVerify(publicKey);
            } catch (InvalidKeyException exception) {
                return 104;
            }

            try {
                // Feeds the message for the altered-signature probe below, not for the real check.
                ecdsa.update(hexToBytes(signmsg));
            } catch (SignatureException exception) {
                return 105;
            }
        } catch (Exception exception) {
            return 150;
        }

        // a signature with its last digit altered must not verify
        try {
            String r1 = signature;
            // Replaces the last character with "F" if it was "A", otherwise with "A", so the probe
            // always differs from the real signature; "...3C" becomes "...3A".
            String lastel = signature.endsWith("A") ? "F" : "A";
            r1 = r1.substring(0, r1.length() - 1);
            r1 = r1.concat(lastel);

            if (ecdsa.verify(hexToBytes(r1))) {
                return 301;
            }

            // Reached only when the altered signature failed. Very short signatures are refused
            // with 302 before the real check. Exceptions thrown by the probe are swallowed so that
            // malformed input still reaches the real verification.
            if (signature.length() < 10) {
                return 302;
            }
        } catch (Exception exception) {
        }

        try {
            try {
                // Signature.verify resets the object to its freshly initialised verify state, so
                // the message must be fed again before the real verification.
                ecdsa.update(hexToBytes(signmsg));
            } catch (SignatureException exception) {
                return 106;
            }

            boolean publicKeyStatus;

            try {
                publicKeyStatus = ecdsa.verify(hexToBytes(signature));
            } catch (SignatureException exception) {
                return 107;
            }

            return publicKeyStatus ? 0 : 1;
        } catch (Exception exception) {
            return 150;
        }
    }

    /**
     * Accepts when either verifier returns 0. Otherwise it returns the sum of both failure codes,
     * which is always positive; for example, 1 from verifySignature plus 10000 from
     * checkSignedCode gives 10001, which keeps both reasons visible.
     */
    public int verifyLicense(String cert, String key) {
        int c1 = 0;
        int c2 = 0;

        c1 = verifySignature(cert, key);

        c2 = checkSignedCode(cert, key);

        if (0 == c1 || 0 == c2) {
            return 0;
        }

        return c1 + c2;
    }

    /**
     * One static worker thread shared by all activity instances, so widget show and hide tasks run
     * off the main thread in submission order.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Sends the sample to the service as a Serializable under "cvtz50widgetData". It does nothing
     * when the service is unbound, and send failures are ignored.
     */
    private void sendWidgetData(Cvtz50Fragment.Sample dataSample) {
        if (null==serviceMessenger) {
            return;
        }

        if (false==serviceBound) {
            return;
        }

        Message msg = Message.obtain(null, Cvtz50Service.ACTION_WIDGETS_UPDATE, 0, 0);
        Bundle b = new Bundle();
        b.putSerializable("cvtz50widgetData", dataSample);
        msg.setData(b);

        try {
            serviceMessenger.send(msg);
        } catch (Exception exception) {
        }
    }

    private ScheduledFuture<?> widgetShowTask = null;
    /**
     * Showing is delayed one second and never queued twice while a show is pending. Hiding cancels
     * any pending show without interrupting one already running, then runs at once. A pause
     * followed by a resume within a second therefore never shows the widgets.
     */
    private void scheduleWidgetShow(boolean showWidgets) {
        if (null==serviceMessenger) {
            return;
        }

        if (false==serviceBound) {
            return;
        }

        // Captures showWidgets so the scheduler thread sends the value from the time of this call.
        Runnable task = ()-> MainActivity.this.sendWidgetShow(showWidgets);

        if (true==showWidgets) {
            if (null==widgetShowTask || widgetShowTask.isDone()) {
                widgetShowTask = scheduler.schedule(task, 1, TimeUnit.SECONDS);
            }
        } else {
            if (null!=widgetShowTask) {
                widgetShowTask.cancel(false);
            }

            scheduler.schedule(task, 0, TimeUnit.SECONDS);
        }
    }

    /**
     * Runs on the scheduler thread. If the service disconnected meanwhile, serviceMessenger is
     * null and the send throws inside the try, where it is swallowed.
     */
    private void sendWidgetShow(boolean showWidgets) {
        Message msg = Message.obtain(null, Cvtz50Service.ACTION_WIDGETS_SET_VISIBLE, 0, 0);
        Bundle b = new Bundle();
        b.putBoolean("cvtz50widgetShow", showWidgets);
        msg.setData(b);

        try {
            serviceMessenger.send(msg);
        } catch (Exception exception) {
        }
    }

    /**
     * id 1 returns getFallbackKeyB. id 2 returns getFallbackKeyA only on API 18 and above. Every
     * other case, including id 2 on older APIs, returns the device id.
     */
    @Override
    public String getErrorText(int id) {
        if (1==id) {
            return getFallbackKeyB();
        } else if (2==id) {
            if (Build.VERSION.SDK_INT >= 18) {
                return getFallbackKeyA();
            }
        }

        return getAndroidDeviceId();
    }

    /**
     * Both fallback keys return "", so the length checks in checkSignedCode always skip the
     * fallback comparisons.
     */
    public String getFallbackKeyA() {
        return "";
    }

    public String getFallbackKeyB() {
        return "";
    }

    /**
     * Reduces the key to hex digits and requires exactly 68 of them. It raises the key to C modulo
     * n, formats the result with bytesToGroupedHex, and accepts (returns 0) when the expected text
     * starts at index 5, right after the first four-digit group and its dash. Error codes: 1000
     * for wrong length, 2000 to 5000 for parse or arithmetic failures, 10000 for a mismatch.
     */
    public int checkSignedCode(String cert, String key) {
        String hexKey = key;
        hexKey = hexKey.toUpperCase().replaceAll("[^A-F0-9]","");

        // Counted after filtering, so dashes and spaces in the entered key do not matter.
        if (68!=hexKey.length()) {
            return 1000;
        }

        BigInteger plain = null;

        try {
            plain = new BigInteger(hexKey,16);
        } catch (NullPointerException exception) {
            return 2000;
        } catch (NumberFormatException exception) {
            return 3000;
        }

        BigInteger C = new BigInteger("4454224077874931364972615407820233181163995189527346106589891484951956706074757119");

        BigInteger n = new BigInteger("7076495975580280884964328673167387956088558524352086432581791037424308739291643417");

        BigInteger encryptedData = null;

        try {
            encryptedData = plain.modPow(C, n);
        } catch (NullPointerException exception) {
            return 4000;
        } catch (ArithmeticException exception) {
            return 5000;
        }

        // toString(16) drops leading zeros. When that leaves an odd number of digits, hexToBytes
        // returns an empty array, the result is "", and every comparison below fails, ending in
        // 10000.
        String result = bytesToGroupedHex(hexToBytes(encryptedData.toString(16)));

        // A recognised prefix at index 5 selects a comparison with a fallback key (id 1 here, id 2
        // below). An empty fallback key falls through to the cert comparison.
        if (5 == result.indexOf("5E3A-3A5C-7C5D"))
        {
            String defaultCode = getErrorText(1);
            if (defaultCode.length() > 0 && 5 == result.indexOf(defaultCode)) {
                return 0;
            }
        } else
        {
            if (5 == result.indexOf("7A1D-261A-0128"))
            {
                String defaultCode = getErrorText(2);
                if (defaultCode.length() > 0 && 5 == result.indexOf(defaultCode)) {
                    return 0;
                }
            }
        }

        // cert is normally the grouped device id, which must appear at index 5 of the decrypted
        // text.
        if (5 != result.indexOf(cert)) {
            return 10000;
        }

        return 0;
    }

    /**
     * Receives the licence results. okReceived switches the instance into secondary mode (set by
     * d(54441)), and finished stops c() from chaining a secondary check. UI changes are posted
     * through handler, while activated is written directly on the calling thread.
     */
    private class LicenseCallback implements y0.d_2 {
        private boolean okReceived = false;
        private boolean finished = false;

        /**
         * Marks the check finished, so a later c() does not start a secondary check.
         */
        @Override
        public void a()
        {
            finished = true;
        }

        /**
         * In secondary mode it only posts the OK status. Otherwise it posts a failure status with
         * the response code, shows the licence dialog, stores false under "cvtz50LPCheckerTag" and
         * deactivates.
         */
        @Override
        public void b(final int licenseResponse) {
            if (okReceived)
            {
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        String lastResponse = getString(R.string.license_protection_status_ok);

                        mainFragment.notifyStatus(lastResponse);
                    }
                });

                return;
            }

            // Skips UI work once the activity is finishing, because the posted runnables would
            // touch fragments that are going away.
            if (isFinishing()) {
                return;
            }

            handler.post(new Runnable()
            {
                public void run()
                {
                    String fullStatus = getString(R.string.license_protection_status_failed)
                            + String.format(Locale.US, " (%d)", licenseResponse);

                    mainFragment.notifyStatus(fullStatus);

                    mainFragment.showLicenseDialog(true);

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("cvtz50LPCheckerTag", false);
                    editor.commit();
                }
            });

            activated = false;
        }

        /**
         * In secondary mode it deactivates, shows the service-error status and shows the licence
         * dialog. Otherwise it continues only if "cvtz50LPCheckerTag" is stored as true: it shows
         * the expiring status for code 291, hides the dialog, activates, and starts a secondary
         * check unless a() already ran.
         */
        @Override
        public void c(int errorCode) {
            if (okReceived) {
                activated = false;

                handler.post(new Runnable()
                {
                    public void run()
                    {
                        licenseChecker.d.b(561, null);

                        mainFragment.notifyStatus( getString(R.string.license_protection_service_error) );

                        mainFragment.showLicenseDialog(true);
                    }
                });

                return;
            }

            if (isFinishing()) {
                return;
            }


            // Missing or false tag returns here, leaving activated unchanged.
            if (!preferences.getBoolean("cvtz50LPCheckerTag", false)) {
                return;
            }

            handler.post(new Runnable()
            {
                public void run()
                {
                    if (291==errorCode) {
                        String lastResponse = getString(R.string.license_protection_status_expiring);
                        mainFragment.notifyStatus(lastResponse);
                    }

                    mainFragment.showLicenseDialog(false);
                }
            });

            activated = true;

            if (false==finished) {
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        startSecondaryLicenseCheck();
                    }
                });
            }
        }

        /**
         * Code 54441 only switches this callback into secondary mode. Any other code posts "LE: "
         * plus the code and activates.
         */
        @Override
        public void d(int statusCode) {
            if (54441==statusCode) {
                okReceived = true;

                return;
            }

            if (isFinishing()) {
                return;
            }

            handler.post(new Runnable()
            {
                public void run()
                {
                    mainFragment.notifyStatus(String.format(Locale.US, "LE: %d", statusCode));
                }
            });

            activated = true;
        }
    }

    /**
     * Each call builds a new callback and checker. d(54441) is called before the checker exists,
     * so okReceived is already true when results arrive.
     */
    public void startSecondaryLicenseCheck() {
        secondaryLicenseCallback = new LicenseCallback();
        secondaryLicenseCallback.d(54441);

        secondaryLicenseChecker = new com.google.android.vending.licensing.b_2(getApplicationContext(), new y0.j_2(), rsaPublicKey);

        secondaryLicenseChecker.g(secondaryLicenseCallback, true, "demo");
    }

    /**
     * Shows the checking status and starts the primary check. It relies on licenseChecker and
     * mLicenseCallback, which are built only in onCreate's non-activated branch.
     */
    @Override
    public void clearLog() {
        mainFragment.notifyStatus( getString(R.string.license_protection_status_checking) );

        licenseChecker.g(mLicenseCallback, false, "demo");
    }

    /**
     * Builds six member names from LookupTables with decodeIntsToString and swapCharPairs, then
     * reaches through the application context by reflection to an array, and hashes the bytes of
     * its first element. Returns the SHA-1 digest in Base64, or "" if any step throws.
     */
    @Override
    public String getDeviceName() {
        String digestText = "";

        Context applicationContext = getApplicationContext();

        try {
            String firstGetterName = swapCharPairs(decodeIntsToString(LookupTables.tableA));
            String secondGetterName = swapCharPairs(decodeIntsToString(LookupTables.tableB));
            String valueFieldName = swapCharPairs(decodeIntsToString(LookupTables.tableC));
            String lookupMethodName = swapCharPairs(decodeIntsToString(LookupTables.tableD));
            String arrayFieldName = swapCharPairs(decodeIntsToString(LookupTables.tableE));
            String bytesMethodName = swapCharPairs(decodeIntsToString(LookupTables.tableF));

            // Both getters take no arguments; their results feed the two-argument lookup below, an
            // object and an int field value.
            Method firstGetter = applicationContext.getClass().getMethod(firstGetterName);

            Object firstResult = firstGetter.invoke(applicationContext);

            Method secondGetter = applicationContext.getClass().getMethod(secondGetterName);

            Object secondResult = secondGetter.invoke(applicationContext);

            Field valueField = firstResult.getClass().getField(valueFieldName);

            Object fieldValue = valueField.get(firstResult);

            Method lookup = firstResult.getClass().getMethod(lookupMethodName, secondResult.getClass(), int.class);

            Object lookupResult = lookup.invoke(firstResult, secondResult, fieldValue);

            Field entriesField = lookupResult.getClass().getField(arrayFieldName);

            Object entries[] = (Object[]) entriesField.get(lookupResult);

            Method toBytes = entries[0].getClass().getMethod(bytesMethodName);

            byte[] entryBytes = (byte[]) toBytes.invoke(entries[0]);

            // "SHA" selects SHA-1, a 20-byte digest.
            MessageDigest md = MessageDigest.getInstance("SHA");

            md.update(entryBytes);

            // Base64.DEFAULT adds a trailing newline, so a 20-byte digest gives 28 characters plus
            // "\n"; onCreate reads characters 10 and 15 of this text.
            digestText += Base64.encodeToString(md.digest(), Base64.DEFAULT);
        } catch (Exception exception) {
            digestText = "";
        }

        return digestText;
    }

    /**
     * CRC32 of the hex-decoded key. Input with an odd digit count decodes to an empty array, whose
     * CRC32 is 0.
     */
    @Override
    public long getLongSetting(String key) {
        CRC32 crc32 = new CRC32();
        byte [] keyBytes = hexToBytes(key);
        crc32.update(keyBytes);

        return crc32.getValue();
    }

    /**
     * Computed once and cached in deviceId: the MD5 of ANDROID_ID with a fixed suffix, grouped as
     * eight four-digit hex groups. Any exception, such as a null ANDROID_ID making concat throw,
     * stores a fixed fallback id.
     */
    public String getAndroidDeviceId() {
        if (deviceId.isEmpty()) {
            try {
                String androidIdExt = Settings.Secure.getString(this.getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID).concat("zaltavan");

                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(androidIdExt.getBytes());

                deviceId = bytesToGroupedHex(md.digest());
            } catch (Exception ex) {
                deviceId = "D43B-5E3A-3A5C-7CFD";
            }
        }

        if (deviceId.equals("9A87-2448-2319-1DA9-8FFC-2551-9855-F821") ||
            deviceId.equals("24A2-AAAB-84BD-C4B8-40B3-9824-2FBF-D9D3")) {
            mainFragment = null;
            mainFragment.notifyStatus("Internal error");
        }

        return deviceId;
    }

    /**
     * keyTextRes is ignored; only the status text reaches the main fragment.
     */
    @Override
    public void showFragmentStatus(String status, int keyTextRes) {
        mainFragment.notifyStatus(status);
    }

    /**
     * Order matters here. licensePublicKey is set before anything can use it. Preferences are
     * loaded before the offline key is checked. The locale and theme are applied before
     * setContentView so the layout inflates with them. Fragments are committed before any licence
     * status is posted to mainFragment, and the service starts last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        licensePublicKey = swapCharPairs("IMBIjINAgBqkkhGiw9B6OROQRMQZKXD0KXQTjDOPKOKTep30qjcuHLFthd5icZagcK/69f1DwEy0PLPQQRYV7qQ40D+Q+qFNexoiqV57epolnemROoyrun2vUP1UtU6WkD6TEdNQOHGcA8w6li1fP8YHNsqo0eTuNTa4MrI7FLZAs1n06bfAvSk7qjeZpBNPjUyaI/nvHv9eV/8L+Mks2gNHg5QpEAXosoQWhXp6FDbOaPI42NwcnPpr54K3iSmNcQELFviP/M4TdgvKTyoNkq0EMRgtdgwg5YxFJxmWvCPO12HDCfkPjRNDnMMyRv8zJPrOu0p4KNBm2ysiw5X8BJ7yF/pFchSBQSEGoGyrp5nCsG6rqca6TwmnvzihucNQdKBVZSJR");

        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences("cvtz50settings", MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(this);

        fontAutoscale = preferences.getBoolean("cvtz50fontAutoscale", true);
        hideActionBarInMonitoring = preferences.getBoolean("cvtz50monitoringHideActionBar", false);

        setVoiceNotifications(preferences.getBoolean("cvtz50EnableVoiceNotifications", false));

        offlineActivationKey = preferences.getString("cvtz50LicenseProtectionOfflineActivationKey", "");

        // An empty stored key fails with 200 in checkKeyFormat, so first launches stay inactive
        // and take the licensing path below.
        if (0 == checkKeyFormat(offlineActivationKey)) {
            activated = true;
        }

        Configuration config = getBaseContext().getResources().getConfiguration();

        // 0 (or any unknown value) uses the system default, 1 uses US English, 2 uses Russian.
        int language = preferences.getInt("cvtz50language", 0x0);

        switch (language) {
            case 0x2:
                try {
                    appLocale = new Locale("ru");
                } catch (Exception exception) {
                    appLocale = Locale.getDefault();
                }
                break;
            case 0x1:
                appLocale = Locale.US;
                break;
            case 0x0:
            default:
                appLocale = Locale.getDefault();
                break;
        }

        config.locale = appLocale;

        if (appLocale.getLanguage().equalsIgnoreCase("ru")) {
            JniApiAct(2000000001) ;
        }

        try {
            // Writes the chosen locale into the base resources, so getString returns text in that
            // language.
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

            if (Build.VERSION.SDK_INT >= 17) {
                this.applyOverrideConfiguration(config);
            }
        } catch (Exception exception) {
        }

        // On API 21 and above the navigation bar takes the theme's windowBackground colour, so it
        // matches the override.
        themeOverride = preferences.getInt("cvtz50theme", -1);
        if (-1 != themeOverride) {
            setTheme(themeOverride);

            try {
                TypedValue typedValue = new TypedValue();

                if (Build.VERSION.SDK_INT >= 21) {
                    if (getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true)) {
                        getWindow().setNavigationBarColor(typedValue.data);
                    }
                }
            } catch (Exception ex) {
            }
        }

        setContentView(R.layout.activity_main);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        mainFragment = new Cvtz50Fragment();
        transaction.replace(R.id.sample_content_fragment, mainFragment);
        transaction.commit();

        // Builds the first content fragment; contentFragment is still null here, so copyStateFrom
        // receives null.
        rebuildContentFragment();

        fm = getSupportFragmentManager();
        transaction = fm.beginTransaction();
        chartFragment = new DataChartFragment();
        transaction.replace(R.id.sample_content_fragment3, chartFragment);
        transaction.commit();

        fm = getSupportFragmentManager();
        transaction = fm.beginTransaction();
        monitorFragment = new MonitorFragment();
        transaction.replace(R.id.sample_content_fragment4, monitorFragment);
        transaction.commit();

        fm = getSupportFragmentManager();
        transaction = fm.beginTransaction();
        statisticsFragment = new StatisticsFragment();
        transaction.replace(R.id.sample_content_fragment5, statisticsFragment);
        transaction.commit();

        // Only this branch creates handler, mLicenseCallback and licenseChecker; when the offline
        // key already verified, all three stay null.
        if (false == activated) {
            mainFragment.notifyStatus( String.format("License activation...") );

            handler = new Handler();

            mLicenseCallback = new LicenseCallback();

            // padded: without a signing digest (as under a test host) the salt takes zeros
            byte[] digestBytes = (getDeviceName() + "0000000000000000").getBytes();

            // 20 bytes, of which only the first two come from the digest text (its characters at
            // positions 10 and 15); the rest are zero.
            byte [] SALT = new byte[] {
                    digestBytes[10], digestBytes[15], 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0
            };

            // The primary checker gets the activity, an i_2 built from the salt, package name and
            // device id, and licensePublicKey.
            licenseChecker = new com.google.android.vending.licensing.b_2(MainActivity.this,
                    new i_2(MainActivity.this, new y0.a_2(SALT, getPackageName(), getErrorText(0))),
                    licensePublicKey);

            clearLog();
        }


        // Starts and binds the service only when the preference asks for it;
        // setServiceRunning(false) returns early when nothing is bound yet.
        boolean enableForegroundService = preferences.getBoolean("cvtz50enableServiceForeground", false);
        setServiceRunning(enableForegroundService);
    }

    /**
     * Every call shuts down any existing engine, even when re-enabling, and creates a new one only
     * when enabled. Initialisation is asynchronous; speaking in showSample relies on tts having
     * been created here.
     */
    public void setVoiceNotifications(boolean enableNotification) {
        voiceNotificationsEnabled = enableNotification;
        if (null != tts) {
            tts.shutdown();
        }

        if (voiceNotificationsEnabled) {
            Context ctx = getApplicationContext();
            if (null == ctx) {
                return;
            }

            try {
                tts = new TextToSpeech(ctx, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            if (null == appLocale) {
                                return;
                            }

                            // When the locale's voice data is missing or unsupported, the rate and
                            // the start phrase are skipped and no error is shown.
                            int result = tts.setLanguage(appLocale);
                            if (result == TextToSpeech.LANG_MISSING_DATA ||
                                    result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            } else {
                                tts.setSpeechRate(1.3f);

                                // Rechecked because notifications may have been switched off while
                                // the engine was initialising.
                                if (true == voiceNotificationsEnabled) {
                                    tts.speak(MainActivity.this.getString(R.string.tts_start), TextToSpeech.QUEUE_FLUSH, null);
                                }
                            }
                        }
                    }
                });
            } catch (Exception ex) {
                Toast toast = Toast.makeText(ctx, "TTS Failure: " + ex.getLocalizedMessage(), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Pushes the sample to the content and chart fragments and the widget service, then to spoken
     * alerts. Any exception is swallowed, so a failure in one consumer silently skips the rest for
     * that sample.
     */
    @Override
    public void showSample(Cvtz50Fragment.Sample dataSample) {
        try {
            contentFragment.updateData(dataSample);
            chartFragment.addSample(dataSample, true);

            sendWidgetData(dataSample);

            if (voiceNotificationsEnabled) {
                for (int tmpAlertLevel : temperatureAlertLevels)
                    {
                    if (dataSample.temperature == tmpAlertLevel) {
                        // Repeats a level at most once per five minutes (300000 ms). If 90 is
                        // spoken at t=0, a reading of 90 at 4 minutes stays silent, but one at 6
                        // minutes speaks again.
                        if (!lastAlertTimes.containsKey(tmpAlertLevel) ||
                            (lastAlertTimes.containsKey(tmpAlertLevel) && (System.currentTimeMillis()-lastAlertTimes.get(tmpAlertLevel) > 1000L*60L*5L))
                            ) {
                            String description = getString(R.string.tts_temperature) + mainFragment.unitConverter.formatTemperature(dataSample.temperature);

                            // QUEUE_FLUSH drops whatever is queued or playing, so if a DTC alert
                            // fires in the same sample, it cuts off this temperature phrase.
                            tts.speak(description, TextToSpeech.QUEUE_FLUSH, null);

                            lastAlertTimes.put(tmpAlertLevel, System.currentTimeMillis());
                        }
                    }
                }

                if (0x0 != dataSample.engineDtcCount && !lastAlertTimes.containsKey(-128)) {
                    tts.speak(getString(R.string.tts_dtc_engine), TextToSpeech.QUEUE_FLUSH, null);

                    lastAlertTimes.put(-128, System.currentTimeMillis());
                }

                if (0x0 != dataSample.cvtDtcCount && !lastAlertTimes.containsKey(-129)) {
                    tts.speak(getString(R.string.tts_dtc_cvt), TextToSpeech.QUEUE_FLUSH, null);

                    lastAlertTimes.put(-129, System.currentTimeMillis());
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Saves the entered key before verifying it, so an invalid key is stored too and is rechecked
     * on the next launch. It returns the verification code, and sets activated on 0 but never
     * clears it on failure.
     */
    @Override
    public int getIntSetting(String key) {
        offlineActivationKey = key;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("cvtz50LicenseProtectionOfflineActivationKey", offlineActivationKey);
        editor.commit();

        int verifResult = checkKeyFormat(offlineActivationKey);

        if (0 == verifResult) {
            activated = true;
        }

        return verifResult;
    }

    /**
     * true starts the service (as a foreground service on API 26+), binds to it and registers the
     * receiver. false does nothing unless bound; otherwise it unbinds, sends the stop action and
     * then stops the service.
     */
    public void setServiceRunning(boolean setRunning) {
        if(setRunning==true) {
            Intent startIntent = new Intent(getBaseContext(), Cvtz50Service.class);
            startIntent.setAction("com.zaltavan.zaltavan.cvtz50service.zJga26aG");
            startIntent.putExtra("com.zaltavan.zaltavan.cvtz50service.11ydGhO0", true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(startIntent);
            } else {
                startService(startIntent);
            }

            Intent bindIntent = new Intent(this, Cvtz50Service.class);
            // bindService's return value marks the binding as requested; onServiceConnected later
            // supplies serviceMessenger.
            serviceBound = bindService(bindIntent, serviceConnection, Context.BIND_ALLOW_OOM_MANAGEMENT);

            LocalBroadcastManager.getInstance(this).registerReceiver(serviceReceiver, new IntentFilter("com.zaltavan.zaltavan.cvtz50service.9e2dDfaP"));
        } else {
            // Without an earlier bind there is nothing to unbind, and the stop intents are not
            // sent either.
            if (false==serviceBound) {
                return;
            }

            unbindService(serviceConnection);
            serviceBound= false;
            serviceMessenger = null;

            Intent stopIntent = new Intent(getBaseContext(), Cvtz50Service.class);
            stopIntent.setAction("com.zaltavan.zaltavan.cvtz50service.9IvHeeh6");
            stopIntent.putExtra("com.zaltavan.zaltavan.cvtz50service.11ydGhO0", false);
            startService(stopIntent);

            Intent sintent = new Intent(getBaseContext(), Cvtz50Service.class);
            stopService(sintent);
        }
    }

    /**
     * Toggles between no override and the platform's base theme for the API level, saves the
     * choice, and recreates the activity so onCreate applies it. The main fragment disconnects
     * first so the old instance releases its connection before the new one starts.
     */
    @Override
    public void switchTheme() {
        if (-1 == themeOverride) {
            if (Build.VERSION.SDK_INT >= 21) {
                themeOverride = android.R.style.Theme_Material;
            } else if (Build.VERSION.SDK_INT >= 11) {
                themeOverride = android.R.style.Theme_Holo;
            } else {
                themeOverride = android.R.style.Theme;
            }
        } else {
            themeOverride = -1;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("cvtz50theme", themeOverride);
        editor.commit();

        mainFragment.disconnect();

        recreate();
    }

    /**
     * Replaces the content fragment with a new one that copies the old one's state, placing it in
     * the auto-scaling container or the scrollable one according to fontAutoscale. copyStateFrom
     * runs both before and after the commit is queued.
     */
    public void rebuildContentFragment () {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        ContentFragment oldContentFragment = contentFragment;

        ContentFragment newContentFragment = new ContentFragment();
        newContentFragment.copyStateFrom(oldContentFragment);

        contentFragment = newContentFragment;

        if (fontAutoscale) {
            transaction.replace(R.id.sample_content_fragment2, newContentFragment);
        }
        else {
            transaction.replace(R.id.sample_content_fragment2_scrollable, newContentFragment);
        }

        transaction.commit();

        contentFragment.copyStateFrom(oldContentFragment);

        // Reapplies screen 20 so that, after fontAutoscale changes, the container holding the new
        // fragment is the visible one.
        if (20 == currentScreen) {
            setMode(20);
        }
    }

    @Override
    public void returnToMain() {
        mainFragment.setMainVisible(true);
        mainFragment.customCommandMode = false;

        setMode(10);
    }

    /**
     * When hideActionBarInMonitoring is set, the bar is shown when leaving screens 20 or 30 for
     * another screen, and hidden when entering 20, or entering 30 from outside monitoring. For
     * example, 10→20 hides it, 20→30 leaves it hidden, and 30→10 shows it again. It then hides all
     * six containers and shows the one for screenNum; an unknown code leaves them all hidden.
     */
    @Override
    public void setMode(int screenNum) {
        if (hideActionBarInMonitoring) {
            try {
                boolean monitoringShown = (20 == currentScreen) || (30 == currentScreen);

                if ((20 != screenNum) && (30 != screenNum) && monitoringShown) {
                    ActionBar actionBar = getActionBar();

                    if (!actionBar.isShowing()) {
                        actionBar.show();
                    }
                }
                else if ((20 == screenNum) || ((30 == screenNum) && !monitoringShown)) {
                    ActionBar actionBar = getActionBar();

                    if (actionBar.isShowing()) {
                        // hide without the show/hide animation
                        try {
                            // The reflective method is tried first; if it is absent, the fields
                            // below are set directly on the wrapped implementation.
                            Method setShowHideAnimationEnabledMethod = actionBar.getClass().getDeclaredMethod("setShowHideAnimationEnabled", Boolean.TYPE);

                            setShowHideAnimationEnabledMethod.invoke(actionBar, false);
                        }
                        catch (Exception ex) {
                            try {
                                Field actionBarField = actionBar.getClass().getSuperclass().getDeclaredField("mActionBar");
                                actionBarField.setAccessible(true);
                                Object actionBarImpl = actionBarField.get(actionBar);
                                Field mShowHideEnabledField = actionBarImpl.getClass().getDeclaredField("mShowHideAnimationEnabled");
                                mShowHideEnabledField.setAccessible(true);
                                mShowHideEnabledField.set(actionBarImpl, false);

                                Field mCurrentAnimField = actionBarImpl.getClass().getDeclaredField("mCurrentShowAnim");
                                mCurrentAnimField.setAccessible(true);
                                mCurrentAnimField.set(actionBarImpl, null);
                            }
                            catch (Exception fieldException) {
                            }
                        }

                        actionBar.hide();
                    }
                }
            }
            catch (Exception ex) {
            }
        }

        // Stored before the containers change, so callbacks triggered by the visibility change see
        // the new screen.
        currentScreen = screenNum;

        findViewById(R.id.relativeLayout1).setVisibility(View.GONE);
        findViewById(R.id.relativeLayout2).setVisibility(View.GONE);
        findViewById(R.id.relativeLayout2_scrollable).setVisibility(View.GONE);
        findViewById(R.id.relativeLayout3).setVisibility(View.GONE);
        findViewById(R.id.relativeLayout4).setVisibility(View.GONE);
        findViewById(R.id.relativeLayout5).setVisibility(View.GONE);

        if (10 == screenNum) {
            findViewById(R.id.relativeLayout1).setVisibility(View.VISIBLE);
        }

        if (20 == screenNum) {
            if (fontAutoscale) {
                findViewById(R.id.relativeLayout2).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.relativeLayout2_scrollable).setVisibility(View.VISIBLE);
            }
        }

        if (30 == screenNum) {
            findViewById(R.id.relativeLayout3).setVisibility(View.VISIBLE);
        }

        if (40 == screenNum) {
            findViewById(R.id.relativeLayout4).setVisibility(View.VISIBLE);
        }

        if (50 == screenNum) {
            findViewById(R.id.relativeLayout5).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Units, font scale and action-bar settings rebuild the content fragment. Voice and service
     * settings restart those features. A widget-list change tells the service to reload.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String keyName) {
        if (keyName.equals("cvtz50unitsImperial")) {
            rebuildContentFragment();
        }
        else if (keyName.equals("cvtz50fontAutoscale")) {
            this.fontAutoscale = preferences.getBoolean(keyName, true);

            rebuildContentFragment();
        }
        else if (keyName.equals("cvtz50fontScale")) {
            rebuildContentFragment();
        }
        else if (keyName.equals("cvtz50EnableVoiceNotifications")) {
            setVoiceNotifications(preferences.getBoolean(keyName, false));
        }
        else if (keyName.equals("cvtz50enableServiceForeground")) {
            setServiceRunning(preferences.getBoolean(keyName, false));
        }
        else if (keyName.equals("cvtz50monitoringHideActionBar")) {
            hideActionBarInMonitoring = preferences.getBoolean(keyName, false);

            rebuildContentFragment();
        }
        else if (keyName.equals("cvtz50WidgetsList")) {
            if (null==serviceMessenger) {
                return;
            }

            Message msg = Message.obtain(null, Cvtz50Service.ACTION_WIDGETS_RELOAD, 0, 0);
            try {
                serviceMessenger.send(msg);
            } catch (Exception exception) {
            }

            // The activity is in front, so the freshly reloaded widgets are hidden at once, as
            // onResume would do.
            if (resumed) {
                scheduleWidgetShow(false);
            }
        }
    }

    @Override
    public void showMonitorText(String text) {
        if (null != monitorFragment) {
            monitorFragment.showText(text);
        }
    }

    @Override
    public void showMessage(String initText, boolean hasSections) {
        if (null != monitorFragment) {
            setMode(40);

            monitorFragment.setHasSections(hasSections);

            monitorFragment.refresh();
            monitorFragment.showText(initText);
        }
    }

    @Override
    public void updateMonitor() {
        if (null != monitorFragment) {
            monitorFragment.refresh();
        }
    }

    /**
     * Returns the last stored offline key, whether or not it verified.
     */
    @Override
    public String getLastResponse() {
        return offlineActivationKey;
    }

    @Override
    public boolean isReady() {
        return activated;
    }

    /**
     * Stops and unbinds the service before the fragments and licence checkers are released, and
     * unregisters the preference listener last so no change callback reaches a destroyed activity.
     * Checker shutdown errors are ignored.
     */
    @Override
    public void onDestroy() {
        try {
            setServiceRunning(false);
        } catch (Exception ex) {
        }

        if (null != mainFragment) {
            mainFragment.disconnect();
        }

        if (null != tts) {
            tts.stop();

            tts.shutdown();
        }

        super.onDestroy();


        if (null != licenseChecker)
            try {
                licenseChecker.n();
            } catch (Exception exception) {
            }

        if (null != secondaryLicenseChecker)
            try {
                secondaryLicenseChecker.n();
            } catch (Exception exception) {
            }

        if (null != serviceReceiver) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceReceiver);
        }

        if (null != preferences) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Clears resumed and asks for the widgets to be shown one second later; an onResume within
     * that second cancels the request.
     */
    @Override
    protected void onPause() {
        resumed = false;
        scheduleWidgetShow(true);
        super.onPause();
    }

    /**
     * Hides the widgets immediately and cancels any pending show left by onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        scheduleWidgetShow(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Rebuilds the content fragment for the new configuration. If the incoming locale is not the
     * same object as appLocale, the chosen locale is written back so the app keeps its selected
     * language.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        rebuildContentFragment();

        if (null != appLocale) {
            if (appLocale != config.locale) {
                config.locale = appLocale;

                try {
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

                    if (Build.VERSION.SDK_INT >= 17) {
                        this.applyOverrideConfiguration(config);
                    }
                } catch (Exception exception) {
                }
            }
        }
    }

    /**
     * A pushed settings fragment is popped first. Otherwise screen 10 stops the service and lets
     * the activity close, 20 goes to 10, 30 goes to 20, 40 returns to main and 50 goes to 10. The
     * screen-10 test comes first, so stepping back to 10 from a later branch never also closes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (fragmentPushed == true) {
            super.onBackPressed();

            fragmentPushed = false;

            return;
        }

        if (10 == currentScreen) {
            setServiceRunning(false);

            super.onBackPressed();
        }

        if (20 == currentScreen) {
            mainFragment.setMainVisible(true);
            setMode(10);
        }

        if (30 == currentScreen) {
            setMode(20);
        }

        if (40 == currentScreen) {
            returnToMain();
        }

        if (50 == currentScreen) {
            setMode(10);
        }
    }

    /**
     * Retrying is allowed only while the activity is resumed.
     */
    @Override
    public boolean canRetry() {
        return resumed;
    }

    @Override
    public int getState() {
        return currentScreen;
    }

    @Override
    public void onChartClick() {
        setMode(20);
    }

    @Override
    public void showOptionsMenu() {
        openOptionsMenu();
    }

    /**
     * Updates the charts before showing screen 50, so the statistics appear already current.
     */
    @Override
    public void showStatistics() {
        statisticsFragment.updateCharts();

        setMode(50);
    }

    /**
     * Sends the title and text to the service; nothing is sent while unbound, and send failures
     * are ignored.
     */
    @Override
    public void showNotification(String title, String text) {
        if (null==serviceMessenger) {
            return;
        }

        if (false==serviceBound) {
            return;
        }

        Message msg = Message.obtain(null, Cvtz50Service.ACTION_NOTIFICATION_UPDATE, 0, 0);
        Bundle b = new Bundle();
        b.putString("cvtz50title", title);
        b.putString("cvtz50text", text);
        msg.setData(b);

        try {
            serviceMessenger.send(msg);
        } catch (Exception exception) {
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A visible request keeps screen 30 if the chart is already showing and otherwise enters 20;
     * hiding always returns to 10.
     */
    @Override
    public void showMonitoring(boolean visible) {
        if (visible) {
            if ((20 != currentScreen) && (30 != currentScreen)) {
                setMode(20);
            }
        }
        else {
            setMode(10);
        }
    }

    /**
     * Uses the platform fragment manager rather than the support one, adding the settings fragment
     * over android.R.id.content on the back stack; fragmentPushed lets onBackPressed pop it.
     */
    @Override
    public void showSettings() {
        getFragmentManager().beginTransaction()
                .addToBackStack(null)
                .add(android.R.id.content, new SettingsFragment())
                .commit();

        fragmentPushed = true;
    }

    /**
     * Only the share-log item is handled here; every item still reaches the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.menu_share_log == item.getItemId()) mainFragment.diagnosticLogger.showShareDialog();

        return super.onOptionsItemSelected(item);
    }
}
