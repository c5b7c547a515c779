/*
 * Tests FontLoader under Robolectric against a font provider installed before each test. The
 * provider is registered under the request's authority, and its package is signed with CERT, the
 * same bytes the request lists as its certificate. One test loads synchronously and expects a
 * typeface with status 0. Another asks for an authority that nobody serves and expects null with
 * status -1. The last starts two identical asynchronous loads and checks that both callbacks
 * arrive with status 0 and a typeface, and that FontLoader.pendingRequests is empty afterwards.
 */
package app.fonts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.graphics.Typeface;

import androidx.core.provider.FontRequest;
import fontprovider.FontProviderStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class FontLoaderTest {
    /**
     * Used both as the package's signature and as the request's only certificate, so the two match
     * byte for byte.
     */
    private static final byte[] CERT = "font provider stand-in".getBytes(StandardCharsets.US_ASCII);
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Collects every LoadResult passed to the callbacks, in arrival order.
     */
    private final List<FontLoader.LoadResult> results = new ArrayList<>();
    /**
     * The authority, package and certificate agree with what installFontProvider registers.
     */
    private final FontRequest request = new FontRequest("fontprovider.standin", "fontprovider", "name=AndroidClock",
            Collections.singletonList(Collections.singletonList(CERT)));

    // The font provider app is installed, signed, with its provider under its authority.
    @Before
    public void installFontProvider() {
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "fontprovider.standin";
        provider.packageName = "fontprovider";
        provider.name = FontProviderStandIn.class.getName();
        // Creating the provider with this ProviderInfo attaches it under the authority, so content
        // resolver queries reach it.
        Robolectric.buildContentProvider(FontProviderStandIn.class).create(provider);
        PackageInfo app = new PackageInfo();
        app.packageName = "fontprovider";
        app.signatures = new Signature[] {new Signature(CERT)};
        app.providers = new ProviderInfo[] {provider};
        // Installing the package lets the package manager resolve the provider and check its
        // signature.
        shadowOf(context.getPackageManager()).installPackage(app);
    }

    @Test
    public void syncLoadGivesTheProvidersFont() {
        assertNotNull(FontLoader.getFontSync(context, request, results::add, Typeface.NORMAL, -1));
        // The callback has already run when getFontSync returns, since results is read right
        // after.
        assertEquals(0, results.get(0).statusCode);
    }

    @Test
    public void missingProviderGivesNotFound() {
        // An unknown authority and package with no certificates, so nothing can resolve.
        FontRequest request = new FontRequest("no.such.authority", "no.such.pkg", "name=X", Collections.emptyList());
        assertNull(FontLoader.getFontSync(context, request, results::add, Typeface.BOLD, 1000));
        assertEquals(-1, results.get(0).statusCode);
    }

    @Test
    public void asyncLoadIsSharedByWaitingCallers() throws Exception {
        // Both calls return null at once, and the typefaces arrive through the callback.
        assertNull(FontLoader.getFontAsync(context, request, Typeface.ITALIC, null, results::add));
        assertNull(FontLoader.getFontAsync(context, request, Typeface.ITALIC, null, results::add));
        // Polls up to 100 times at 20 ms, about 2 s in all, idling the main looper each round so
        // results posted to it are delivered.
        for (int i = 0; i < 100 && results.size() < 2; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, results.size());
        for (FontLoader.LoadResult result : results) {
            assertEquals(0, result.statusCode);
            assertNotNull(result.typeface);
        }
        // Once both callbacks have run, no request is left pending.
        assertEquals(0, FontLoader.pendingRequests.size());
    }
}
