package com.nx.android.data

/** Metadata describing a driver: its name, version, vendor and library. */
data class DriverMeta(val name: String, val version: String, val vendor: String, val library: String)
