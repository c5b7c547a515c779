// Stand-in for Google Play Licensing (LVL, not served by Maven Central) under the name the app calls.
// StrictPolicy: keeps the last server response.
package y0;

public class j_2 {
    int lastResponse;

    /** processServerResponse. */
    public void b(int response, Object rawData) {
        lastResponse = response;
    }
}
