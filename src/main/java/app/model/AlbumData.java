/*
 * Serializable album record holding an id, name, cover art string, artist and song count, compared
 * field by field. The no-argument constructor fills every field through the mask constructor. The
 * song count is the one field that can change after construction, so changing it also shifts the
 * hash and equality of the object.
 */
package app.model;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class AlbumData implements Serializable {
    private final int albumId;
    /**
     * Not final: setAlbumSongCount replaces it, which changes hashCode and equals, so keep an
     * instance out of hash keys while changing it.
     */
    private int albumSongCount;
    private final String albumName;
    private final String albumCoverArt;
    private final String albumArtist;

    public AlbumData() {
        // Mask 31 is bits 1, 2, 4, 8 and 16, so all five arguments take defaults: id 0, an empty
        // name, cover art and artist, and count 0.
        this(0, null, null, null, 0, 31, null);
    }

    /**
     * Rejects a null name, cover art or artist through Intrinsics before storing anything; id and
     * count accept any int.
     */
    public AlbumData(int albumId, String albumName, String albumCoverArt, String albumArtist, int albumSongCount) {
        Intrinsics.checkParameterIsNotNull(albumName, "albumName");
        Intrinsics.checkParameterIsNotNull(albumCoverArt, "albumCoverArt");
        Intrinsics.checkParameterIsNotNull(albumArtist, "albumArtist");
        this.albumId = albumId;
        this.albumName = albumName;
        this.albumCoverArt = albumCoverArt;
        this.albumArtist = albumArtist;
        this.albumSongCount = albumSongCount;
    }

    /**
     * The componentN methods return fields in constructor order; component1 is the only accessor
     * for albumId.
     */
    public final int component1() {
        return this.albumId;
    }

    public final String component2() {
        return this.albumName;
    }

    public final String component3() {
        return this.albumCoverArt;
    }

    public final String component4() {
        return this.albumArtist;
    }

    public final int component5() {
        return this.albumSongCount;
    }

    public final int getAlbumSongCount() {
        return this.albumSongCount;
    }

    /**
     * Folds fields in constructor order as hash = hash * 31 + field; for example, id 2 gives 62
     * before the name's hash is added.
     */
    public int hashCode() {
        int nameHash;
        int coverArtHash;
        int artistHash;
        int idPart = this.albumId * 31;
        String name = this.albumName;
        if (name != null) {
            nameHash = name.hashCode();
        } else {
            nameHash = 0;
        }
        int withName = (idPart + nameHash) * 31;
        String coverArt = this.albumCoverArt;
        if (coverArt != null) {
            coverArtHash = coverArt.hashCode();
        } else {
            coverArtHash = 0;
        }
        int withCoverArt = (withName + coverArtHash) * 31;
        String artist = this.albumArtist;
        if (artist != null) {
            artistHash = artist.hashCode();
        } else {
            artistHash = 0;
        }
        int withArtist = (withCoverArt + artistHash) * 31;
        return withArtist + this.albumSongCount;
    }

    public String toString() {
        return "AlbumData(albumId=" + this.albumId + ", albumName=" + this.albumName + ", albumCoverArt=" + this.albumCoverArt + ", albumArtist=" + this.albumArtist + ", albumSongCount=" + this.albumSongCount + ")";
    }

    public final void setAlbumSongCount(int albumSongCount) {
        this.albumSongCount = albumSongCount;
    }

    // Fills in defaults for the arguments whose bit is set in mask.
    public AlbumData(int albumId, String albumName, String albumCoverArt, String albumArtist, int albumSongCount, int mask, DefaultConstructorMarker marker) {
        // Each bit selects one argument in constructor order; for example, mask 6 defaults only
        // the name and cover art to empty strings and keeps the rest.
        this((mask & 1) != 0 ? 0 : albumId, (mask & 2) != 0 ? "" : albumName, (mask & 4) != 0 ? "" : albumCoverArt, (mask & 8) != 0 ? "" : albumArtist, (mask & 16) != 0 ? 0 : albumSongCount);
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if ((obj instanceof AlbumData) && this.albumId == ((AlbumData) obj).albumId && Intrinsics.areEqual(this.albumName, ((AlbumData) obj).albumName) && Intrinsics.areEqual(this.albumCoverArt, ((AlbumData) obj).albumCoverArt) && Intrinsics.areEqual(this.albumArtist, ((AlbumData) obj).albumArtist) && this.albumSongCount == ((AlbumData) obj).albumSongCount) {
                return true;
            }
            return false;
        }
        return true;
    }

    public final String getAlbumArtist() {
        return this.albumArtist;
    }

    public final String getAlbumCoverArt() {
        return this.albumCoverArt;
    }

    public final String getAlbumName() {
        return this.albumName;
    }
}
