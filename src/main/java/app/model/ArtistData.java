/*
 * Immutable serializable artist record of id, name, song count and album count, compared and
 * hashed over all four fields.
 */
package app.model;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class ArtistData implements Serializable {
    private final int albumCount;
    private final int artistId;
    private final String artistName;
    private final int songCount;

    /**
     * Only artistName is checked for null; the counts are stored as given, with no range check.
     */
    public ArtistData(int artistId, String artistName, int songCount, int albumCount) {
        Intrinsics.checkParameterIsNotNull(artistName, "artistName");
        this.artistId = artistId;
        this.artistName = artistName;
        this.songCount = songCount;
        this.albumCount = albumCount;
    }

    public final int component1() {
        return this.artistId;
    }

    public final String component2() {
        return this.artistName;
    }

    public final int component3() {
        return this.songCount;
    }

    /**
     * albumCount has no getter of its own and is read only through component4.
     */
    public final int component4() {
        return this.albumCount;
    }

    public final int getArtistId() {
        return this.artistId;
    }

    public final String getArtistName() {
        return this.artistName;
    }

    public final int getArtistSongCount() {
        return this.songCount;
    }

    /**
     * Order is id, name, song count, album count, each step multiplying by 31; for example, id 1
     * with name hash n, 3 songs and 2 albums gives ((31 + n) * 31 + 3) * 31 + 2.
     */
    public int hashCode() {
        int nameHash;
        int idPart = this.artistId * 31;
        String name = this.artistName;
        if (name != null) {
            nameHash = name.hashCode();
        } else {
            nameHash = 0;
        }
        return ((((idPart + nameHash) * 31) + this.songCount) * 31) + this.albumCount;
    }

    /**
     * Labels differ from the field names: artistID, artistSongCount and numberOfAlbums.
     */
    public String toString() {
        return "ArtistData(artistID=" + this.artistId + ", artistName=" + this.artistName + ", artistSongCount=" + this.songCount + ", numberOfAlbums=" + this.albumCount + ")";
    }

    /**
     * Ids and counts compare by value, and the name compares through Intrinsics.areEqual.
     */
    public boolean equals(Object obj) {
        if (this != obj) {
            if ((obj instanceof ArtistData) && this.artistId == ((ArtistData) obj).artistId && Intrinsics.areEqual(this.artistName, ((ArtistData) obj).artistName) && this.songCount == ((ArtistData) obj).songCount && this.albumCount == ((ArtistData) obj).albumCount) {
                return true;
            }
            return false;
        }
        return true;
    }
}
