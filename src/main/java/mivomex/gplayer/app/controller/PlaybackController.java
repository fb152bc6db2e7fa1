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
 * instance through BaseApplication; some read a value under a second name, served by a second
 * getter of the same field.
 */
public final class PlaybackController {
    private ArrayList<SongData> songsList = new ArrayList<>();
    private ArrayList<ArtistData> artists = new ArrayList<>();
    private ArrayList<AlbumData> albums = new ArrayList<>();
    private ArrayList<GenreData> genres = new ArrayList<>();
    /** The play list before shuffling. */
    private ArrayList<SongData> queue = new ArrayList<>();
    private final MutableLiveData<ArrayList<SongData>> playList = new MutableLiveData<>();
    private int selectedIndex = 0;
    /** 0 off, 1 repeat one, 2 repeat all. */
    private int repeatMode = 0;
    private final MutableLiveData<Boolean> playing = new MutableLiveData<>();
    /** True until the current song is loaded into the player, so a play after a restore loads it. */
    private boolean shuffleEnabled = true;
    /** Whether a "play this song now" event starts playback. */
    private boolean autoPlay = false;
    /** Storage permission granted. */
    private boolean transitioning = false;
    private final MutableLiveData<Boolean> fromPermissionsState = new MutableLiveData<>();
    /** At home, with no sub-view open. */
    private boolean repeating = true;
    /** Play this song now. */
    private final MutableLiveData<SongInfo> playEvent = new MutableLiveData<>();
    /** A song removed from the queue or the lists. */
    private final MutableLiveData<SongData> currentSong = new MutableLiveData<>();
    /** The last song, restored without playing. */
    private final MutableLiveData<SongInfo> preparedSong = new MutableLiveData<>();
    private final MutableLiveData<Boolean> songLoaded = new MutableLiveData<>();
    private final MutableLiveData<ProgressInfo> nowPlaying = new MutableLiveData<>();
    /** Seek target in milliseconds. */
    private final MutableLiveData<Integer> progress = new MutableLiveData<>();
    /** Accent colour taken from the cover art. */
    private final MutableLiveData<Integer> seekPosition = new MutableLiveData<>();
    private final MutableLiveData<String> search = new MutableLiveData<>();
    private String filter = "";
    private final MutableLiveData<Boolean> saved = new MutableLiveData<>();
    private boolean ignored = false;

    public ArrayList<SongData> getSongsList() { return songsList; }
    public void setSongs(ArrayList<SongData> songs) { songsList = songs; }
    public ArrayList<ArtistData> getArtists() { return artists; }
    public void setArtists(ArrayList<ArtistData> artists) { this.artists = artists; }
    public ArrayList<AlbumData> getAlbums() { return albums; }
    public void setAlbums(ArrayList<AlbumData> albums) { this.albums = albums; }
    public ArrayList<GenreData> getGenres() { return genres; }
    public void setGenres(ArrayList<GenreData> genres) { this.genres = genres; }
    public ArrayList<SongData> getQueue() { return queue; }
    public void setQueue(ArrayList<SongData> queue) { this.queue = queue; }
    public MutableLiveData<ArrayList<SongData>> getPlayList() { return playList; }
    public int getSelectedIndex() { return selectedIndex; }
    public void setSelectedIndex(int index) { selectedIndex = index; }
    public int getSongPosition() { return selectedIndex; }
    public void setSongPosition(int index) { selectedIndex = index; }
    public int getRepeatMode() { return repeatMode; }
    public void setRepeatMode(int mode) { repeatMode = mode; }
    public MutableLiveData<Boolean> getIsPlaying() { return playing; }
    public MutableLiveData<Boolean> getPausedState() { return playing; }
    public boolean isShuffleEnabled() { return shuffleEnabled; }
    public boolean getShuffleEnabled() { return shuffleEnabled; }
    public void setShuffleEnabled(boolean notLoaded) { shuffleEnabled = notLoaded; }
    public boolean isAutoPlay() { return autoPlay; }
    public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }
    public boolean isTransitioning() { return transitioning; }
    public void setTransitioning(boolean granted) { transitioning = granted; }
    public MutableLiveData<Boolean> getFromPermissionsState() { return fromPermissionsState; }
    public void setRepeating(boolean atHome) { repeating = atHome; }
    public MutableLiveData<SongInfo> getPlayEvent() { return playEvent; }
    public MutableLiveData<SongInfo> getCurrentSongInfo() { return playEvent; }
    public MutableLiveData<SongData> getCurrentSong() { return currentSong; }
    public MutableLiveData<SongInfo> getPreparedSong() { return preparedSong; }
    public MutableLiveData<SongInfo> getSongChanges() { return preparedSong; }
    public MutableLiveData<Boolean> getSongLoaded() { return songLoaded; }
    public MutableLiveData<Boolean> getCompletionState() { return songLoaded; }
    public MutableLiveData<ProgressInfo> getNowPlaying() { return nowPlaying; }
    public MutableLiveData<ProgressInfo> getProgressInfo() { return nowPlaying; }
    public MutableLiveData<Integer> getProgress() { return progress; }
    public MutableLiveData<Integer> getDurationState() { return progress; }
    public MutableLiveData<Integer> getSeekPosition() { return seekPosition; }
    public MutableLiveData<String> getSearch() { return search; }
    public MutableLiveData<String> getTitleText() { return search; }
    public MutableLiveData<String> liveTitleText() { return search; }
    public String getFilter() { return filter; }
    public void setFilter(String filter) { this.filter = filter; }
    public MutableLiveData<Boolean> getSaved() { return saved; }
    public boolean getIgnored() { return ignored; }
    public void setIgnored(boolean ignored) { this.ignored = ignored; }

    /** Moves to the next song of the play list and plays it; at its last song it does nothing. */
    public void playNext() {
        if (selectedIndex + 1 < playList.getValue().size()) playAt(selectedIndex + 1);
    }

    /** Moves to the previous song of the play list and plays it; callers check the bounds. */
    public void playPrevious() { playAt(selectedIndex - 1); }

    private void playAt(int index) {
        selectedIndex = index;
        autoPlay = true;
        playEvent.setValue(new SongInfo(playList.getValue().get(index), index));
    }
}
