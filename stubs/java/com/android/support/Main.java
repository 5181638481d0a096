package com.android.support;

import android.content.Context;

/** Stand-in for an outside SDK's entry point that GameActivity calls at its start: does nothing. */
public final class Main {
    private Main() {}

    public static void Start(Context context) {}
}
