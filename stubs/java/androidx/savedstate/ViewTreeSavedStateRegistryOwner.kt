package androidx.savedstate

import android.view.View

/** Stand-in for androidx.savedstate's view-tree owner: the owner is kept as a tag on the view. */
object ViewTreeSavedStateRegistryOwner {
    @JvmStatic
    fun set(view: View, owner: SavedStateRegistryOwner?) = view.setTag(0x7f0a0003, owner)
}
