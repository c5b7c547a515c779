/*
 * Loads downloadable font typefaces through FontsContractCompat and caches them in a 16-entry LRU
 * keyed by request identifier and style. getFontAsync and getFontSync both check the cache first,
 * then run loadFont either on an executor or on the caller thread. loadFont fetches font info,
 * collapses the family result into one status code with resultCodeFrom, builds the Typeface and
 * stores it in the cache. Async requests for the same key share one load: pendingRequests, guarded
 * by lock, holds the waiting callbacks until that load finishes.
 */
package app.fonts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import callback.ResultCallback;

class FontLoader {
    /**
     * Used by getFontSync's timed path, and by getFontAsync when the caller passes no executor.
     */
    private static final ExecutorService executor;
    /**
     * LruCache counts each entry as size 1 by default, so at most 16 typefaces are kept and the
     * least recently used one is evicted.
     */
    static final LruCache<String, Typeface> typefaceCache = new LruCache<>(16);
    static final Object lock = new Object();
    /**
     * Maps a cache key to the callbacks waiting on an in-flight async load; this class reads and
     * writes it only while holding lock.
     */
    static final SimpleArrayMap<String, ArrayList<ResultCallback<LoadResult>>> pendingRequests = new SimpleArrayMap<>();

    static {
        executor = FontExecutors.newExecutor("fonts-androidx", 10, 10000);
    }

    /**
     * Outcome of one load: statusCode 0 means success with a non-null typeface, and any other
     * value is a failure reason with a null typeface.
     */
    static final class LoadResult {
        final Typeface typeface;
        final int statusCode;

        @SuppressLint({"WrongConstant"})
        boolean isSuccess() {
            return this.statusCode == 0;
        }

        @SuppressLint({"WrongConstant"})
        LoadResult(Typeface typeface) {
            this.typeface = typeface;
            this.statusCode = 0;
        }

        LoadResult(int statusCode) {
            this.typeface = null;
            this.statusCode = statusCode;
        }
    }

    /**
     * Joins identifier and style, e.g. identifier "abc" with style 1 gives "abc-1", so the same
     * family in two styles is cached separately.
     */
    private static String createCacheKey(FontRequest request, int style) {
        return request.getIdentifier() + "-" + style;
    }

    /**
     * Collapses a family result into one code, where 0 means every font entry loaded.
     */
    @SuppressLint({"WrongConstant"})
    private static int resultCodeFrom(FontsContractCompat.FontFamilyResult result) {
        int statusCode = result.getStatusCode();
        // Starts at 1 so an OK status with a null or empty font array still reports failure code
        // 1.
        int i = 1;
        if (statusCode == FontsContractCompat.FontFamilyResult.STATUS_OK) {
            FontsContractCompat.FontInfo[] fonts = result.getFonts();
            if (fonts != null && fonts.length != 0) {
                i = 0;
                int length = fonts.length;
                for (int i2 = 0; i2 < length; i2++) {
                    FontsContractCompat.FontInfo fontFile = fonts[i2];
                    // The first entry with a nonzero result code decides: negative codes become
                    // FAIL_REASON_FONT_LOAD_ERROR, positive ones pass through unchanged.
                    if (fontFile.getResultCode() != 0) {
                        int resultCode = fontFile.getResultCode();
                        return resultCode < 0 ? FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR : resultCode;
                    }
                }
            }
            return i;
        } else if (result.getStatusCode() != FontsContractCompat.FontFamilyResult.STATUS_WRONG_CERTIFICATES) {
            return FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR;
        } else {
            return FontRequestCallback.FAIL_REASON_WRONG_CERTIFICATES;
        }
    }

    /**
     * Blocks the calling thread while fetchFonts queries the provider; only a successfully built
     * typeface is cached, so failures are retried on the next request.
     */
    static LoadResult loadFont(String key, Context context, FontRequest request, int style) {
        Typeface typeface = typefaceCache.get(key);
        if (typeface != null) {
            return new LoadResult(typeface);
        }
        try {
            FontsContractCompat.FontFamilyResult fontFamilyResult = FontsContractCompat.fetchFonts(context, null, request);
            int resultCodeFrom = resultCodeFrom(fontFamilyResult);
            if (resultCodeFrom != 0) {
                return new LoadResult(resultCodeFrom);
            }
            // A null typeface from the fetched fonts is reported as a load error rather than
            // cached.
            Typeface loadedTypeface = TypefaceCompat.createFromFontInfo(context, null, fontFamilyResult.getFonts(), style);
            if (loadedTypeface != null) {
                typefaceCache.put(key, loadedTypeface);
                return new LoadResult(loadedTypeface);
            }
            return new LoadResult(FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
        } catch (PackageManager.NameNotFoundException unused) {
            return new LoadResult(FontRequestCallback.FAIL_REASON_PROVIDER_NOT_FOUND);
        }
    }

    /**
     * Returns the typeface only on a cache hit, after invoking the callback synchronously;
     * otherwise returns null and the callback fires later from the load's completion. A null
     * executor selects the shared pool.
     */
    static Typeface getFontAsync(final Context context, final FontRequest request, final int style, Executor executor, final FontCallback callback) {
        final String key = createCacheKey(request, style);
        Typeface typeface = typefaceCache.get(key);
        if (typeface != null) {
            callback.onTypefaceResult(new LoadResult(typeface));
            return typeface;
        }
        ResultCallback<LoadResult> reply = new ResultCallback<LoadResult>() {
            @Override
            public void onResult(LoadResult result) {
                callback.onTypefaceResult(result);
            }
        };
        // Check and insert happen under one lock, so two concurrent callers for the same key
        // cannot both start a load; the second joins the first caller's list.
        synchronized (lock) {
            ArrayList<ResultCallback<LoadResult>> pending = pendingRequests.get(key);
            if (pending != null) {
                // a load for this key is already running, wait for its result
                pending.add(reply);
                return null;
            }
            // The first caller for this key owns the new list and goes on to submit the load.
            ArrayList<ResultCallback<LoadResult>> replies = new ArrayList<>();
            replies.add(reply);
            pendingRequests.put(key, replies);
        }
        Callable<LoadResult> callable = new Callable<LoadResult>() {
            @Override
            public LoadResult call() {
                return FontLoader.loadFont(key, context, request, style);
            }
        };
        // Completion removes the key under the lock before dispatching, so a request arriving
        // afterwards starts a fresh load instead of joining a list nobody will read; callbacks
        // then run outside the lock.
        FontExecutors.execute(executor == null ? FontLoader.executor : executor, callable, new ResultCallback<LoadResult>() {
            @Override
            public void onResult(LoadResult result) {
                ArrayList<ResultCallback<LoadResult>> replies;
                synchronized (lock) {
                    replies = pendingRequests.get(key);
                    if (replies == null) {
                        return;
                    }
                    pendingRequests.remove(key);
                }
                for (int i = 0; i < replies.size(); i++) {
                    replies.get(i).onResult(result);
                }
            }
        });
        return null;
    }

    /**
     * Blocks the caller, always reports through fontCallback and returns the typeface or null;
     * these requests never join or register in pendingRequests.
     */
    static Typeface getFontSync(final Context context, final FontRequest request, FontCallback fontCallback, final int style, final int timeout) {
        final String createCacheKey = createCacheKey(request, style);
        Typeface typeface = typefaceCache.get(createCacheKey);
        if (typeface != null) {
            fontCallback.onTypefaceResult(new LoadResult(typeface));
            return typeface;
        }
        // A timeout of -1 loads on the calling thread with no time limit.
        if (timeout == -1) {
            LoadResult loadFont = loadFont(createCacheKey, context, request, style);
            fontCallback.onTypefaceResult(loadFont);
            return loadFont.typeface;
        }
        Callable<LoadResult> callable = new Callable<LoadResult>() {
            @Override
            public LoadResult call() {
                return FontLoader.loadFont(createCacheKey, context, request, style);
            }
        };
        try {
            // Any other timeout runs the load on the shared executor and waits up to timeout; an
            // interruption while waiting is reported as a load error.
            LoadResult loadResult = FontExecutors.executeSync(executor, callable, timeout);
            fontCallback.onTypefaceResult(loadResult);
            return loadResult.typeface;
        } catch (InterruptedException unused) {
            fontCallback.onTypefaceResult(new LoadResult(FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR));
            return null;
        }
    }
}
