// Stand-in for Google Play Licensing (LVL, not served by Maven Central) under the name the app calls.
// LicenseCheckerCallback: b = dontAllow, c = allow, d = applicationError, a = finished.
package y0;

public interface d_2 {
    void a();

    void b(int reason);

    void c(int reason);

    void d(int errorCode);
}
