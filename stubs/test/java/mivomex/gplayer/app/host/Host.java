// Stand-in for the device around the app under Robolectric: the media library and the files' player and tag data,
// the storage permission a user grants, and the system's part in starting and binding MusicService.
package mivomex.gplayer.app.host;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import mivomex.gplayer.app.services.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    /** One song file and its tags; year, composer and album artist are optional. */
    public static final class Song {
        public final String path, title, artist, album, genre;
        public final long durationMs;
        public String year, composer, albumArtist;

        public Song(String path, String title, String artist, String album, String genre, long durationMs) {
            this.path = path;
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.genre = genre;
            this.durationMs = durationMs;
        }
    }

    private static ServiceController<MusicService> musicService;
    private static int startId, bindsSeen;

    private Host() {
    }

    /** Lines `path|title|artist|album|genre|durationMs[|year|composer|albumArtist]`, # comments; paths relative to the list. */
    public static List<Song> readSongList(File list) throws IOException {
        Path dir = list.getAbsoluteFile().toPath().getParent();
        List<Song> songs = new ArrayList<>();
        for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            Song song = new Song(dir.resolve(f[0].trim()).normalize().toString(), f[1].trim(), f[2].trim(), f[3].trim(),
                    f[4].trim(), Long.parseLong(f[5].trim()));
            song.year = f.length > 6 ? f[6].trim() : null;
            song.composer = f.length > 7 ? f[7].trim() : null;
            song.albumArtist = f.length > 8 ? f[8].trim() : null;
            songs.add(song);
        }
        return songs;
    }

    /** Registers the media library for authority "media", fills it and tells MediaPlayer and the tag reader the files. */
    public static MediaLibraryProvider installMediaLibrary(List<Song> songs) {
        MediaLibraryProvider library = Robolectric.buildContentProvider(MediaLibraryProvider.class).create("media").get();
        // A device's resolver drops the user id RingtoneManager puts before the authority; Robolectric's does not
        ShadowContentResolver.registerProviderInternal("0@media", library);
        for (Song s : songs) {
            MediaLibraryProvider.addSong(RuntimeEnvironment.getApplication().getContentResolver(), s.path, s.title,
                    s.artist, s.album, s.genre, s.durationMs);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(s.path), new ShadowMediaPlayer.MediaInfo((int) s.durationMs, 0));
            tag(s.path, MediaMetadataRetriever.METADATA_KEY_TITLE, s.title);
            tag(s.path, MediaMetadataRetriever.METADATA_KEY_ARTIST, s.artist);
            tag(s.path, MediaMetadataRetriever.METADATA_KEY_ALBUM, s.album);
            tag(s.path, MediaMetadataRetriever.METADATA_KEY_GENRE, s.genre);
            tag(s.path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(s.durationMs));
            tag(s.path, MediaMetadataRetriever.METADATA_KEY_YEAR, s.year);
            tag(s.path, MediaMetadataRetriever.METADATA_KEY_COMPOSER, s.composer);
            tag(s.path, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, s.albumArtist);
        }
        return library;
    }

    private static void tag(String path, int key, String value) {
        if (value != null && !value.isEmpty()) {
            ShadowMediaMetadataRetriever.addMetadata(path, key, value);
        }
    }

    /** The user answers "Allow" to the storage permission. */
    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Creates MusicService and registers its binder for bindService. Call it before the activity resumes: Robolectric
     * answers bindService with the binder registered at the time of the call.
     */
    public static MusicService startMusicService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MusicService.class);
        musicService = Robolectric.buildService(MusicService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                musicService.get().onBind(intent));
        startId = 0;
        bindsSeen = shadowOf(app).getBoundServiceConnections().size();
        return musicService.get();
    }

    /**
     * Hands the intents sent with startService (the activity's, notification actions) to MusicService.onStartCommand.
     * Robolectric lists the intents of bindService there too: one action-less intent per new bind is no start.
     */
    public static void deliverStartedServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        int binds = app.getBoundServiceConnections().size() - bindsSeen;
        bindsSeen += binds;
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            if (musicService == null || intent.getComponent() == null
                    || !MusicService.class.getName().equals(intent.getComponent().getClassName())
                    || intent.getAction() == null && binds-- > 0) {
                continue;
            }
            musicService.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Lets the device run for about `millis`: started services, the main thread's due work and background threads. */
    public static void run(long millis) throws InterruptedException {
        for (long step = 0; step < millis; step += 50) {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
