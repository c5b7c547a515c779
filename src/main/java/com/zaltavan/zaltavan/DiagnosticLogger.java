/*
 * Collects timestamped log lines in memory, appends them to text files on external or app storage,
 * and lets the user email a scrambled copy of the log and settings. Lines enter through log or
 * writeLog. Type 1 and 11 records and log lines go to the in-memory list. Binary type 11 records
 * are also packed into a byte buffer that is written to file in 31-byte blocks, and flushPending
 * writes any partial tail. encodeBytes turns bytes into '|'-prefixed Base64 segments through
 * toBigIntegerBlocks, scramble and rightAlign. showShareDialog starts the send path: onSendClicked
 * builds the diagnostics, then tries sendEmail with an attachment, then with the data inline, then
 * without any data.
 */
package com.zaltavan.zaltavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.zaltavan.cvtz50demo.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class DiagnosticLogger {
    Activity activity;
    Context context;
    Cvtz50Fragment fragment;
    /**
     * Starts false and is set to true after any failed file write in writeLog. From then on, while
     * storage is mounted, files go to the app's external files dir for the life of this object.
     */
    boolean useAppExternalDir = false;
    SimpleDateFormat dateFormat;

    /**
     * In-memory log that buildDiagnostics joins; appendEntry drops the oldest line to keep it
     * bounded.
     */
    Vector<String> entries;
    /**
     * Minimum gap between file writes of type 2, 3 and 4 records; 0 turns the throttle off.
     */
    int minIntervalMillis = 0;
    /**
     * Time in ms of the last throttled record that was written. It is shared by all three
     * throttled types, so a type 3 record can be dropped because a type 2 record was just written.
     */
    long lastLogTime = 0;
    /**
     * Binary record bytes waiting until they fill whole 31-byte blocks. writeLog type 11 appends
     * to it and drains it, and flushPending writes what is left.
     */
    List<Byte> pendingBytes = new ArrayList<Byte>(1000);
    /**
     * Set while buildDiagnostics joins entries, so appendEntry drops new lines instead of changing
     * the list mid-join.
     */
    boolean logSuppressed = false;

    DiagnosticLogger(Activity activity, Context context, Cvtz50Fragment fragment)
    {
        this.activity = activity;
        this.context = context;
        this.fragment = fragment;
        // The pattern ends both the date and the time with a tab, so every line starts with DATE
        // and TIME columns matching the header rows writeLog writes for types 2 to 4.
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd\tHH:mm:ss.SSS\t", Locale.US);
        this.entries = new Vector<String>();
    }

    /*
        Scrambling of diagnostic data.

        To decode:

        Each segment is prefixed with char '|' and encoded as a base64 string (no padding).
        Each segment, split by '|', must be:
          1. BigInteger'd
          2. multiplied by the modular inverse of the multiplier
          3. modulo'd
          4. right-aligned to 32 bytes; the first byte is padding, the remaining 31 bytes are data
             (the last segment is zero-filled at the end)
        For binary log records, the data is:
          1. a byte 0x07 starting each record
          2. next 5 bytes are the low bytes of the UNIX time in ms, least significant first
          3. next bytes are the log message until the next 0x07
     */
    BigInteger modulus = new BigInteger("63915193810489612708389487880351607058337276129876660194153727525169094758497");
    BigInteger multiplier = new BigInteger("58482730176929989961386737992701673516834474456640818975258867612502756798057");

    /**
     * Multiplies one block by multiplier modulo modulus. encodeBytes then trims or pads the byte
     * form of the result to 32 bytes with rightAlign.
     */
    private BigInteger scramble(BigInteger biv)
    {
        return biv.multiply(multiplier).mod(modulus);
    }

    /**
     * Returns arr itself when it is already targetLength long. Otherwise it copies from the end so
     * the last bytes line up. The caught index exception fills missing leading positions with 0,
     * and extra leading bytes are dropped when arr is longer. Example: 3 bytes to length 5 gives
     * 0,0,b0,b1,b2.
     */
    private static byte[] rightAlign(byte[] arr, int targetLength) {
        byte[] out;
        if (arr.length == targetLength) {
            out = arr;
        } else {
            out = new byte[targetLength];
            int arri = arr.length - 1;
            for (int j = targetLength - 1; j >= 0; j--, arri--) {
                try {
                    out[j] = arr[arri];
                } catch (Exception e) {
                    out[j] = 0;
                }
            }
        }
        return out;
    }

    // returns the writable log directory, or an empty string
    public static String getLogDirectory(Context context, boolean... param) {
        String logDirectory = "";
        File probeFile = null;

        boolean useAppExternalDir = false;
        if (param.length >= 1 && param[0])
            useAppExternalDir = true;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                if (!useAppExternalDir) {
                    probeFile = new File(Environment.getExternalStorageDirectory(), "ZaltaVan_logdirectory123.txt");
                } else {
                    probeFile = new File(context.getExternalFilesDir(null), "ZaltaVan_logdirectory123.txt");
                }
            } catch (Exception ignored) {
            }
        } else {
            try {
                probeFile = new File(context.getFilesDir(), "ZaltaVan_logdirectory123.txt");
            } catch (Exception ignored) {
            }
        }

        try {
            // create a test file
            if (!probeFile.exists()) {
                probeFile.createNewFile();
            }

            if (probeFile.canWrite()) { // writable!
                logDirectory = probeFile.getParentFile().getAbsolutePath();
            }

            probeFile.delete();
        } catch (Exception e) {
            if (!useAppExternalDir)
                logDirectory = getLogDirectory(context, true);
        }
        return logDirectory;
    }

    /**
     * Lists every entry of the cvtz50settings preferences as a 'key: value' line, in the map's
     * iteration order.
     */
    private String getSettingsDump() {
        SharedPreferences prefs = context.getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE);
        Map<String,?> keys = prefs.getAll();
        StringBuilder result = new StringBuilder();
        for(Map.Entry<String,?> entry : keys.entrySet()){
            result.append(entry.getKey()).append(": ").append(entry.getValue().toString()).append("\n");
        }
        return result.toString();
    }

    /**
     * Cuts bytes into 31-byte blocks, zero-filling the last one, and turns each block into a
     * non-negative BigInteger by prepending a zero byte through rightAlign to 32. Example: 40
     * bytes give 2 blocks, the second holding bytes 31 to 39 followed by 22 zeros. Empty input
     * gives no blocks.
     */
    private static BigInteger[] toBigIntegerBlocks(byte[] bytes)
    {
        int blockCount = bytes.length / 31;
        if (bytes.length > blockCount * 31) blockCount++;
        BigInteger[] res = new BigInteger[blockCount];
        for (int i = 0; i < blockCount; i++) {
            byte[] value = new byte[31];
            for (int j = 0; j < 31; j++) {
                try {
                    value[j] = bytes[i * 31 + j];
                } catch (Exception e) {
                    value[j] = 0;
                }
            }
            byte[] rightaligned = rightAlign(value, 32);
            BigInteger bi = new BigInteger(rightaligned);
            res[i] = bi;
        }
        return res;
    }

    /**
     * With file true, the attachment is written to ZaltaVan_diag.txt in the cache dir and shared
     * through the FileProvider authority made from the package name plus '.provider'. With file
     * false, it is appended to the body after a separator. A write failure throws IOException to
     * the caller. The intent is started only if some activity resolves it.
     */
    private void sendEmail(String body, String attachment, Boolean file)  throws IOException {

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"ZaltaVan <diagnostics@mail.example>"});
        i.putExtra(Intent.EXTRA_SUBJECT, "ZaltaVan Diagnostic Data");

        // build body
        String fullBody = body +
                "\r\n\r\n" +
                "--------------------\r\n" +
                context.getString(R.string.menu_share_log_technial_info_below);

        if (attachment != null) {
            if (!file) {
                fullBody += "\r\n====================\r\n" + attachment;
            } else {
                File attachmentRef = new File(context.getCacheDir(), "ZaltaVan_diag.txt");
                FileWriter writer = new FileWriter(attachmentRef);
                try {
                    writer.write(attachment);
                } finally {
                    writer.close();
                }
                attachmentRef.deleteOnExit();

                Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", attachmentRef);
                i.putExtra(Intent.EXTRA_STREAM, uri);
            }
        }

        i.putExtra(Intent.EXTRA_TEXT, fullBody);

        if (i.resolveActivity(activity.getPackageManager()) != null ) {
            activity.startActivity(i);
        }
    }

    /**
     * Last fallback after both diagnostic sends failed: sends only the user's text and ignores any
     * error.
     */
    private void sendPlainEmail(String body, DialogInterface dialog, int which) {
        try {
            sendEmail(body, null, false);
        } catch (Exception ignored) {}
    }

    /**
     * The attachment is the encoded log plus settings, a newline, and the encoded JniApi result.
     * It is sent as a file first, then inline, and only if both attempts throw does a dialog offer
     * to send the text alone.
     */
    private void onSendClicked(EditText input, DialogInterface dialog, int which)  {

        String body = input.getText().toString();
        String attachment = buildDiagnostics() + "\n" +
                encodeString(fragment.JniApi(2000000000, 0, null));

        try {
            sendEmail(body, attachment, true);
        } catch (Exception e) {
            // try with the diagnostics in the body instead of an attachment
            try {
                sendEmail(body, attachment, false);
            } catch (Exception e2) {
                // on confirmation, send without diagnostic data
                new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.error))
                        .setMessage(context.getString(R.string.menu_share_log_sending_error))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(context.getString(R.string.button_ok), (dialog1, which1) -> sendPlainEmail(body, dialog1, which1))
                        .show();
            }
        }
    }

    /**
     * Adds a timestamped MLOG> line to memory only; it never reaches the log files.
     */
    public void log(String line)
    {
        Date now = new Date();

        appendEntry(
            dateFormat.format(now)
            + "MLOG> "
            + line
            + "\r\n");
    }

    public void appendEntry(String entry)
    {
        if (logSuppressed) return;
        // Removes the oldest entry before adding once more than 10000 are held, so the list peaks
        // at 10001.
        if (entries.size() > 10000) entries.remove(0);
        entries.add(entry);
    }

    public String encodeString(String data)
    {
        // Uses the platform default charset.
        return encodeBytes(data.getBytes());
    }

    public String encodeByteList(List<Byte> data)
    {
        byte[] bytes = new byte[data.size()];
        for (int i = 0 ; i < data.size() ; i++) {
            bytes[i] = data.get(i).byteValue();
        }
        return encodeBytes(bytes);
    }

    /**
     * Each 31-byte block is scrambled and padded or trimmed to 32 bytes, then emitted as '|' plus
     * unpadded Base64. Empty input returns an empty string.
     */
    public String encodeBytes(byte[] data)
    {
        String text = "";
        BigInteger[] segments = toBigIntegerBlocks(data);
        for (BigInteger blockBi : segments)
        {
            byte[] bytes = scramble(blockBi).toByteArray();
            int segment_size = 32;
            bytes = rightAlign(bytes, segment_size);
            text += "|" + Base64.encodeToString(bytes, Base64.NO_PADDING);
        }
        return text;
    }

    public String buildDiagnostics()
    {
        logSuppressed = true;
        String body = TextUtils.join("", entries);
        logSuppressed = false;
        // The settings dump is appended after the log lines, and the whole text is encoded
        // together.
        body += getSettingsDump();
        return encodeString(body);
    }

    public void flushPending()
    {
        // Type 12 encodes the remaining partial block, zero-filled to 31 bytes, into the main log
        // file.
        if (pendingBytes.size() > 0) writeLog(12, "", true);  // flush remaining bytes
    }

    /**
     * Shows a text box for the user's message; OK hands it to onSendClicked, and Cancel does
     * nothing.
     */
    public void showShareDialog()
    {
        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        alert.setTitle(context.getString(R.string.menu_share_log_dialog_title))
                .setMessage(context.getString(R.string.menu_share_log_dialog_text))
                .setView(input)
                .setPositiveButton(context.getString(R.string.button_ok), (dialog, which) -> onSendClicked(input, dialog, which) )
                .setNegativeButton(context.getString(R.string.button_cancel), null)
                .show();
    }

    /**
     * type selects the path. Type 1 is the plain main log, 11 a binary record, 12 a flush of
     * pending binary bytes, and 2 to 4 separate tab-separated files with header rows. Types 1 and
     * 11 are kept in memory even when alsoWriteToFile is false.
     */
    public void writeLog(int type, String text, boolean alsoWriteToFile) {
        Date last_log_date = new Date();
        String text_with_date = dateFormat.format(last_log_date) + text + "\r\n";

        if (1 == type || 11 == type) {
            appendEntry(text_with_date);
        }

        if (!alsoWriteToFile) {
            return;
        }

        if (0 != minIntervalMillis) {
            // throttle frequent parameter logs
            if (2 == type || 3 == type || 4 == type) {
                long time = last_log_date.getTime();
                // A record within minIntervalMillis of the last written one is dropped.
                // lastLogTime only moves when a record passes.
                if (time - lastLogTime < minIntervalMillis) {
                    return;
                }
                lastLogTime = time;
            }
        }
        boolean headers = false;
        if (11 == type) {
            // Each record starts with 0x07 and five timestamp bytes, least significant first,
            // followed by the raw text without date or line break.
            pendingBytes.add((byte) 7);
            long time = last_log_date.getTime();
            byte[] ts = new byte[]{ // 5 bytes
                    (byte) (time),
                    (byte) (time >> 8),
                    (byte) (time >> 16),
                    (byte) (time >> 24),
                    (byte) (time >> 32)
            };
            for (int i = 0; i < ts.length; i++) {
                byte b = ts[i];
                pendingBytes.add(b);
            }
            byte[] textBytes = text.getBytes();
            for (int i = 0; i < textBytes.length; i++) {
                byte b = textBytes[i];
                pendingBytes.add(b);
            }

            // Only whole 31-byte blocks are encoded, and under 31 bytes nothing is written yet.
            // Example: 20 pending bytes plus a record of 1+5+30 bytes gives 56, so 31 are encoded
            // and 25 stay buffered.
            int totalLength = pendingBytes.size();
            if (totalLength < 31)
                return;
            int segments = totalLength / 31;
            // For type 11 the file line is the encoded text alone, with no date or line break.
            text_with_date = encodeByteList(pendingBytes.subList(0, segments * 31));
            if (totalLength > segments * 31) {
                // subList().clear() removes the encoded prefix from pendingBytes in place.
                pendingBytes.subList(0, segments * 31).clear();
            } else {
                pendingBytes.clear();
            }
        } else if (12 == type) {
            // Encodes whatever is left, so the last block is zero-filled.
            text_with_date = encodeByteList(pendingBytes);
            pendingBytes.clear();
        }

        String logname = "";
        if (1 == type || 11 == type || 12 == type) {
            logname = "ZaltaVan.txt";
        } else if (2 == type) {
            logname = "ZaltaVan_params.txt";
            headers = true;
        } else if (3 == type) {
            logname = "ZaltaVan_engine.txt";
            headers = true;
        } else if (4 == type) {
            logname = "ZaltaVan_awd.txt";
            headers = true;
        }

        File fileref = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            try {
                // When useAppExternalDir is false, the file goes to the external storage root;
                // after a failed write it goes to the app's own external files dir.
                if (!useAppExternalDir) {
                    fileref =  new File(Environment.getExternalStorageDirectory(), logname);
                }
                else {
                    fileref = new File(context.getExternalFilesDir(null), logname);
                }
            } catch (Exception ignored) {
            }
        } else {
            try {
                fileref = new File(context.getFilesDir(), logname);
            } catch (Exception ignored) {
            }
        }
        // A null fileref or any I/O error lands in the catch, which switches later writes to the
        // app's external files dir; the current record is not written.
        try {
            boolean newfile = false;
            if (!fileref.exists()) {
                fileref.createNewFile();
                newfile = true;
            }
            // Opens in append mode so earlier records are kept.
            FileWriter writer_ = new FileWriter(fileref.getAbsolutePath(), true);
            BufferedWriter writer = new BufferedWriter(writer_);

            try {
                // The header row is written only when this call created the file, so an existing
                // file gets no second header.
                if (newfile && headers) {
                    if (2 == type) {
                        writer.write("DATE\tTIME\tLEVER\tVEHICLE_SPEED\tENG_SPEED_SIG\tACC_PEDAL_OPEN\tATF_TEMP\tGEAR_RATIO\tSTM_STEP\tTGT_SEC_PRESS\tSEC_PRESS\tPRI_PRESS\tLINE_PRS\tLU_PRS\tISOLT1\tETS_SOLENOID\tCVTF_DETERIORATION\tVSP_SENSOR\tESTM_VSP_SIG\tPRI_SPEED_SEN\tPRI_SPEED\tSEC_SPEED\tENG_SPEED\tSLIP_REV\tVENG_TRQ\tTRQ_RTO\tDGEAR_RATIO\tDSTM_STEP\tSMCOIL_D\tSMCOIL_C\tSMCOIL_B\tSMCOIL_A\tDSR_REV\tISOLT2\tISOLT3\tSOLMON1\tSOLMON2\tSOLMON3\tVIGN_SEN\tG_SPEED\tELM_VOLTAGE\r\n");
                    } else if (3 == type) {
                        writer.write("DATE\tTIME\tVEHICLE_SPEED\tENG_SPEED\tTHROTTLE_VOLTAGE\tTHROTTLE_PERCENTAGE\tCOOLANT_TEMP\tINTAKE_TEMP\tFUEL_TRIM_SHORT_B1\tFUEL_TRIM_SHORT_B2\tFUEL_TRIM_LONG_B1\tFUEL_TRIM_LONG_B2\tAF_ALPHA_B1\tAF_ALPHA_B2\tAF_SEN1_B1\tAF_SEN1_B2\tHO2_S2_B1\tHO2_S2_B2\tMAF_VOLTAGE\tMAF\tCAL_LD_VALUE\tBASE_FUEL_SCHEDULE\tINJ_PULSE_B1\tINJ_PULSE_B2\tIGNITION_TIMING\tINT_V_TIM_B1\tINT_V_TIM_B2\tFUEL_LEVEL_SE\tCONSUMPTION_HOUR\tCONSUMPTION_100KM\tELM_VOLTAGE\r\n");
                    } else if (4 == type) {
                        writer.write("DATE\tTIME\tETS_SOLENOID\r\n");
                    }
                }
                writer.write(text_with_date);
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            useAppExternalDir = true; // no write access
        }
    }

    public void setMinIntervalMillis(int minIntervalMillis) {
        this.minIntervalMillis = minIntervalMillis;
    }
}
