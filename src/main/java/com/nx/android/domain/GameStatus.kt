package com.nx.android.domain

/**
 * A Library row's status: not ported, a port in flight, or ported.
 */
enum class GameStatus { NOT_PORTED, PORTING, DONE }
