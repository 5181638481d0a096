/*
 * The stand-in phone (a device, not the app): its toasts can be shown from any thread. On Android,
 * composition coroutines resume on the main thread; the desktop Compose host that shows the app here
 * resumes them on worker threads, where Toast finds no Looper.
 */
package com.nx.android.phone;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class PhoneToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        if (Looper.myLooper() == null) Looper.prepare();
        return ShadowToast.makeText(context, text, duration);
    }
}
