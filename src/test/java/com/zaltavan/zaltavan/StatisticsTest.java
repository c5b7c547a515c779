/*
 * Writes monthly statistics through StatsDatabase and checks how the rows it keeps combine segment
 * values. It then moves those rows through the activity's export and import dialog and through the
 * backup helper, each round trip compared by toCsv text. In the UI tests, pick opens the menu
 * dialog, presses a button, and answers the captured document picker with a file Uri. The activity
 * then reads or writes the table through that Uri, and the test compares the file and table.
 * tearDown shuts down any activity a test built so it does not outlive the test.
 */
package com.zaltavan.zaltavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.LinearLayout;

import com.zaltavan.cvtz50demo.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Monthly statistics: accumulation, export/import, backup/restore and the charts. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StatisticsTest {
    /**
     * The application context, shared by the databases, the trip computer and the activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    /**
     * Passes fixed values for the other counters. The two March calls below each pass 3, 5 and
     * 1.5, so the summed fields read 6, 10 and 3.0.
     */
    private void add(StatsDatabase db, int year, int month, double prsAvg, double prsMin, int prsPoints, int tempMax,
                     double tempAvg, int tempPoints, double distance, int deterioration, double runHours) {
        db.accumulateMonth(year, month, prsAvg, prsMin, prsPoints, 3, 4, 5, tempMax, 1, 2, 3, tempAvg, tempPoints,
                distance, 1.5, 0.25, 2.0, 0.5, deterioration, runHours);
    }

    private static String csv(StatsDatabase db) {
        return db.toCsv();
    }

    @Test
    public void monthAccumulatesFromSegments() {
        StatsDatabase db = new StatsDatabase(context);
        // Months are 0-based, as compared with Calendar.MONTH below.
        add(db, 2026, 3, 10, 8, 2, 90, 80, 1, 12.5, 7, 100);
        add(db, 2026, 3, 4, 3, 1, 85, 60, 3, 7.5, 5, 120);
        add(db, 2026, 2, 5, 5, 1, 70, 50, 1, 1, 0, 1);
        ArrayList<StatsDatabase.StatsRecord> rows = db.readAllRecords();
        assertEquals(2, rows.size());
        // Rows come back in date order, so February precedes March.
        assertEquals(2, rows.get(0).month);
        StatsDatabase.StatsRecord march = rows.get(1);
        assertEquals(8.0, march.step4PriPrsAvg, 1e-9);   // (4*1 + 10*2) / 3
        assertEquals(3.0, march.step4PriPrsMin, 1e-9);
        assertEquals(3, march.step4PriPrsPoints);
        assertEquals(6, march.step4PercentSuccess);
        assertEquals(10, march.step196Total);
        // The temperature maximum, deterioration and run hours keep the larger value, while the
        // distance, success count and totals add up.
        assertEquals(90, march.temperatureMax);
        assertEquals(65.0, march.temperatureAvg, 1e-9);  // (80*1 + 60*3) / 4
        assertEquals(4, march.temperatureAvgPoints);
        assertEquals(20.0, march.distance, 1e-9);
        assertEquals(3.0, march.liters, 1e-9);
        assertEquals(7, march.deterioration);
        assertEquals(120.0, march.runHours, 1e-9);        // the larger, not the sum

        // A batch without pressure points keeps the stored pressure figures.
        add(db, 2026, 3, 0, 0, 0, 0, 70, 4, 0, 0, 0);
        march = db.readAllRecords().get(1);
        assertEquals(8.0, march.step4PriPrsAvg, 1e-9);
        assertEquals(3.0, march.step4PriPrsMin, 1e-9);
        // The temperature average is weighted by points, so (65*4 + 70*4) / 8 = 67.5.
        assertEquals(67.5, march.temperatureAvg, 1e-9);

        // The trip computer commits its segment into the current month.
        TripComputer trip = new TripComputer(context);
        // The commit adds the segment to the row for the current year and month.
        trip.commitSegment();
        trip.closeStore();
        Calendar now = Calendar.getInstance();
        boolean found = false;
        for (StatsDatabase.StatsRecord r : db.readAllRecords()) {
            // This looks for a row dated the current year and month, without checking its values.
            found |= r.year == now.get(Calendar.YEAR) && r.month == now.get(Calendar.MONTH);
        }
        assertTrue(found);
        db.close();
    }

    @Test
    public void exportThenImportFromMenuRestoresRowsAndShowsCharts() throws Exception {
        StatsDatabase db = new StatsDatabase(context);
        add(db, 2025, 11, 10, 8, 2, 90, 80, 1, 12.5, 7, 100);
        add(db, 2026, 0, 4, 3, 1, 85, 60, 3, 7.5, 5, 120);
        // The reference text for both round trips is taken before the activity exists.
        String before = csv(db);

        main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        MainActivity activity = main.get();
        // Export (request 4) writes a version header and the rows into the picked file.
        File file = new File(context.getCacheDir(), "stats.dat");
        pick(activity, AlertDialog.BUTTON_POSITIVE, Intent.ACTION_CREATE_DOCUMENT, file);
        assertEquals(activity.getString(R.string.export_completed), ShadowToast.getTextOfLatestToast());
        String written = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
        // The file starts with CVTZ and six digits, 10 characters in all, followed by exactly the
        // CSV text.
        assertTrue(written, written.matches("CVTZ\\d{6}[\\s\\S]*"));
        assertEquals(before, written.substring(10));

        // Importing an empty string leaves the table with no rows, as the next assertion confirms.
        db.importCsv("");
        assertEquals(0, db.readAllRecords().size());

        // Import (request 5) fills the emptied table and shows the statistics screen.
        pick(activity, AlertDialog.BUTTON_NEUTRAL, Intent.ACTION_OPEN_DOCUMENT, file);
        assertEquals(activity.getString(R.string.import_completed), ShadowToast.getTextOfLatestToast());
        assertEquals(before, csv(db));
        db.close();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.relativeLayout5).getVisibility());
        for (int id : new int[] {R.id.chart_stats_temperature_avg_max, R.id.chart_stats_temperature_distribution,
                R.id.chart_stats_step4_pri_prs_avg_min}) {
            LinearLayout holder = activity.findViewById(id);
            GraphicalView chart = (GraphicalView) holder.getChildAt(0);
            XYMultipleSeriesDataset dataset = ReflectionHelpers.getField(chart, "dataset");
            assertTrue(dataset.getSeriesCount() > 0);
            for (int s = 0; s < dataset.getSeriesCount(); s++) {
                // Each series holds one point per stored month, so there are two points here.
                assertEquals(2, dataset.getSeriesAt(s).getItemCount());
            }
        }
        LinearLayout holder = activity.findViewById(R.id.chart_stats_temperature_avg_max);
        XYMultipleSeriesDataset temps = ReflectionHelpers.getField(holder.getChildAt(0), "dataset");
        // Series 0 of the temperature chart holds the averages in month order: 80 for December
        // 2025 and 60 for January 2026.
        assertEquals(80.0, temps.getSeriesAt(0).getY(0), 1e-9);
        assertEquals(60.0, temps.getSeriesAt(0).getY(1), 1e-9);
    }

    @Test
    public void exportOverALargerEarlierFileLeavesNoOldBytes() throws Exception {
        StatsDatabase db = new StatsDatabase(context);
        add(db, 2026, 1, 10, 8, 2, 90, 80, 1, 12.5, 7, 100);
        String before = csv(db);
        db.close();
        File file = new File(context.getCacheDir(), "stats.dat");
        // The file is pre-filled with the header and three copies of the CSV, larger than the
        // export will write.
        Files.write(file.toPath(), ("CVTZ000001" + before + before + before).getBytes(StandardCharsets.US_ASCII));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        pick(main.get(), AlertDialog.BUTTON_POSITIVE, Intent.ACTION_CREATE_DOCUMENT, file);
        // After export only one copy follows the header, so the earlier, larger contents were
        // truncated.
        assertEquals(before, new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).substring(10));
    }

    @Test
    public void aRunOfShiftSamplesCountsOneShift() throws Exception {
        TripComputer trip = new TripComputer(context);
        // A sample with step code 100 is followed by three with 196, with timestamps 1 s apart.
        int[] steps = {100, 196, 196, 196};
        for (int i = 0; i < steps.length; i++) {
            Cvtz50Fragment.Sample s = SampleTest.sample(new Cvtz50Fragment(), SampleTest.liveAnswer());
            s.timestamp = 1000 * (i + 1);
            s.stepCode = steps[i];
            s.upperRatio = 2.0;
            s.lowerRatio = 0.5;
            s.engineRpm = 2500;
            s.referenceRpm = 2000;
            trip.processSample(s);
        }
        // The run of three consecutive 196 samples counts as one shift, not three.
        assertEquals(1, trip.shiftCount);
        trip.closeStore();
    }

    private static void pick(MainActivity activity, int button, String action, File file) {
        // The dialog is taken as the newest one, and button picks export or import.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.statistics_export_import));
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        // The picker must have been started for a result, and its action tells export from import.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, picker.getAction());
        // Returning RESULT_OK with a file Uri makes the activity write or read that file. The idle
        // afterwards lets the completion toast and any screen change be posted.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void backupThenRestoreGivesSameRows() throws Exception {
        StatsDatabase db = new StatsDatabase(context);
        add(db, 2026, 4, 10, 8, 2, 90, 80, 1, 12.5, 7, 100);
        add(db, 2026, 5, 4, 3, 1, 85, 60, 3, 7.5, 5, 120);
        String before = csv(db);

        Cvtz50BackupAgent agent = Robolectric.buildBackupAgent(Cvtz50BackupAgent.class).create().get();
        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        // Null old and new states are passed; the output must then hold an entity keyed
        // cvtz50stats.
        new StatsBackupHelper(agent).performBackup(null, out, null);
        BackupDataEntity entity = shadowOf(out).getEntities().get(0);
        assertEquals("cvtz50stats", entity.key());
        // The table is emptied so that only the restore can bring the rows back.
        db.importCsv("");
        assertEquals(0, db.readAllRecords().size());

        BackupDataInput input = BackupDataInputBuilder.newBuilder().addEntity(entity).build();
        // readNextHeader positions the input on the single entity before a stream is built over
        // it.
        assertTrue(input.readNextHeader());
        // BackupDataInputStream has no public constructor, so it is built by reflection. Its key
        // and dataSize fields are then copied from the input header by reflection.
        BackupDataInputStream stream = ReflectionHelpers.callConstructor(BackupDataInputStream.class,
                ReflectionHelpers.ClassParameter.from(BackupDataInput.class, input));
        ReflectionHelpers.setField(stream, "key", input.getKey());
        ReflectionHelpers.setField(stream, "dataSize", input.getDataSize());
        new StatsBackupHelper(agent).restoreEntity(stream);
        // The restored table must give the same CSV as before the backup.
        assertEquals(before, csv(db));
        db.close();
    }
}
