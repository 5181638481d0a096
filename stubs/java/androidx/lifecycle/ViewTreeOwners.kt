package androidx.lifecycle

import android.view.View

/** Stand-ins for androidx.lifecycle's view-tree owners: the owner is kept as a tag on the view. */
object ViewTreeLifecycleOwner {
    @JvmStatic
    fun set(view: View, owner: LifecycleOwner?) = view.setTag(0x7f0a0001, owner)
}

object ViewTreeViewModelStoreOwner {
    @JvmStatic
    fun set(view: View, owner: ViewModelStoreOwner?) = view.setTag(0x7f0a0002, owner)
}
