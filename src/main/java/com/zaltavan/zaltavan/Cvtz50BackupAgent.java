/*
 * Backs up the cvtz50settings shared preferences file and the data handled by StatsBackupHelper,
 * each under its own helper key.
 */
package com.zaltavan.zaltavan;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class Cvtz50BackupAgent extends BackupAgentHelper {
    @Override
    public void onCreate() {
        super.onCreate();
        addHelper("cvtz50settings", new SharedPreferencesBackupHelper(this,
                "cvtz50settings"));
        addHelper("cvtz50stats", new StatsBackupHelper(this));
    }
}
