/*
 * Immutable serializable genre record of a long id and a non-null name, equal when both match.
 */
package app.model;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class GenreData implements Serializable {
    private final long genreId;
    private final String genreName;

    public GenreData(long genreId, String genreName) {
        Intrinsics.checkParameterIsNotNull(genreName, "genreName");
        this.genreId = genreId;
        this.genreName = genreName;
    }

    public final long component1() {
        return this.genreId;
    }

    public final String component2() {
        return this.genreName;
    }

    public final long getGenreId() {
        return this.genreId;
    }

    public final String getGenreName() {
        return this.genreName;
    }

    /**
     * The long id is folded to an int by XORing its high and low 32 bits; for example, id 1 gives
     * 1, times 31 is 31, and then the name's hash is added.
     */
    public int hashCode() {
        int nameHash;
        long id = this.genreId;
        int idPart = ((int) (id ^ (id >>> 32))) * 31;
        String name = this.genreName;
        if (name != null) {
            nameHash = name.hashCode();
        } else {
            nameHash = 0;
        }
        return idPart + nameHash;
    }

    public String toString() {
        return "GenreData(genreID=" + this.genreId + ", genreName=" + this.genreName + ")";
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            // Ids compare as full longs, so two ids that differ only in their high bits still make
            // genres unequal even if their hashes collide.
            if ((obj instanceof GenreData) && this.genreId == ((GenreData) obj).genreId && Intrinsics.areEqual(this.genreName, ((GenreData) obj).genreName)) {
                return true;
            }
            return false;
        }
        return true;
    }
}
