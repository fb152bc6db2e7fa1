package app.model;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

/** Also the row of a song saved in a playlist (AppDatabase). */
@Entity
public final class SongData implements Serializable {
    /**
     * With autoGenerate, Room treats an id of 0 as unset and assigns a fresh one on insert, which
     * is why the defaults use 0.
     */
    @PrimaryKey(autoGenerate = true)
    private long id;
    /**
     * Changed through setPlaylistId; because it feeds equals and hashCode, the object's hash moves
     * with it.
     */
    private long playlistId;
    private String songTitle;
    private String songArtist;
    private String songPath;
    private String songAlbum;
    /**
     * Duration is held as text rather than a number, so ordering or arithmetic needs parsing
     * first.
     */
    private String songDuration;

    @Ignore
    public SongData() {
        // Mask 127 is bits 1 through 64, so all seven arguments take defaults: both ids 0 and
        // every string empty.
        this(0L, 0L, null, null, null, null, null, 127, null);
    }

    /**
     * All five strings are null-checked through Intrinsics before any field is set, so a failing
     * call leaves no partial object.
     */
    public SongData(long id, long playlistId, String songTitle, String songArtist, String songPath, String songAlbum, String songDuration) {
        Intrinsics.checkParameterIsNotNull(songTitle, "songTitle");
        Intrinsics.checkParameterIsNotNull(songArtist, "songArtist");
        Intrinsics.checkParameterIsNotNull(songPath, "songPath");
        Intrinsics.checkParameterIsNotNull(songAlbum, "songAlbum");
        Intrinsics.checkParameterIsNotNull(songDuration, "songDuration");
        this.id = id;
        this.playlistId = playlistId;
        this.songTitle = songTitle;
        this.songArtist = songArtist;
        this.songPath = songPath;
        this.songAlbum = songAlbum;
        this.songDuration = songDuration;
    }

    public final long component1() {
        return this.id;
    }

    public final long component2() {
        return this.playlistId;
    }

    public final String component3() {
        return this.songTitle;
    }

    public final String component4() {
        return this.songArtist;
    }

    public final String component5() {
        return this.songPath;
    }

    public final String component6() {
        return this.songAlbum;
    }

    public final String component7() {
        return this.songDuration;
    }

    public final long getId() {
        return this.id;
    }

    public final long getPlaylistId() {
        return this.playlistId;
    }

    public final String getSongAlbum() {
        return this.songAlbum;
    }

    public final String getSongArtist() {
        return this.songArtist;
    }

    public final String getSongDuration() {
        return this.songDuration;
    }

    public final String getSongPath() {
        return this.songPath;
    }

    public final String getSongTitle() {
        return this.songTitle;
    }

    public int hashCode() {
        long id = this.id;
        long playlistId = this.playlistId;
        // Each long is folded by XORing its high and low halves, and then fields are combined as
        // hash * 31 + field in constructor order.
        int result = ((((int) (id ^ (id >>> 32))) * 31) + ((int) (playlistId ^ (playlistId >>> 32)))) * 31;
        String title = this.songTitle;
        result = (result + (title != null ? title.hashCode() : 0)) * 31;
        String artist = this.songArtist;
        result = (result + (artist != null ? artist.hashCode() : 0)) * 31;
        String path = this.songPath;
        result = (result + (path != null ? path.hashCode() : 0)) * 31;
        String album = this.songAlbum;
        result = (result + (album != null ? album.hashCode() : 0)) * 31;
        String duration = this.songDuration;
        return result + (duration != null ? duration.hashCode() : 0);
    }

    public String toString() {
        return "SongData(id=" + this.id + ", playlistId=" + this.playlistId + ", songTitle=" + this.songTitle + ", songArtist=" + this.songArtist + ", songPath=" + this.songPath + ", songAlbum=" + this.songAlbum + ", songDuration=" + this.songDuration + ")";
    }

    public final void setPlaylistId(long playlistId) {
        this.playlistId = playlistId;
    }

    // Fills in defaults for the arguments whose bit is set in mask.
    @Ignore
    public SongData(long id, long playlistId, String songTitle, String songArtist, String songPath, String songAlbum, String songDuration, int mask, DefaultConstructorMarker marker) {
        // Bits map to arguments in order: 1 id, 2 playlistId, 4 title, 8 artist, 16 path, 32
        // album, 64 duration.
        this((mask & 1) != 0 ? 0L : id, (mask & 2) != 0 ? 0L : playlistId, (mask & 4) != 0 ? "" : songTitle, (mask & 8) != 0 ? "" : songArtist, (mask & 16) != 0 ? "" : songPath, (mask & 32) != 0 ? "" : songAlbum, (mask & 64) != 0 ? "" : songDuration);
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            // Two copies of a song that differ only in row id or playlist id are not equal.
            if ((obj instanceof SongData) && this.id == ((SongData) obj).id && this.playlistId == ((SongData) obj).playlistId && Intrinsics.areEqual(this.songTitle, ((SongData) obj).songTitle) && Intrinsics.areEqual(this.songArtist, ((SongData) obj).songArtist) && Intrinsics.areEqual(this.songPath, ((SongData) obj).songPath) && Intrinsics.areEqual(this.songAlbum, ((SongData) obj).songAlbum) && Intrinsics.areEqual(this.songDuration, ((SongData) obj).songDuration)) {
                return true;
            }
            return false;
        }
        return true;
    }
}
