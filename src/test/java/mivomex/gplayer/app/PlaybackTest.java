/*
 * Plays the example library through the player service and checks the panel, the mini player, the
 * notification, the media session and the saved state against the underlying media player.
 * Device.start brings up the app with its songs, device.play starts a song by title, and
 * Device.player() exposes the service's media player, whose data source shows which file is
 * loaded. Playback state is saved through ObjectStorage under fixed keys, which several tests read
 * back or write before launch. The tests rely on this library order: Dawn Chorus, Lamplighter,
 * River Road, Signal Fire, Slow Harbour, Static Bloom.
 */
package mivomex.gplayer.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.SystemClock;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;

import app.media.ObjectStorage;
import app.model.SongData;
import mivomex.gplayer.app.host.Host;
import mivomex.gplayer.app.services.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.util.DataSource;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Absolute path of a stub file, in the form the player's data source is compared against.
     */
    private static String path(String file) {
        return new File("stubs/songs/" + file).getAbsolutePath();
    }

    private static int background(View view) {
        // Resource id the view's background drawable was inflated from, so icon state can be
        // compared with R.drawable ids.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void aTappedSongPlaysAndThePanelShowsItWithMovingProgress() throws Exception {
        Device device = Device.start();
        device.play("Lamplighter");
        // After 2500 ms of playing, the progress checks below expect at least 2000 ms, and the
        // clock must read between 0:02 and 0:04.
        Host.run(2500);

        assertTrue(Device.player().isPlaying());
        assertEquals(DataSource.toDataSource(path("song4.wav")), shadowOf(Device.player()).getDataSource());
        // The six texts come from both the full panel and the mini player, which must agree on the
        // title and the artist.
        assertEquals(asList("Lamplighter", "Brass Comets", "Night Ferry", "03:18", "Lamplighter", "Brass Comets"),
                asList(device.text(R.id.songNameView), device.text(R.id.songArtistView), device.text(R.id.songAlbumView),
                        device.text(R.id.songDurationTotal), device.text(R.id.secondarySongTitle),
                        device.text(R.id.secondaryArtistView)));
        assertEquals(R.drawable.pause_normal, background(device.view(R.id.playBtn)));
        assertEquals(R.drawable.pause_normal, background(device.view(R.id.secondaryPlayBtn)));
        assertTrue(device.<SeekBar>view(R.id.mainSeekbar).getProgress() >= 2000);
        // 03:18 is 3 × 60 + 18 = 198 s, so the seek bar's max is the duration in milliseconds,
        // 198000.
        assertEquals(198000, device.<SeekBar>view(R.id.mainSeekbar).getMax());
        assertTrue(device.<ProgressBar>view(R.id.songProgressSecondary).getProgress() >= 2000);
        assertTrue(device.text(R.id.songCurrentDuration).matches("0:0[2-4]"));
    }

    @Test
    public void playPauseOnThePanelAndTheMiniPlayerPausesAndResumesTheSameSong() throws Exception {
        Device device = Device.start();
        device.play("River Road");

        // The panel button pauses and the mini player's button resumes, so both drive the same
        // player, and resuming keeps song2.wav loaded.
        Device.click(device.view(R.id.playBtn));
        assertFalse(Device.player().isPlaying());
        assertEquals(R.drawable.play_normal, background(device.view(R.id.secondaryPlayBtn)));
        Device.click(device.view(R.id.secondaryPlayBtn));
        assertTrue(Device.player().isPlaying());
        assertEquals(DataSource.toDataSource(path("song2.wav")), shadowOf(Device.player()).getDataSource());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlayListAndStopAtItsEnds() throws Exception {
        Device device = Device.start();
        device.play("Slow Harbour");

        // Static Bloom is the last song, so the mini player's next button leaves it in place.
        Device.click(device.view(R.id.nextBtn));
        assertEquals("Static Bloom", device.playing());
        Device.click(device.view(R.id.secondaryNextBtn));
        assertEquals("Static Bloom", device.playing());
        device.play("Lamplighter");
        // The wait before reading the panel lets the switch back to Dawn Chorus show there.
        Device.click(device.view(R.id.prevBtn));
        Host.run(500);
        assertEquals("Dawn Chorus", device.text(R.id.songNameView));
        assertTrue(Device.player().isPlaying());
        Device.click(device.view(R.id.secondaryPrevBtn));
        assertEquals("Dawn Chorus", device.playing());
        // Dawn Chorus is at position 0, so previous on the first song stays where it is.
        assertEquals(0, device.controller().getSongPosition());
    }

    @Test
    public void swipingTheCoverPagerPlaysThatSong() throws Exception {
        Device device = Device.start();
        device.play("Dawn Chorus");
        ViewPager pager = device.view(R.id.songViewPager);

        pager.beginFakeDrag();
        // A drag of 0.6 page widths to the left goes past half a page, so the pager settles on the
        // next page: Lamplighter after Dawn Chorus.
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        Host.run(1000);

        assertEquals("Lamplighter", device.playing());
        assertEquals(DataSource.toDataSource(path("song4.wav")), shadowOf(Device.player()).getDataSource());
    }

    @Test
    public void theSeekBarSeeksThePlayerOnRelease() throws Exception {
        Device device = Device.start();
        device.play("Dawn Chorus");
        SeekBar seekBar = device.view(R.id.mainSeekbar);
        long now = SystemClock.uptimeMillis();
        // x is the middle of the track between the paddings and y is its vertical centre, so the
        // tap lands at about half of the bar's max.
        float y = seekBar.getHeight() / 2f, x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft()
                - seekBar.getPaddingRight()) / 2f;

        // A down and an up at the same point, 10 ms apart, make a tap; the seek happens on
        // release, so the position is checked only after the ACTION_UP.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        Host.run(100);

        assertTrue(Math.abs(Device.player().getCurrentPosition() - 92000) < 3000);
    }

    @Test
    public void shuffleReordersThePlayListAndOffRestoresTheQueueBothSaved() throws Exception {
        Device device = Device.start();
        device.play("Dawn Chorus");
        // Copied so the original order survives the shuffle for the comparisons below.
        ArrayList<SongData> queue = new ArrayList<>(device.controller().getQueue());

        Device.click(device.view(R.id.shuffleBtn));
        // Compared as sets because shuffling changes the order but must keep the same songs.
        assertEquals(new HashSet<>(queue), new HashSet<>(device.controller().getPlayList().getValue()));
        assertEquals(true, ObjectStorage.readObject("shuffle_state", device.activity));
        assertEquals(R.drawable.shuffle_on, background(device.view(R.id.shuffleBtn)));
        Device.click(device.view(R.id.shuffleBtn));
        // Turning shuffle off must restore the exact original order, so here the lists are
        // compared in order.
        assertEquals(queue, device.controller().getPlayList().getValue());
        assertEquals(false, ObjectStorage.readObject("shuffle_state", device.activity));
    }

    @Test
    public void repeatCyclesOffOneAllOffAndIsSaved() throws Exception {
        Device device = Device.start();
        // Starting from off (0), each click advances the mode 0 → 1 → 2 → 0, and the icon changes
        // with it.
        int[] modes = {1, 2, 0};
        int[] art = {R.drawable.repeat_one, R.drawable.repeat_all, R.drawable.repeat};
        for (int i = 0; i < 3; i++) {
            Device.click(device.view(R.id.repeatBtn));
            assertEquals(modes[i], device.controller().getRepeatMode());
            assertEquals(modes[i], ObjectStorage.readObject("repeat_mode", device.activity));
            assertEquals(art[i], background(device.view(R.id.repeatBtn)));
        }
    }

    /** Completion: off plays the next song and pauses after the last; one replays; all wraps to the first. */
    @Test
    public void completionFollowsTheRepeatMode() throws Exception {
        Device device = Device.start();
        device.play("Slow Harbour");
        // invokeCompletionListener acts as the song ending: from Slow Harbour it moves to Static
        // Bloom, and because Static Bloom is last the second ending leaves the player stopped.
        shadowOf(Device.player()).invokeCompletionListener();
        Host.run(500);
        assertEquals("Static Bloom", device.playing());
        shadowOf(Device.player()).invokeCompletionListener();
        Host.run(500);
        assertFalse(Device.player().isPlaying());

        // With repeat one, play resumes Static Bloom and its ending starts it again.
        device.controller().setRepeatMode(1);
        Device.click(device.view(R.id.playBtn));
        shadowOf(Device.player()).invokeCompletionListener();
        Host.run(500);
        assertEquals("Static Bloom", device.playing());
        assertTrue(Device.player().isPlaying());

        // Repeat all wraps from the last song to the first, Dawn Chorus, whose file is song1.wav.
        device.controller().setRepeatMode(2);
        shadowOf(Device.player()).invokeCompletionListener();
        Host.run(500);
        assertEquals("Dawn Chorus", device.playing());
        assertEquals(DataSource.toDataSource(path("song1.wav")), shadowOf(Device.player()).getDataSource());
    }

    @Test
    public void theNotificationShowsTheSongAndItsActionsWork() throws Exception {
        Device device = Device.start();
        device.play("Lamplighter");
        // The playing notification is read under id 11, the same id the notification helper below
        // uses.
        Notification notification = shadowOf((NotificationManager) device.activity.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(11);
        assertEquals("Lamplighter", shadowOf(notification).getContentTitle().toString());
        // The actions are used by index below in this order: 0 rewind, 1 prev, 2 pause, 3 next, 4
        // forward.
        assertEquals(asList("rewind", "prev", "Pause", "next", "forward"), titles(notification));

        Device.player().seekTo(10000);
        Host.run(100);
        // From 10000 ms, rewind lands near 6000 and forward brings it back near 10000, so each
        // action steps about 4000 ms; the 800 ms margin covers play time.
        notification.actions[0].actionIntent.send();
        Host.run(100);
        assertTrue(Math.abs(Device.player().getCurrentPosition() - 6000) < 800);
        notification.actions[4].actionIntent.send();
        Host.run(100);
        assertTrue(Math.abs(Device.player().getCurrentPosition() - 10000) < 800);
        notification.actions[3].actionIntent.send();
        Host.run(500);
        assertEquals("River Road", device.playing());
        notification.actions[1].actionIntent.send();
        Host.run(500);
        assertEquals("Lamplighter", device.playing());
        notification.actions[2].actionIntent.send();
        Host.run(300);
        assertFalse(Device.player().isPlaying());
    }

    /**
     * Collects the action titles in the order they appear in the notification.
     */
    private static java.util.List<String> titles(Notification notification) {
        java.util.List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    @Test
    public void theWiredHeadsetAndAudioFocusRulesPauseAndResume() throws Exception {
        AudioManager audio = (AudioManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        Device device = Device.start();
        device.play("Lamplighter");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        // Reaches the listener the app passed with its last focus request and calls it as the
        // system would.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Host.run(100);
        assertFalse(Device.player().isPlaying());
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Host.run(100);
        assertTrue(Device.player().isPlaying());
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(Device.player().isPlaying());
        // Ducking keeps playing at a left volume of 0.3 instead of pausing.
        assertEquals(0.3f, shadowOf(Device.player()).getLeftVolume(), 0.001f);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Host.run(100);
        assertFalse(Device.player().isPlaying());

        // HEADSET_PLUG with state 1 means plugged in, which resumes the player after the focus
        // loss; state 0 pauses it again.
        device.activity.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1));
        Host.run(300);
        assertTrue(Device.player().isPlaying());
        device.activity.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 0));
        Host.run(300);
        assertFalse(Device.player().isPlaying());
    }

    @Test
    public void theLastSongItsPositionThePlayListAndTheQueueAreSaved() throws Exception {
        Device device = Device.start();
        device.play("Signal Fire");
        Device.click(device.view(R.id.shuffleBtn));
        Host.run(300);

        // The saved values are read straight from storage after the shuffle click.
        assertEquals("Signal Fire", ((SongData) ObjectStorage.readObject("last_song_played", device.activity)).getSongTitle());
        assertEquals(3, ObjectStorage.readObject("last_song_played_position", device.activity));
        // The play list in its current order and the queue are saved under separate keys, and each
        // must match what the controller holds.
        assertEquals(device.controller().getPlayList().getValue(), ObjectStorage.readObject("now_playing_list", device.activity));
        assertEquals(device.controller().getQueue(), ObjectStorage.readObject("now_playing_list_normal", device.activity));
    }

    @Test
    public void theRestoredSongShowsWithoutPlayingAndTheFirstPlayLoadsIt() throws Exception {
        // Everything the app restores is written before launch so the first start reads it: River
        // Road at index 2, the full list as both play list and queue, and repeat all (2).
        Host.installMediaLibrary(Host.readSongList(new File("stubs/songs/songs.txt")));
        Host.grantStorage();
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        ArrayList<SongData> list = new app.media.MediaRepository(app).getAllSongs();
        ObjectStorage.writeObject(list.get(2), "last_song_played", app);
        ObjectStorage.writeObject(2, "last_song_played_position", app);
        ObjectStorage.writeObject(list, "now_playing_list", app);
        ObjectStorage.writeObject(list, "now_playing_list_normal", app);
        ObjectStorage.writeObject(2, "repeat_mode", app);
        Device device = new Device();
        device.launch();

        assertEquals("River Road", device.text(R.id.songNameView));
        // The restored song is only displayed; the player stays idle until the first play loads
        // song2.wav.
        assertFalse(Device.player().isPlaying());
        assertEquals(2, device.controller().getRepeatMode());
        assertEquals(list, device.controller().getQueue());
        Device.click(device.view(R.id.playBtn));
        Host.run(300);
        assertTrue(Device.player().isPlaying());
        assertEquals(DataSource.toDataSource(path("song2.wav")), shadowOf(Device.player()).getDataSource());
    }

    @Test
    public void mediaSessionButtonsAndCallbacksControlPlayback() throws Exception {
        Device device = Device.start();
        device.play("Lamplighter");
        // The callbacks are invoked directly, as the system would for media button presses and
        // transport controls.
        MediaSession.Callback session = sessionCallback(device.service);

        session.onMediaButtonEvent(button(KeyEvent.KEYCODE_MEDIA_NEXT));
        Host.run(500);
        assertEquals("River Road", device.playing());
        session.onSkipToPrevious();
        Host.run(500);
        assertEquals("Lamplighter", device.playing());
        session.onPause();
        Host.run(300);
        assertFalse(Device.player().isPlaying());
        session.onMediaButtonEvent(button(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        Host.run(300);
        assertTrue(Device.player().isPlaying());
    }

    private static Intent button(int keyCode) {
        // Wraps a key-down event in a media button intent, the form onMediaButtonEvent receives.
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /** The callback the system calls on the service's media session. */
    private static MediaSession.Callback sessionCallback(MusicService service) throws Exception {
        // Reads the service's private session field, then the framework session's own callback
        // holder, and inside that holder the app's callback.
        Field compat = MusicService.class.getDeclaredField("mediaSessionCompat");
        compat.setAccessible(true);
        Object session = ((MediaSessionCompat) compat.get(service)).getMediaSession();
        Field handler = MediaSession.class.getDeclaredField("mCallback");
        handler.setAccessible(true);
        // The outer mCallback holds a wrapper object; that wrapper's own mCallback field is the
        // callback the app registered.
        Object messages = handler.get(session);
        Field callback = messages.getClass().getDeclaredField("mCallback");
        callback.setAccessible(true);
        return (MediaSession.Callback) callback.get(messages);
    }

    private static Notification notification(Device device) {
        return shadowOf((NotificationManager) device.activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(11);
    }

    @Test
    public void aBluetoothHeadsetStartsPlaybackAndItsDisconnectPausesOnce() throws Exception {
        AudioManager audio = (AudioManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        Device device = Device.start();
        Parcel parcel = Parcel.obtain();
        // The parcel holds only the class value; rewinding to position 0 lets createFromParcel
        // read it back as a headphones class.
        parcel.writeInt(BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES);
        parcel.setDataPosition(0);
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(headset).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));

        // A headphones device connecting starts playback with no song chosen, beginning at the
        // first song, Dawn Chorus.
        device.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        Host.run(1500);
        assertTrue(Device.player().isPlaying());
        assertEquals("Dawn Chorus", device.text(R.id.songNameView));
        device.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        Host.run(300);
        assertFalse(Device.player().isPlaying());
        // After the user resumes, a second disconnect leaves playback running, so only the first
        // disconnect pauses.
        Device.click(device.view(R.id.playBtn));
        device.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        Host.run(300);
        assertTrue(Device.player().isPlaying());
    }

    /** Stop releases the player, removes the notification, stops the service and ends the process (trapped here). */
    @Test
    public void stopEndsTheService() throws Exception {
        Device device = Device.start();
        device.play("Lamplighter");
        assertEquals(0, Device.exitStatusOf(() -> {
            // The STOP action is sent as a start command and delivered inside exitStatusOf, so the
            // process end it leads to is caught.
            device.activity.startService(new Intent("mivomex.gplayer.app.STOP").setClass(device.activity, MusicService.class));
            Host.deliverStartedServices();
        }));
        assertTrue(shadowOf(device.service).isStoppedBySelf());
        // No notification is left under id 11 after the stop.
        assertEquals(null, notification(device));
    }

    @Test
    public void aServiceDestroyedWithoutItsHeadsetListenerStillSavesTheProgress() throws Exception {
        Device device = Device.start();
        device.play("Lamplighter");
        // onDestroy is called directly on the running service; afterwards the saved progress must
        // still be an Integer.
        device.service.onDestroy();
        Host.run(300);

        assertTrue(ObjectStorage.readObject("last_song_progress", device.activity) instanceof Integer);
    }
}
