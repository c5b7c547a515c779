/*
 * Backs up the stats database as one backup entity and restores it into the database.
 * performBackup exports it as CSV and packs it with DataOutputStream.writeUTF under the key
 * cvtz50stats. restoreEntity reverses that with readUTF and importCsv. Any exception is swallowed,
 * so a failed backup or restore reports no error.
 */
package com.zaltavan.zaltavan;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

class StatsBackupHelper implements BackupHelper {
    private Context context;
    public StatsBackupHelper(Context c) { context = c; }
    @Override
    public void performBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState)
    {
        try {
            StatsDatabase db = new StatsDatabase(context);
            String data_ = db.toCsv();
            db.close();

            // pack string
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // writeUTF stores a 2-byte length and modified UTF-8, and throws if the encoding
            // exceeds 65535 bytes, in which case no entity is written.
            dos.writeUTF(data_);
            byte[] final_data = baos.toByteArray();
            int len = final_data.length;

            data.writeEntityHeader("cvtz50stats", len);
            data.writeEntityData(final_data, len);
        } catch (Exception e) {
        }
    }
    @Override
    public void restoreEntity(BackupDataInputStream data) {
        String key = data.getKey();
        if (key.equals("cvtz50stats")) {
            try {
                int dataSize = data.size();
                byte[] dataBuf = new byte[dataSize];
                // Reads the whole entity, sized from the backup stream, into one buffer before
                // decoding.
                data.read(dataBuf);
                ByteArrayInputStream bais = new ByteArrayInputStream(dataBuf);
                DataInputStream dis = new DataInputStream(bais);
                String restored_data = dis.readUTF();
                StatsDatabase db = new StatsDatabase(context);
                db.importCsv(restored_data);
                db.close();
            } catch (Exception e) {
            }
        }
    }
    @Override
    public void writeNewStateDescription(ParcelFileDescriptor newState) { }
}
