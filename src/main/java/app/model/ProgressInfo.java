/*
 * Immutable snapshot of a progress value, its maximum and a time string, with value equality over
 * all three.
 */
package app.model;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ProgressInfo {
    private final int max;
    private final int progress;
    private final String time;

    public ProgressInfo() {
        // Mask 7 sets bits 1, 2 and 4, so progress and max default to 0 and time to an empty
        // string.
        this(0, 0, null, 7, null);
    }

    /**
     * Argument order is progress then max, though the fields are declared max first; only time is
     * null-checked, and no bound ties progress to max.
     */
    public ProgressInfo(int progress, int max, String time) {
        Intrinsics.checkParameterIsNotNull(time, "time");
        this.progress = progress;
        this.max = max;
        this.time = time;
    }

    public final int getMax() {
        return this.max;
    }

    public final int getProgress() {
        return this.progress;
    }

    public final String getTime() {
        return this.time;
    }

    public int hashCode() {
        int timeHash;
        // Progress 5 and max 10 give ((5 * 31) + 10) * 31 = 5115, and the time hash is then added
        // to that.
        int result = ((this.progress * 31) + this.max) * 31;
        String time = this.time;
        if (time != null) {
            timeHash = time.hashCode();
        } else {
            timeHash = 0;
        }
        return result + timeHash;
    }

    public String toString() {
        return "ProgressInfo(progress=" + this.progress + ", max=" + this.max + ", time=" + this.time + ")";
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if ((obj instanceof ProgressInfo) && this.progress == ((ProgressInfo) obj).progress && this.max == ((ProgressInfo) obj).max && Intrinsics.areEqual(this.time, ((ProgressInfo) obj).time)) {
                return true;
            }
            return false;
        }
        return true;
    }

    // Fills in defaults for the arguments whose bit is set in mask.
    public ProgressInfo(int progress, int max, String time, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? 0 : progress, (mask & 2) != 0 ? 0 : max, (mask & 4) != 0 ? "" : time);
    }
}
