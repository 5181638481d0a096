package com.nx.android.game

import android.view.KeyEvent

/** Volume keys stay with the system; every other key is forwarded to the game. */
fun forwardsKeyToGame(keyCode: Int): Boolean =
    keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
        keyCode != KeyEvent.KEYCODE_VOLUME_MUTE
