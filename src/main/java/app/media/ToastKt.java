/*
 * Shows a message in a short Android toast; a null context or message throws before any toast is
 * made.
 */
package app.media;

import android.content.Context;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;

public final class ToastKt {
    public static final void showToast(Context context, String message) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(message, "message");
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

}
