package app.fonts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.provider.FontRequest;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class FontLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<FontLoader.LoadResult> results = new ArrayList<>();

    @Test
    public void syncLoadAnswersFromTheCache() {
        FontRequest request = new FontRequest("cached.authority", "cached.pkg", "name=Z", Collections.emptyList());
        FontLoader.typefaceCache.put(request.getIdentifier() + "-" + Typeface.NORMAL, Typeface.MONOSPACE);
        assertEquals(Typeface.MONOSPACE, FontLoader.getFontSync(context, request, results::add, Typeface.NORMAL, -1));
        assertEquals(0, results.get(0).statusCode);
    }

    @Test
    public void missingProviderGivesNotFound() {
        FontRequest request = new FontRequest("no.such.authority", "no.such.pkg", "name=X", Collections.emptyList());
        assertNull(FontLoader.getFontSync(context, request, results::add, Typeface.BOLD, 1000));
        assertEquals(-1, results.get(0).statusCode);
    }

    @Test
    public void asyncLoadIsSharedByWaitingCallers() throws Exception {
        FontRequest request = new FontRequest("gone.authority", "gone.pkg", "name=Y", Collections.emptyList());
        assertNull(FontLoader.getFontAsync(context, request, Typeface.ITALIC, null, results::add));
        assertNull(FontLoader.getFontAsync(context, request, Typeface.ITALIC, null, results::add));
        for (int i = 0; i < 100 && results.size() < 2; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, results.size());
        assertEquals(-1, results.get(0).statusCode);
        assertEquals(0, FontLoader.pendingRequests.size());
    }
}
