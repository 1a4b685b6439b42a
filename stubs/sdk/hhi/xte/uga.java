// Stand-in for the unidentified obfuscated third-party class hhi.xte.uga called at start-up: does nothing.
package hhi.xte;

import android.content.Context;

public class uga {
    public static void a(Context context) {
    }
}
