package com.nx.android.appstate

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.nx.android.data.Driver
import com.nx.android.data.Drivers

/**
 * Owns the list of available `drivers` + [refresh] + [ensureShipped].
 */
class DriverState {
    /**
     * Compose state, so replacing the list in refresh recomposes readers; only this class assigns
     * it.
     */
    var drivers: List<Driver> by mutableStateOf(emptyList()); private set

    fun refresh(context: Context) {
        drivers = Drivers.list(context)
    }

    /** Seeds the shipped drivers via [Drivers.ensureShipped]. */
    fun ensureShipped(context: Context) { Drivers.ensureShipped(context) }
}
