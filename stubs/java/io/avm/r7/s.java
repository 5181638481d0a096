package io.avm.r7;

import android.app.Activity;

/** Stand-in for an outside SDK's hook that GameActivity calls at its start: does nothing. */
public final class s {
    private s() {}

    public static void g(Activity activity) {}
}
