// Stand-in for Google Play Licensing (LVL, not served by Maven Central) under the name the app calls.
// LicenseChecker: its check always answers "not licensed".
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import y0.d_2;
import y0.j_2;

public class b_2 {
    /** Policy.NOT_LICENSED. */
    public static final int NOT_LICENSED = 561;

    public final j_2 d;

    /**
     * Context and key go unused; LicenseChecker decodes the key, throwing on a bad one.
     */
    public b_2(Context context, j_2 policy, String encodedPublicKey) {
        this.d = policy;
    }

    /** checkAccess: there is no licensing server here, so the answer is always NOT_LICENSED. */
    public void g(final d_2 callback, boolean secondary, String tag) {
        d.b(NOT_LICENSED, null);
        new Handler(Looper.getMainLooper()).post(() -> callback.b(NOT_LICENSED));
    }

    /** onDestroy. */
    public void n() {
    }
}
