package mivomex.gplayer.app.controller;

import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;

import app.model.AlbumData;
import app.model.ArtistData;
import app.model.GenreData;
import app.model.ProgressInfo;
import app.model.SongData;
import app.model.SongInfo;

/**
 * The player state shared by the activity, its fragments and MusicService. Callers reach one
 * instance through BaseApplication.
 */
public final class PlaybackController {
    private ArrayList<SongData> songsList = new ArrayList<>();
    private ArrayList<ArtistData> artists = new ArrayList<>();
    private ArrayList<AlbumData> albums = new ArrayList<>();
    private ArrayList<GenreData> genres = new ArrayList<>();
    /** The play list before shuffling. */
    private ArrayList<SongData> queue = new ArrayList<>();
    private final MutableLiveData<ArrayList<SongData>> playList = new MutableLiveData<>();
    private int songPosition = 0;
    /** 0 off, 1 repeat one, 2 repeat all. */
    private int repeatMode = 0;
    private final MutableLiveData<Boolean> playing = new MutableLiveData<>();
    /** True until the current song is loaded into the player, so a play after a restore loads it. */
    private boolean playerEmpty = true;
    /** Whether a "play this song now" event starts playback. */
    private boolean autoPlay = false;
    private boolean storageGranted = false;
    private final MutableLiveData<Boolean> fromPermissionsState = new MutableLiveData<>();
    /** At home, with no sub-view open. */
    private boolean atHome = true;
    /** Play this song now. */
    private final MutableLiveData<SongInfo> playEvent = new MutableLiveData<>();
    /** A song removed from the queue or the lists. */
    private final MutableLiveData<SongData> removedSong = new MutableLiveData<>();
    /** The last song, restored without playing. */
    private final MutableLiveData<SongInfo> preparedSong = new MutableLiveData<>();
    /** The restore of the last queue and song has finished. */
    private final MutableLiveData<Boolean> songLoaded = new MutableLiveData<>();
    private final MutableLiveData<ProgressInfo> progressInfo = new MutableLiveData<>();
    /** Seek target in milliseconds. */
    private final MutableLiveData<Integer> seekPosition = new MutableLiveData<>();
    /** Accent colour taken from the cover art. */
    private final MutableLiveData<Integer> accentColor = new MutableLiveData<>();
    private final MutableLiveData<String> search = new MutableLiveData<>();
    private String filter = "";
    private final MutableLiveData<Boolean> saved = new MutableLiveData<>();
    private boolean ignored = false;

    public ArrayList<SongData> getSongsList() { return songsList; }
    public void setSongsList(ArrayList<SongData> songs) { songsList = songs; }
    public ArrayList<ArtistData> getArtists() { return artists; }
    public void setArtists(ArrayList<ArtistData> artists) { this.artists = artists; }
    public ArrayList<AlbumData> getAlbums() { return albums; }
    public void setAlbums(ArrayList<AlbumData> albums) { this.albums = albums; }
    public ArrayList<GenreData> getGenres() { return genres; }
    public void setGenres(ArrayList<GenreData> genres) { this.genres = genres; }
    public ArrayList<SongData> getQueue() { return queue; }
    public void setQueue(ArrayList<SongData> queue) { this.queue = queue; }
    public MutableLiveData<ArrayList<SongData>> getPlayList() { return playList; }
    public int getSongPosition() { return songPosition; }
    public void setSongPosition(int index) { songPosition = index; }
    public int getRepeatMode() { return repeatMode; }
    public void setRepeatMode(int mode) { repeatMode = mode; }
    public MutableLiveData<Boolean> getIsPlaying() { return playing; }
    public boolean isPlayerEmpty() { return playerEmpty; }
    public void setPlayerEmpty(boolean empty) { playerEmpty = empty; }
    public boolean isAutoPlay() { return autoPlay; }
    public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }
    public boolean isStorageGranted() { return storageGranted; }
    public void setStorageGranted(boolean granted) { storageGranted = granted; }
    public MutableLiveData<Boolean> getFromPermissionsState() { return fromPermissionsState; }
    public void setAtHome(boolean atHome) { this.atHome = atHome; }
    public MutableLiveData<SongInfo> getPlayEvent() { return playEvent; }
    public MutableLiveData<SongData> getRemovedSong() { return removedSong; }
    public MutableLiveData<SongInfo> getPreparedSong() { return preparedSong; }
    public MutableLiveData<Boolean> getSongLoaded() { return songLoaded; }
    public MutableLiveData<ProgressInfo> getProgressInfo() { return progressInfo; }
    public MutableLiveData<Integer> getSeekPosition() { return seekPosition; }
    public MutableLiveData<Integer> getAccentColor() { return accentColor; }
    public MutableLiveData<String> getSearch() { return search; }
    public String getFilter() { return filter; }
    public void setFilter(String filter) { this.filter = filter; }
    public MutableLiveData<Boolean> getSaved() { return saved; }
    public boolean getIgnored() { return ignored; }
    public void setIgnored(boolean ignored) { this.ignored = ignored; }

    /** Moves to the next song of the play list and plays it; at its last song it does nothing. */
    public void playNext() {
        if (songPosition + 1 < playList.getValue().size()) playAt(songPosition + 1);
    }

    /** Moves to the previous song of the play list and plays it; callers check the bounds. */
    public void playPrevious() { playAt(songPosition - 1); }

    private void playAt(int index) {
        songPosition = index;
        autoPlay = true;
        playEvent.setValue(new SongInfo(playList.getValue().get(index), index));
    }
}
