package com.nx.android;

import android.content.Context;

import com.nx.android.data.Driver;
import com.nx.android.data.Drivers;
import com.nx.android.domain.PackEnv;

import java.io.File;
import java.io.InputStream;

import kotlin.ResultKt;

final class TerminatorBridge {
    /** Installs a driver from [archive]; throws if the install result is a failure. */
    static Driver install(Context context, InputStream archive) {
        Object result = Drivers.INSTANCE.install(context, archive);
        // The returned object holds either the Driver or a failure; this must run before the cast,
        // which would otherwise fail on a failure value.
        ResultKt.throwOnFailure(result);
        return (Driver) result;
    }

    /** Sets [driver] as the driver for [pack], keeping its current first value. */
    static void setDriver(File pack, String driver) {
        PackEnv env = PackEnv.INSTANCE;
        env.set(pack, env.current(pack).getFirst(), driver);
    }
}
