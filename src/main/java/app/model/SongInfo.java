/*
 * Serializable pairing of a song with an int position, compared and hashed over both.
 */
package app.model;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class SongInfo implements Serializable {
    private SongData songData;
    private int songPosition;

    public SongInfo() {
        // Mask 3 defaults both arguments, giving a SongData with zero ids and empty strings at
        // position 0.
        this(null, 0, 3, null);
    }

    public SongInfo(SongData songData, int songPosition) {
        // A null song is rejected, so getSongData returns a non-null value for objects built
        // through these constructors.
        Intrinsics.checkParameterIsNotNull(songData, "songData");
        this.songData = songData;
        this.songPosition = songPosition;
    }

    public final SongData getSongData() {
        return this.songData;
    }

    public final int getSongPosition() {
        return this.songPosition;
    }

    public int hashCode() {
        SongData songData = this.songData;
        int songDataHash = 0;
        if (songData != null) {
            songDataHash = songData.hashCode();
        }
        // Song hash times 31 plus position; for example, position 4 adds 4 to 31 times the
        // SongData hash, which itself covers all seven song fields.
        return (songDataHash * 31) + this.songPosition;
    }

    public String toString() {
        return "SongInfo(songData=" + this.songData + ", songPosition=" + this.songPosition + ")";
    }

    // Fills in defaults for the arguments whose bit is set in mask.
    public SongInfo(SongData songData, int songPosition, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? new SongData(0L, 0L, "", "", "", "", "") : songData, (mask & 2) != 0 ? 0 : songPosition);
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            // Song comparison delegates to SongData.equals, so row and playlist ids count too.
            if ((obj instanceof SongInfo) && Intrinsics.areEqual(this.songData, ((SongInfo) obj).songData) && this.songPosition == ((SongInfo) obj).songPosition) {
                return true;
            }
            return false;
        }
        return true;
    }
}
