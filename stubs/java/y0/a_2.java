// Stand-in for Google Play Licensing (LVL, not served by Maven Central) under the name the app calls.
// AESObfuscator: nothing is stored, so it keeps nothing.
package y0;

public class a_2 {
    public a_2(byte[] salt, String applicationId, String deviceId) {
    }
}
