// Stand-in for a font provider app (another program, which serves downloadable fonts to others): a
// ContentProvider that serves one font, fonts/AndroidClock.ttf from the class path (Robolectric's
// native runtime jar), under the name "AndroidClock". It answers androidx.core's fonts query
// ("query = ?" with "name=AndroidClock") with that font's row, and opens the font's file.
package fontprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FontProviderStandIn extends ContentProvider {
    private static final String[] COLUMNS = {"_id", "file_id", "font_ttc_index", "font_variation_settings",
            "font_weight", "font_italic", "result_code"};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        if (selectionArgs != null && selectionArgs.length == 1 && "name=AndroidClock".equals(selectionArgs[0])) {
            cursor.addRow(new Object[] {1, 1, 0, null, 400, 0, 0});
        }
        return cursor;
    }

    // content://<authority>/file/1 is the font's file, copied from the class path to a file once.
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (ContentUris.parseId(uri) != 1) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(getContext().getCacheDir(), "AndroidClock.ttf");
        if (!file.exists()) {
            try (InputStream in = FontProviderStandIn.class.getClassLoader().getResourceAsStream("fonts/AndroidClock.ttf")) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "font/ttf";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
