// Stand-in for Google Play Licensing (LVL, not served by Maven Central) under the name the app calls.
// ServerManagedPolicy.
package y0;

import android.content.Context;

public class i_2 extends j_2 {
    public i_2(Context context, a_2 obfuscator) {
    }
}
