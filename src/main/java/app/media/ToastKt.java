package app.media;

import android.content.Context;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;

public final class ToastKt {
    public static final void showToast(Context $this$showToast, String message) {
        // Both arguments must be non-null, or this throws before any toast is shown.
        Intrinsics.checkParameterIsNotNull($this$showToast, "$this$showToast");
        Intrinsics.checkParameterIsNotNull(message, "message");
        // Duration 0 is Toast.LENGTH_SHORT.
        Toast.makeText($this$showToast, message, 0).show();
    }

}
