/*
 * Callback interface through which a font load hands back its LoadResult.
 */
package app.fonts;

interface FontCallback {
    void onTypefaceResult(FontLoader.LoadResult result);
}
