/*
 * Plain JUnit tests, without Robolectric, cover MediaUtils' time formatters. formatDuration gives
 * zero-padded minutes and seconds with no hours field. formatPlaybackTime shows hours only from
 * one hour up.
 */
package mivomex.gplayer.app;

import app.media.MediaUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MediaUtilsTest {
    @Test
    public void durationsAreMinutesAndSecondsWithNoHoursAndNegativeIsZero() {
        assertEquals("00:00", MediaUtils.formatDuration(0));
        assertEquals("03:35", MediaUtils.formatDuration(215000));
        assertEquals("62:05", MediaUtils.formatDuration(3725000));
        // A negative duration yields "0", not a time.
        assertEquals("0", MediaUtils.formatDuration(-1));
    }

    @Test
    public void playbackTimeShowsHoursOnlyWhenThereAreAny() {
        // 999 ms is cut down to 0 s, so playback time does not round up.
        assertEquals("0:00", MediaUtils.formatPlaybackTime(999));
        assertEquals("1:05", MediaUtils.formatPlaybackTime(65000));
        assertEquals("10:00", MediaUtils.formatPlaybackTime(600000));
        // 3725000 ms is 1 h 2 min 5 s, so the hours field appears and the minutes are padded.
        assertEquals("1:02:05", MediaUtils.formatPlaybackTime(3725000));
    }
}
