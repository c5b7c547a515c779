/*
 * Creates the file holding the monthly statistics table and keeps it at the declared version. Any
 * version change, up or down, drops the table and builds it again empty, so stored rows are
 * discarded rather than migrated.
 */
package com.zaltavan.zaltavan;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class StatsOpenHelper extends SQLiteOpenHelper {
    private final static String DATABASE_NAME = "DBCvtz50Statistics";
    /**
     * Changing this number makes the next open run onUpgrade or onDowngrade, which wipes all
     * stored statistics.
     */
    private final static int DATABASE_VERSION = 4;
    /**
     * This column order is the positional order that importCsv's VALUES list and toCsv's fields
     * rely on.
     */
    private final static String TABLE_STATS = "create table Cvtz50Statistics ("
            + "Year integer, "
            + "Month integer, "
            + "Step4PriPrsAvg real, "
            + "Step4PriPrsMin real, "
            + "Step4PriPrsPoints integer, "
            + "Step4PercentSuccess integer, "
            + "Step4PercentTotal integer, "
            + "Step196Total integer, "
            + "TemperatureMax integer, "
            + "TemperatureColdCount integer, "
            + "TemperatureOkCount integer, "
            + "TemperatureHotCount integer, "
            + "TemperatureAvg real, "
            + "TemperatureAvgPoints integer, "
            + "Distance real, "
            + "Liters real, "
            + "Hours real, "
            + "DistanceCvtOnly real, "
            + "HoursCvtOnly real, "
            + "Deterioration integer, "
            + "RunHours real"
            + " );";

    public StatsOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_STATS);
    }

    /**
     * Drops and recreates the table, so every upgrade discards existing data.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS Cvtz50Statistics");
        onCreate(db);
    }

    /**
     * Handles a downgrade the same way instead of letting the open fail.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS Cvtz50Statistics");
        onCreate(db);
    }
}
