/*
 * Static helpers for the media code: bitmap scaling, two time formats, deleting a MediaStore row,
 * random ids and UTC time stamps. None of them keeps state between calls. INSTANCE gives callers
 * such as MediaRepository an object to reach them through.
 */
package app.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import kotlin.jvm.internal.Intrinsics;
import kotlin.random.Random;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class MediaUtils {
    public static final MediaUtils INSTANCE;

    /**
     * Ratio is width over height: 400x200 with maxDimension 100 gives ratio 2, so 100x50, while
     * 200x400 gives ratio 0.5, so 50x100. A square keeps both sides at maxDimension. Scaling uses
     * filtering.
     */
    public static Bitmap scaleBitmap(Bitmap image, int maxDimension) {
        Intrinsics.checkParameterIsNotNull(image, "image");
        int originalWidth = image.getWidth();
        int originalHeight = image.getHeight();
        float ratio = (float)originalWidth / originalHeight;
        // Keeps the aspect ratio, with the longer side at maxDimension
        int height = ratio > 1 ? (int)(maxDimension / ratio) : maxDimension;
        int width = ratio > 1 ? maxDimension : (int)(maxDimension * ratio);
        Bitmap scaleImage = Bitmap.createScaledBitmap(image, width, height, true);
        Intrinsics.checkExpressionValueIsNotNull(scaleImage, "Bitmap.createScaledBitma…age, width, height, true)");
        return scaleImage;
    }

    /**
     * Minutes are not folded into hours and both parts are padded to two digits: 125000 ms gives
     * "02:05", and 3725000 gives "62:05". Negative input returns "0" instead of a time.
     */
    public static String formatDuration(long duration) {
        if (duration < 0) {
            return "0";
        } else {
            long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
            // Subtracting the whole minutes leaves the sub-minute milliseconds, and toSeconds
            // truncates them, so 5999 ms shows as 05.
            long remainder = duration - TimeUnit.MINUTES.toMillis(minutes);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(remainder);
            String minutesStr;
            if (minutes < 10) {
                minutesStr = "0" + minutes;
            } else {
                minutesStr = "" + minutes;
            }

            String secondsStr;
            if (seconds < 10) {
                secondsStr = "0" + seconds;
            } else {
                secondsStr = "" + seconds;
            }

            return minutesStr + ":" + secondsStr;
        }
    }

    /**
     * Finds the audio row by its exact _data path and deletes the first match by id. Returns true
     * whenever a row was found, whatever delete reports, and false when nothing matches. A null
     * cursor throws a NullPointerException.
     */
    public static boolean deleteFromMediaStore(Context ctx, String filePath) {
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        Intrinsics.checkParameterIsNotNull(filePath, "filePath");
        String[] projection = new String[]{"_id"};
        String selection = "_data = ?";
        String[] selectionArgs = new String[]{filePath};
        ContentResolver resolver = ctx.getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, null);
        if (cursor == null) {
            Intrinsics.throwNpe();
        }

        boolean deleted;
        if (cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            Uri where = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            resolver.delete(where, null, null);
            cursor.close();
            deleted = true;
        } else {
            cursor.close();
            deleted = false;
        }

        return deleted;
    }

    /**
     * Hours appear only when non-zero, and minutes are zero-padded only after hours. 3725000 gives
     * "1:02:05", and 65000 gives "1:05".
     */
    public static String formatPlaybackTime(long duration) {
        int hours = (int)(duration / 3600000);
        long remaining = duration % 3600000;
        // remaining is below 3600000, so casting it to int before dividing loses nothing.
        int minutes = (int)remaining / 60000;
        long remaining2 = remaining % 60000;
        int seconds = (int)remaining2 / 1000;
        StringBuilder builder = new StringBuilder();
        String part;
        if (hours > 0) {
            part = hours + ":";
        } else {
            part = "";
        }

        builder.append(part);
        builder.append(hours > 0 && minutes < 10 ? "0" + minutes : "" + minutes);
        builder.append(':');
        if (seconds < 10) {
            part = "0" + seconds;
        } else {
            part = "" + seconds;
        }

        builder.append(part);
        return builder.toString();
    }

    /**
     * Both bounds are inclusive, so results run from 10 to 100000, and repeats are possible.
     */
    public static int randomId() {
        return RangesKt.random(new IntRange(10, 100000), Random.Default);
    }

    /**
     * The analytics events' time stamp, now, in UTC. SimpleDateFormat fills SSSSSS with
     * milliseconds padded to six digits, so 42 ms prints as 000042.
     */
    public static String utcTimeStamp() {
        // A new formatter on each call keeps SimpleDateFormat, which is not thread-safe, from
        // being shared between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'");
        // Without this the device's default zone would be used while the literal Z still marked
        // the time as UTC.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private MediaUtils() {
    }

    static {
        INSTANCE = new MediaUtils();
    }
}
