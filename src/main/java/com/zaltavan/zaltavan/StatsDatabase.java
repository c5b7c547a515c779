/*
 * Keeps one row of monthly statistics per year and month in an SQLite table, and merges new
 * figures into the matching month through accumulateMonth. Counts and distances are summed,
 * averages are weighted by their point counts, and a few figures keep only the larger value. toCsv
 * turns every row, in year and month order, into one comma-separated line, and importCsv replaces
 * the whole table from such text. backupStats and transferStats add or strip a 10-character
 * version header and move that text through a local file or a content URI, reporting the outcome
 * with a Toast. Each static entry point opens its own instance and closes it when done.
 */
package com.zaltavan.zaltavan;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import com.zaltavan.cvtz50demo.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

@SuppressWarnings({"WeakerAccess", "unused"})
public class StatsDatabase {
    // Owns the connection; close() hands back through it.
    private StatsOpenHelper dbHelper;
    // Opened writable in the constructor and used by every query, insert and update until close().
    private SQLiteDatabase db;
    // Listed in the same order as the table's columns and the fields written by toCsv, so a query
    // returns columns in file order.
    private String[] columnNames = {
            "Year",
            "Month",
            "Step4PriPrsAvg",
            "Step4PriPrsMin",
            "Step4PriPrsPoints",
            "Step4PercentSuccess",
            "Step4PercentTotal",
            "Step196Total",
            "TemperatureMax",
            "TemperatureColdCount",
            "TemperatureOkCount",
            "TemperatureHotCount",
            "TemperatureAvg",
            "TemperatureAvgPoints",
            "Distance",
            "Liters",
            "Hours",
            "DistanceCvtOnly",
            "HoursCvtOnly",
            "Deterioration",
            "RunHours"
    };

    // Plain holder for one table row; filled by toRecord and read by toCsv and accumulateMonth.
    public final class StatsRecord {
        public int year;
        public int month;
        public double step4PriPrsAvg;
        public double step4PriPrsMin;
        public int step4PriPrsPoints;
        public int step4PercentSuccess;
        public int step4PercentTotal;
        public int step196Total;
        public int temperatureMax;
        public int temperatureColdCount;
        public int temperatureOkCount;
        public int temperatureHotCount;
        public double temperatureAvg;
        public int temperatureAvgPoints;
        public double distance;
        public double liters;
        public double hours;
        public double distanceCvtOnly;
        public double hoursCvtOnly;
        public int deterioration;
        public double runHours;
    }

    // Opening the writable database here makes the helper create the table, or drop and recreate
    // it on a version change, before any other method runs.
    public StatsDatabase(Context context) {
        dbHelper = new StatsOpenHelper(context);
        db = dbHelper.getWritableDatabase();
    }

    // Copies the row the cursor currently points at, looking up each column by name; the caller
    // must position the cursor first, and null comes back only for a null or empty cursor.
    private StatsRecord toRecord(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) return null;
        StatsRecord record = new StatsRecord();
        record.year = cursor.getInt(cursor.getColumnIndex("Year"));
        record.month = cursor.getInt(cursor.getColumnIndex("Month"));
        record.step4PriPrsAvg = cursor.getDouble(cursor.getColumnIndex("Step4PriPrsAvg"));
        record.step4PriPrsMin = cursor.getDouble(cursor.getColumnIndex("Step4PriPrsMin"));
        record.step4PriPrsPoints = cursor.getInt(cursor.getColumnIndex("Step4PriPrsPoints"));
        record.step4PercentSuccess = cursor.getInt(cursor.getColumnIndex("Step4PercentSuccess"));
        record.step4PercentTotal = cursor.getInt(cursor.getColumnIndex("Step4PercentTotal"));
        record.step196Total = cursor.getInt(cursor.getColumnIndex("Step196Total"));
        record.temperatureMax = cursor.getInt(cursor.getColumnIndex("TemperatureMax"));
        record.temperatureColdCount = cursor.getInt(cursor.getColumnIndex("TemperatureColdCount"));
        record.temperatureOkCount = cursor.getInt(cursor.getColumnIndex("TemperatureOkCount"));
        record.temperatureHotCount = cursor.getInt(cursor.getColumnIndex("TemperatureHotCount"));
        record.temperatureAvg = cursor.getDouble(cursor.getColumnIndex("TemperatureAvg"));
        record.temperatureAvgPoints = cursor.getInt(cursor.getColumnIndex("TemperatureAvgPoints"));
        record.distance = cursor.getDouble(cursor.getColumnIndex("Distance"));
        record.liters = cursor.getDouble(cursor.getColumnIndex("Liters"));
        record.hours = cursor.getDouble(cursor.getColumnIndex("Hours"));
        record.distanceCvtOnly = cursor.getDouble(cursor.getColumnIndex("DistanceCvtOnly"));
        record.hoursCvtOnly = cursor.getDouble(cursor.getColumnIndex("HoursCvtOnly"));
        record.deterioration = cursor.getInt(cursor.getColumnIndex("Deterioration"));
        record.runHours = cursor.getDouble(cursor.getColumnIndex("RunHours"));
        return record;
    }

    // Returns the first row for the given month, or null when none exists; the integers are
    // formatted with Locale.US so the WHERE clause always holds ASCII digits.
    private StatsRecord findRecord(int year, int month) {
        try (Cursor cursor = db.query(
                "Cvtz50Statistics",
                columnNames,
                "Year=" + String.format(Locale.US, "%d", year) + " AND Month=" + String.format(Locale.US, "%d", month),
                null, null, null, null)) {
            if (cursor == null || cursor.getCount() == 0)
                return null;
            cursor.moveToFirst();
            return toRecord(cursor);
        }
    }

    // Writes (backup true) or restores (backup false) the whole table as a file named the same in
    // every case, under shared external storage when it is mounted and under the app's internal
    // files directory otherwise.
    public static void backupStats(Context context, boolean backup) {
        StatsDatabase statsDb;
        File file;

        statsDb = new StatsDatabase(context);
        // noinspection ConstantConditions
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                file = new File(Environment.getExternalStorageDirectory(), "ZaltaVan_stats_backup.dat");
            } catch (Exception e) {
                try {
                    file = new File(context.getExternalFilesDir(null), "ZaltaVan_stats_backup.dat");
                } catch (Exception e1) {
                    file = null;
                }
            }
        } else {
            try {
                file = new File(context.getFilesDir(), "ZaltaVan_stats_backup.dat");
            } catch (Exception e) {
                file = null;
            }
        }
        if (backup) {
            try {
                //noinspection ConstantConditions
                if (!file.exists()) file.createNewFile();
                int versionCode = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionCode;
                // For example, versionCode 42 gives "CVTZ000042", ten characters, which is what
                // the readers strip with substring(10).
                String versionFormatted = String.format(Locale.US, "CVTZ%06d", versionCode);
                // The false argument truncates any earlier backup rather than appending to it.
                FileWriter fw = new FileWriter(file.getAbsolutePath(), false);
                // Создаём BufferedWriter с объекта FileWriter
                BufferedWriter bw = new BufferedWriter(fw);
                // Записываем строку в выходной файл и закрываем файл
                bw.write(versionFormatted + statsDb.toCsv());
                bw.close();
                Toast.makeText(context, context.getString(R.string.saved_to) + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(context, "Failure: " + e.getMessage() + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
            }
        } else { // Read from backup
            try {
                String data = "";
                long filelength = file.length();
                // The length must fit in an int because it sizes the char array below; an empty or
                // absent file only shows the not-found message.
                if (!file.exists() || filelength < 1 || filelength > 2147483647) {
                    Toast.makeText(context, context.getString(R.string.import_failed_file_not_exist)
                            + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
                } else {
                    try (FileReader fr = new FileReader(file)) {
                        int charsRead;
                        char[] chars = new char[(int) filelength];
                        charsRead = fr.read(chars);
                        // The length is in bytes and the read counts chars, so a short read only
                        // warns and the chars that were read are still imported.
                        if (charsRead != filelength) {
                            Toast.makeText(context, "Incomplete read of " + file.getAbsolutePath() + ". Read chars " + charsRead + " of " + filelength, Toast.LENGTH_SHORT).show();
                        }
                        data = new String(chars, 0, charsRead);
                        data = data.substring(10);  // strip version
                    } catch (Exception ex) {
                        Toast.makeText(context, ex.getMessage() + " - Failure reading " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                    }
                }
                // An empty string means nothing usable was read, so importCsv is skipped and the
                // existing table stays as it was.
                if (data.length() > 0) {
                    statsDb.importCsv(data);
                    Toast.makeText(context, context.getString(R.string.import_completed), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(context, "Failure: " + e.getMessage() + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
            }
        }
        statsDb.close();
    }

    // Same export and import as backupStats, but through the content URI carried by the Intent,
    // using the app's ContentResolver; a null Intent does nothing.
    public static void transferStats(Context context, boolean backup, Intent data) {
        if (data == null)
            return;
        Uri currentUri = data.getData();
        StatsDatabase statsDb = new StatsDatabase(context);
        if (backup) {
            try {
                int versionCode = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionCode;
                String versionFormatted = String.format(Locale.US, "CVTZ%06d", versionCode);
                // Mode "wt" opens for writing and truncates, so a shorter export leaves no tail
                // from an older one.
                ParcelFileDescriptor pfd = context.getContentResolver().
                        openFileDescriptor(currentUri, "wt");
                FileOutputStream fileOutputStream =
                        new FileOutputStream(pfd.getFileDescriptor());
                // getBytes() uses the platform default charset.
                fileOutputStream.write((versionFormatted +
                        statsDb.toCsv()).getBytes());
                // Let the document provider know you're done by closing the stream.
                fileOutputStream.close();
                pfd.close();
                Toast.makeText(context, context.getString(R.string.export_completed), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(context, "Failure: " + e.getMessage() + currentUri.toString(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        } else { // Read from backup
            try {
                String data_str = "", line;
                try (InputStream is = context.getContentResolver().openInputStream(currentUri)) {
                    StringBuilder s = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(is)))) {
                        // readLine drops each line terminator, and appending "\n" rebuilds plain
                        // newline-separated lines for importCsv to split on.
                        while ((line = reader.readLine()) != null) {
                            s.append(line).append("\n");
                        }
                    }
                    data_str = s.toString();
                    data_str = data_str.substring(10);  // strip version
                } catch (Exception ex) {
                    Toast.makeText(context, ex.getMessage() + " - Failure reading " + currentUri.toString(), Toast.LENGTH_SHORT).show();
                }
                if (data_str.length() > 0) {
                    statsDb.importCsv(data_str);
                    Toast.makeText(context, context.getString(R.string.import_completed), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(context, "Failure: " + e.getMessage() + currentUri.toString(), Toast.LENGTH_LONG).show();
            }
        }
        statsDb.close();
    }


    // Builds one line per row from readAllRecords; Locale.US keeps '.' as the decimal mark so the
    // commas only separate fields, and %.9f turns 1.5 into "1.500000000". Any exception returns
    // the text built so far, which is empty if reading failed at the start.
    public String toCsv() {
        String data = "";
        try {
            for (StatsRecord record : readAllRecords()) {
                data = data + String.format(Locale.US, "%d,%d,%.9f,%.9f,%d,%d,%d,%d,%d,%d,%d,%d,%.9f,%d,%.9f,%.9f,%.9f,%.9f,%.9f,%d,%.9f\n",
                        record.year, record.month, record.step4PriPrsAvg, record.step4PriPrsMin, record.step4PriPrsPoints,
                        record.step4PercentSuccess, record.step4PercentTotal, record.step196Total, record.temperatureMax,
                        record.temperatureColdCount, record.temperatureOkCount, record.temperatureHotCount,
                        record.temperatureAvg, record.temperatureAvgPoints, record.distance, record.liters,
                        record.hours, record.distanceCvtOnly, record.hoursCvtOnly, record.deterioration, record.runHours);
            }
        } catch (Exception e) {
        }
        return data;
    }

    // Deletes every row, then inserts one row per line inside a single transaction. The INSERT has
    // no column list, so each line's values go to columns by position and must match the table's
    // column count. Each value is bound as text and converted by the columns' integer or real
    // affinity; a line whose insert throws is skipped and the rest are still kept.
    public void importCsv(String data) {
        String[] lines;
        try {
            db.beginTransaction();
            db.execSQL("DELETE FROM Cvtz50Statistics");
            lines = data.split("\n");
            for (String line : lines) {
                // Skips blank or near-blank lines such as a trailing empty one.
                if (line.length() >= 3) {
                    try {
                        // bind each comma-separated value instead of pasting the line into the SQL
                        String[] values = line.split(",");
                        StringBuilder placeholders = new StringBuilder();
                        for (int i = 0; i < values.length; i++) {
                            values[i] = values[i].trim();
                            // For a 21-field line this builds "?,?,…" with exactly 21 markers, one
                            // per bound value.
                            placeholders.append(i == 0 ? "?" : ",?");
                        }
                        db.execSQL("INSERT INTO Cvtz50Statistics VALUES(" + placeholders + ")", values);
                    } catch (Exception e) {
                    }
                }
            }
            // Commits the delete together with every line that did insert.
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
        }
    }

    // Returns rows sorted by year, then month; an empty table gives an empty list, never null.
    public ArrayList<StatsRecord> readAllRecords() {
        ArrayList<StatsRecord> list = new ArrayList<>(100);
        try (Cursor cursor = db.query(
                "Cvtz50Statistics",
                columnNames,
                null,
                null, null, null,
                "Year ASC, Month ASC")) {
            if (cursor == null || cursor.getCount() == 0)
                return list;
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                list.add(toRecord(cursor));
            }
        }
        return list;
    }

    // Closing the helper closes the shared database, so the instance can't be used afterwards.
    public void close() {
        dbHelper.close();
    }

    // Merges one batch of figures into the stored row for that month, or inserts them as a new row
    // when the month has none. The Step4 trio is weighted only when both sides have points. Stored
    // 2.0 over 3 points plus incoming 4.0 over 1 gives (4·1 + 2·3) / 4 = 2.5 over 4 points,
    // keeping the lower minimum. With no incoming points the stored trio is kept; with no stored
    // points the incoming trio goes in unchanged.
    public void accumulateMonth(int year, int month,
                                double step4PriPrsAvg, double step4PriPrsMin, int step4PriPrsPoints,
                                int step4PercentSuccess, int step4PercentTotal, int step196Total,
                                int temperatureMax, int temperatureColdCount, int temperatureOkCount,
                                int temperatureHotCount, double temperatureAvg, int temperatureAvgPoints,
                                double distance, double liters, double hours,
                                double distanceCvtOnly, double hoursCvtOnly, int deterioration, double runHours) {
        StatsRecord record = findRecord(year, month);
        if (record != null) {
            if (record.step4PriPrsPoints > 0) {
                if (step4PriPrsPoints > 0) {
                    step4PriPrsAvg = ((step4PriPrsAvg * (double) step4PriPrsPoints) + (record.step4PriPrsAvg * (double) record.step4PriPrsPoints)) /
                            ((double) step4PriPrsPoints + (double) record.step4PriPrsPoints);
                    step4PriPrsMin = (record.step4PriPrsMin < step4PriPrsMin
                            ? record.step4PriPrsMin
                            : step4PriPrsMin);
                    step4PriPrsPoints = step4PriPrsPoints + record.step4PriPrsPoints;
                } else {
                    step4PriPrsAvg = record.step4PriPrsAvg;
                    step4PriPrsMin = record.step4PriPrsMin;
                    step4PriPrsPoints = record.step4PriPrsPoints;
                }
            }
            // Plain counters are added to the stored totals.
            step4PercentSuccess = step4PercentSuccess + record.step4PercentSuccess;
            step4PercentTotal = step4PercentTotal + record.step4PercentTotal;
            step196Total = step196Total + record.step196Total;
            // The higher of the stored and incoming maximum temperature is kept.
            temperatureMax = (record.temperatureMax > temperatureMax
                    ? record.temperatureMax
                    : temperatureMax);
            temperatureColdCount = temperatureColdCount + record.temperatureColdCount;
            temperatureOkCount = temperatureOkCount + record.temperatureOkCount;
            temperatureHotCount = temperatureHotCount + record.temperatureHotCount;
            // This must run before temperatureAvgPoints is summed below, since the weights are the
            // separate counts.
            // With no points on either side the incoming average is kept, not 0 / 0.
            if (temperatureAvgPoints + record.temperatureAvgPoints > 0)
                temperatureAvg = ((temperatureAvg * (double) temperatureAvgPoints) +
                        (record.temperatureAvg * (double) record.temperatureAvgPoints)) /
                        ((double) temperatureAvgPoints + (double) record.temperatureAvgPoints);
            // Distance, liters and the hour totals are summed across calls.
            distance = distance + record.distance;
            liters = liters + record.liters;
            temperatureAvgPoints = temperatureAvgPoints + record.temperatureAvgPoints;
            hours = hours + record.hours;
            distanceCvtOnly = distanceCvtOnly + record.distanceCvtOnly;
            hoursCvtOnly = hoursCvtOnly + record.hoursCvtOnly;
            // Deterioration and runHours aren't summed; each keeps the larger of the stored and
            // incoming value.
            deterioration = (record.deterioration > deterioration
                    ? record.deterioration
                    : deterioration);
            runHours = (record.runHours > runHours
                    ? record.runHours
                    : runHours);
        }
        final ContentValues values = new ContentValues();
        values.put("Year", year);
        values.put("Month", month);
        values.put("Step4PriPrsAvg", step4PriPrsAvg);
        values.put("Step4PriPrsMin", step4PriPrsMin);
        values.put("Step4PriPrsPoints", step4PriPrsPoints);
        values.put("Step4PercentSuccess", step4PercentSuccess);
        values.put("Step4PercentTotal", step4PercentTotal);
        values.put("Step196Total", step196Total);
        values.put("TemperatureMax", temperatureMax);
        values.put("TemperatureColdCount", temperatureColdCount);
        values.put("TemperatureOkCount", temperatureOkCount);
        values.put("TemperatureHotCount", temperatureHotCount);
        values.put("TemperatureAvg", temperatureAvg);
        values.put("TemperatureAvgPoints", temperatureAvgPoints);
        values.put("Distance", distance);
        values.put("Liters", liters);
        values.put("Hours", hours);
        values.put("DistanceCvtOnly", distanceCvtOnly);
        values.put("HoursCvtOnly", hoursCvtOnly);
        values.put("Deterioration", deterioration);
        values.put("RunHours", runHours);
        // The update writes to every row that matches year and month, and the insert runs only
        // when it matched none, so the first call for a month creates its row.
        if (db.update("Cvtz50Statistics", values,
                "Year=" + String.format(Locale.US, "%d", year) + " AND Month=" + String.format(Locale.US, "%d", month),
                null) == 0) {
            db.insert("Cvtz50Statistics", null, values);
        }
    }

}
