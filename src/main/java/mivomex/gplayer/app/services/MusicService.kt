/*
 * Runs music playback as a bound, foreground service built around one MediaPlayer kept in the
 * companion object. Playback is driven through the shared PlaybackController's LiveData. The
 * isPlaying observer starts, resumes or pauses the player. The playEvent and preparedSong
 * observers choose the song, and playSong prepares it asynchronously so that onPrepared starts it,
 * publishes progress each second and sets the completion rule for the repeat mode. Notification
 * buttons arrive as intents in onStartCommand and media keys arrive through the MediaSessionCompat
 * callback. Headset and Bluetooth broadcasts and most audio focus changes end by setting
 * isPlaying, and each isPlaying change refreshes the cover and rebuilds the media-style
 * notification.
 */
package mivomex.gplayer.app.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import android.view.KeyEvent

import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.Observer
import androidx.media.app.NotificationCompat as MediaNotificationCompat

import com.google.firebase.analytics.FirebaseAnalytics

import mivomex.gplayer.app.R
import mivomex.gplayer.app.controller.BaseApplication
import mivomex.gplayer.app.controller.PlaybackController
import app.media.MediaButtonReceiver
import app.media.MediaUtils
import app.media.ObjectStorage
import app.model.ProgressInfo
import app.model.SongData
import app.model.SongInfo
import mivomex.gplayer.app.ui.activities.MainActivity

import java.io.File

import kotlin.coroutines.CoroutineContext
import kotlin.system.exitProcess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Implementing OnPreparedListener lets playSong pass this service as the prepareAsync callback,
 * and CoroutineScope makes launch run on the main dispatcher under job.
 */
class MusicService : LifecycleService(), CoroutineScope, MediaPlayer.OnPreparedListener {
    private lateinit var mediaSessionCompat: MediaSessionCompat
    /**
     * One-based position of the song from the last playEvent, e.g. songPosition 0 stores 1.
     */
    private var songPositionCount: Int = 0
    private var mBluetoothAdapter: BluetoothAdapter? = null
    /** Whether headphonesStateReceiver was registered, so that it is unregistered only then. */
    private var listeningForBluetooth = false
    private var mConnectedHeadset: BluetoothDevice? = null
    /**
     * Set when a headphone-class device connects, or when a Bluetooth headset is already connected
     * at start. An ACL disconnect pauses only while this is set, and then clears it.
     */
    private var shouldPauseOnBluetoothDisconnect: Boolean = false
    /**
     * Updated only from the wired HEADSET_PLUG broadcast. The playList observer auto-starts
     * playback while it is true.
     */
    private var areHeadphonesConnected: Boolean = false
    /**
     * Mirrors the playlist length from the playList observer, so the plug receiver can react while
     * a list exists even before any song is loaded.
     */
    private var playListSize = 0
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    val handler = Handler()
    private lateinit var audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener
    /**
     * Set by a focus loss and read on AUDIOFOCUS_GAIN, which resumes only if it is set. A pause
     * that is not caused by a transient loss clears it.
     */
    private var shouldResumePlayback: Boolean = false
    /**
     * Set by a transient focus loss just before it pauses, so that pause keeps focus and the resume
     * flag for the focus gain.
     */
    private var pausedForTransientLoss = false

    //NOTIFICATION AREA
    private lateinit var nBuilder: NotificationCompat.Builder
    private lateinit var notificationManager: NotificationManager
    private lateinit var musicControlChannel: NotificationChannel
    private lateinit var playerStateManager: PlaybackController


    private var songCover: Bitmap? = null

    /**
     * Publishes the position once and then reposts itself on handler every 1000 ms. It is started
     * from onPrepared and on each resume. Any exception, such as a null player hitting !!, skips
     * the repost and ends the loop.
     */
    private val songProgressRunner = object : Runnable {
        override fun run() {
            try {
                val currentPlayer = Companion.currentPlayer!!
                val progress = currentPlayer.currentPosition
                // duration is set in onPrepared, so until a song has been prepared it reports 0.
                playerStateManager.progressInfo.value = ProgressInfo(
                    progress, duration,
                    MediaUtils.formatPlaybackTime(progress.toLong())
                )

                handler.postDelayed(this, 1000)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
    /**
     * Length of the current song in milliseconds, read from the player after preparation.
     */
    private var duration: Int = 0
    private val musicBind = MusicBinder()
    private lateinit var audioManager: AudioManager
    private lateinit var focusRequest: AudioFocusRequest

    /**
     * The song that playSong loads and that the notification and session metadata show. It is
     * replaced by the playEvent and preparedSong observers.
     */
    private var currentSongData: SongData = SongData()
    /**
     * Parent of every coroutine started with launch. It is cancelled in stopAll and onDestroy,
     * which also drops any pending delayed auto-start.
     */
    private lateinit var job: Job

    /**
     * Returned from onBind, so a client in the same process gets this service object directly and
     * can call its public members.
     */
    inner class MusicBinder : Binder() {
        fun getService(): MusicService {
            // Return this instance so clients can call public methods
            return this@MusicService
        }
    }


    // which: 0 stop, 1 play/pause, 2 next, 3 previous, 4 rewind, 5 forward
    private fun retrievePlaybackAction(which: Int): PendingIntent? {
        // Each action uses its own request code equal to which, so the six PendingIntents stay
        // distinct. FLAG_UPDATE_CURRENT reuses an existing one. A value outside 0..5 returns null.
        val action: PendingIntent?
        val serviceName = ComponentName(this, MusicService::class.java)
        when (which) {
            0 -> {
                val intent = Intent(ACTION_STOP)
                intent.component = serviceName
                action = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                return action
            }
            1 -> {
                val intent = Intent(ACTION_PAUSE)
                intent.component = serviceName
                action = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                return action
            }
            2 -> {
                val intent = Intent(ACTION_NEXT)
                intent.component = serviceName
                action = PendingIntent.getService(this, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                return action
            }
            3 -> {
                val intent = Intent(ACTION_PREVIOUS)
                intent.component = serviceName
                action = PendingIntent.getService(this, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                return action
            }
            4 -> {
                val intent = Intent(ACTION_REWIND)
                intent.component = serviceName
                action = PendingIntent.getService(this, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                return action
            }
            5 -> {
                val intent = Intent(ACTION_FORWARD)
                intent.component = serviceName
                action = PendingIntent.getService(this, 5, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                return action
            }

        }
        return null
    }

    /**
     * Intent actions that the notification buttons send to this service, handled in
     * onStartCommand.
     */
    private val ACTION_NEXT = "mivomex.gplayer.app.NEXT"
    private val ACTION_PREVIOUS = "mivomex.gplayer.app.PREVIOUS"
    private val ACTION_PAUSE = "mivomex.gplayer.app.PAUSE"
    private val ACTION_STOP = "mivomex.gplayer.app.STOP"
    private val ACTION_REWIND = "mivomex.gplayer.app.REWIND"
    private val ACTION_FORWARD = "mivomex.gplayer.app.FORWARD"

    /**
     * The standard wired-headset broadcast. Its "state" extra is 1 when plugged in and 0 when
     * unplugged.
     */
    private val HEADSET_PLUGIN = "android.intent.action.HEADSET_PLUG"

    /**
     * Logs an analytics event with the title, the file path and a UTC time stamp.
     */
    private fun songPlayed(songData: SongData) {
        val bundle = Bundle()
        bundle.putString("EVENT", "SONG_PLAYED")
        bundle.putString("SONG_NAME", songData.songTitle)
        bundle.putString("FILE_NAME", songData.songPath)
        bundle.putString("TIME", MediaUtils.utcTimeStamp())
        firebaseAnalytics.logEvent("SONG_PLAYED", bundle)
    }


    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /**
     * One receiver handles wired plugs and Bluetooth ACL connect and disconnect. SCO audio state
     * updates are also registered for it but match no branch, so they are ignored.
     */
    private val headphonesStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            when (intent.action) {
                HEADSET_PLUGIN -> {
                    // A missing extra defaults to 0 and so counts as unplugged.
                    val headsetState = intent.getIntExtra("state", 0)
                    val isConnected = headsetState == 1
                    areHeadphonesConnected = isConnected
                    // Plug changes are ignored only when no song is loaded and the playlist is empty.
                    if (!playerStateManager.isPlayerEmpty || playListSize > 0) {
                        // Plugging in starts playback only if nothing is playing. Unplugging
                        // always writes false, which pauses through the isPlaying observer.
                        if (isConnected) {
                            if (!isPlaying()) playerStateManager.isPlaying.postValue(true)


                        } else {
                            playerStateManager.isPlaying.value = false


                        }
                    }
                }
                BluetoothDevice.ACTION_ACL_CONNECTED -> {
                    // Only the listed audio/video device classes count as headphones. Any other
                    // class, a null device or a null class leaves the flag untouched and starts
                    // nothing.
                    mConnectedHeadset = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    val bluetoothClass = mConnectedHeadset?.bluetoothClass
                    val headphones = if (bluetoothClass != null) {
                        var isHeadphones = false
                        val deviceClass = bluetoothClass.deviceClass
                        if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES
                            || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET
                            || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO
                            || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE
                            || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO
                            || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER
                        ) {
                            isHeadphones = true

                        }
                        isHeadphones
                    } else false
                    if (headphones) {
                        shouldPauseOnBluetoothDisconnect = true
                        if (!isPlaying()) {
                            // The start is posted 1 s later in the service scope, so cancelling
                            // job drops it.
                            launch {
                                delay(1000)
                                playerStateManager.isPlaying.postValue(true)
                            }
                        }

                    }

                }
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    // Any ACL disconnect pauses while the flag is set, and clearing it makes a
                    // second disconnect do nothing until a headphone-class device connects again.
                    if (shouldPauseOnBluetoothDisconnect) {
                        playerStateManager.isPlaying.value = false


                        shouldPauseOnBluetoothDisconnect = false
                    }

                }
            }
        }
    }


    /**
     * Reads the embedded picture on the IO dispatcher and scales it with MediaUtils to 250, then
     * rebuilds the notification. No picture makes data null, so !! throws and songCover becomes
     * null, which shows the logo instead. The retriever is released either way.
     */
    private fun getCoverArtSmall(pathToFile: String) {
        // launch runs on Main and only the decoding runs on IO. The notification is rebuilt on the
        // main looper after await, so it reads the songCover that this decode has just set.
        launch {
            val decode = async(Dispatchers.IO) {
                val mmr = MediaMetadataRetriever()
                try {
                    mmr.setDataSource(pathToFile)
                    val data = mmr.embeddedPicture
                    val bm = BitmapFactory.decodeByteArray(data, 0, data!!.size)
                    songCover = MediaUtils.scaleBitmap(bm!!, 250)

                } catch (exception: Exception) {
                    songCover = null
                } finally {
                    mmr.release()
                }
            }
            decode.await()
            Handler(Looper.getMainLooper()).post {
                showNotification()
            }

        }
    }

    /**
     * Logs APP_STOPPED with a UTC time stamp. stopAll calls it before the process exits.
     */
    private fun appStopped() {
        val bundle = Bundle()
        bundle.putString("EVENT", "APP_STOPPED")
        bundle.putString("TIME", MediaUtils.utcTimeStamp())
        firebaseAnalytics.logEvent("APP_STOPPED", bundle)
    }


    /**
     * True only when an adapter exists and reports the HEADSET profile as connected. With no
     * adapter it returns false.
     */
    private fun isBluetoothDeviceConnected(): Boolean {
        return mBluetoothAdapter != null && BluetoothAdapter.STATE_CONNECTED == mBluetoothAdapter!!.getProfileConnectionState(
            BluetoothProfile.HEADSET
        )
    }

    /**
     * A null isPlaying value counts as not playing: the !! throws and the catch returns false.
     */
    private fun isPlaying(): Boolean {
        return try {
            playerStateManager.isPlaying.value!!

        } catch (e: Exception) {
            false
        }
    }


    /**
     * Registers only when a Bluetooth adapter exists and SCO is available off-call. Because wired
     * plug events share this receiver, they are not received without these conditions either. The
     * four filters register one receiver, and a single unregisterReceiver call removes them all,
     * so the boolean result is enough for stopBluetoothListener.
     */
    private fun listenForBluetoothConnection(): Boolean {
        if (mBluetoothAdapter != null) {
            if (audioManager.isBluetoothScoAvailableOffCall) {
                registerReceiver(headphonesStateReceiver, IntentFilter(HEADSET_PLUGIN))
                registerReceiver(
                    headphonesStateReceiver,
                    IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED)
                )
                registerReceiver(
                    headphonesStateReceiver,
                    IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                )
                registerReceiver(
                    headphonesStateReceiver,
                    IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                )
                audioManager.mode = AudioManager.MODE_NORMAL
                return true
            }

        }
        return false
    }

    /**
     * The value stored is the new playing flag. With no song loaded yet it is always true, which
     * makes the isPlaying observer load a song through playSong. Requires isPlaying to hold a value.
     */
    private fun playPauseSong() {

        val shouldPlay = if (playerStateManager.isPlayerEmpty)
            true
        else !playerStateManager.isPlaying.value!!

        playerStateManager.isPlaying.value = shouldPlay

    }

    /**
     * A missing file does nothing and leaves isPlayerEmpty unchanged. Otherwise reset clears the
     * previous source so that setDataSource is allowed, and prepareAsync returns at once while
     * onPrepared starts playback later. isPlayerEmpty turns false before preparation ends, so a
     * play request in that gap takes the resume branch of the isPlaying observer.
     */
    private fun playSong() {
        if (File(currentSongData.songPath).exists()) {
            mediaPlayer?.reset()
            mediaPlayer?.setDataSource(currentSongData.songPath)
            mediaPlayer?.setOnPreparedListener(this)
            mediaPlayer?.prepareAsync()
            playerStateManager.isPlayerEmpty = false
            songPlayed(currentSongData)
        }
    }


    private fun releaseAudioFocus() {
        // This runs only after requestAudioFocus has built focusRequest on API 26 or later.
        if (::focusRequest.isInitialized) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioManager.abandonAudioFocusRequest(focusRequest)
            } else
                audioManager.abandonAudioFocus(audioFocusChangeListener)
        }
    }

    /**
     * The request is rebuilt on every call with AUDIOFOCUS_GAIN and the shared listener. Only
     * REQUEST_GRANTED returns true, and callers do not start the player on any other result.
     */
    private fun requestAudioFocus(): Boolean {


        // Request audio focus for playback
        val result: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val playbackAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                .build()
            focusRequest =
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(playbackAttributes)
                    .setOnAudioFocusChangeListener(audioFocusChangeListener)
                    .setWillPauseWhenDucked(false)
                    .build()

            audioManager.requestAudioFocus(
                AudioFocusRequest.Builder(focusRequest)
                    .build()
            )


        } else {
            audioManager.requestAudioFocus(
                audioFocusChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
        }
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    /**
     * super.onBind lets LifecycleService advance its lifecycle before the binder is returned.
     */
    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        return musicBind
    }

    private fun serviceStarted() {
        val bundle = Bundle()
        bundle.putString("EVENT", "SERVICE_STARTED")
        bundle.putString("TIME", MediaUtils.utcTimeStamp())
        firebaseAnalytics.logEvent("SERVICE_STARTED", bundle)
    }

    /**
     * Rebuilds the whole notification, the playback state and the metadata from the current fields
     * on each call. Both isPlaying and playList must hold values, because they are read with !!.
     * It ends with startForeground, which promotes the service on the first call and updates the
     * same notification after that.
     */
    private fun showNotification() {
        //NOTIFICATION MANAGER
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // NOTIFICATION BUILDER
        nBuilder = NotificationCompat.Builder(applicationContext, notificationChannelId)

        // AD SKIP REWIND ACTION
        nBuilder.addAction(
            R.drawable.ic_fast_rewind_24px,
            "rewind",
            retrievePlaybackAction(4)
        )
        // OPTIONS DONE

        // OPTIONS ADD
        // AD PREVIOUS SKIP ACTION
        nBuilder.addAction(
            R.drawable.ic_skip_previous_24px,
            "prev",
            retrievePlaybackAction(3)
        )
        // OPTIONS DONE


        //OPTION ADD
        // PLAY OR PAUSE
        val shouldAutoCancel = playerStateManager.isPlaying.value!!
        //PLAY ACTION
        val playBackState = PlaybackStateCompat.Builder()
        // While playing, the notification is ongoing and offers Pause with session state
        // STATE_PLAYING. While paused, it can be swiped away and offers Play with STATE_PAUSED.
        // Both states point to action 1, which toggles.
        if (shouldAutoCancel) {
            nBuilder.setOngoing(true)
            nBuilder.setSmallIcon(R.drawable.play_smaller)
            nBuilder.addAction(
                NotificationCompat.Action.Builder(
                    R.drawable.ic_pause_circle_filled_24px,
                    "Pause",
                    retrievePlaybackAction(1)
                ).build()
            )
            // Position 0 and speed 0 are reported in both states. The session does not carry the
            // real progress.
            playBackState.setState(
                PlaybackStateCompat.STATE_PLAYING, 0,
                0f
            )
        } else {
            nBuilder.setOngoing(false)
            nBuilder.setSmallIcon(R.drawable.pause_smaller)
            nBuilder.addAction(
                NotificationCompat.Action.Builder(
                    R.drawable.ic_play_circle_filled_24px,
                    "Play",
                    retrievePlaybackAction(1)
                ).build()
            )
            playBackState.setState(
                PlaybackStateCompat.STATE_PAUSED, 0,
                0f
            )
        }
        mediaSessionCompat.setPlaybackState(playBackState.build())


        //OPTIONS ADD
        // AD NEXT SONG ACTION
        nBuilder.addAction(
            R.drawable.ic_skip_next_24px, "next",
            retrievePlaybackAction(2)
        )

        //OPTIONS ADD
        // AD FORWARD ACTION
        nBuilder.addAction(
            R.drawable.ic_fast_forward_24px,
            "forward",
            retrievePlaybackAction(5)
        )

        // OPTION DONE


        //MEDIA SESSION

        //META DATA BUILDER

        val metaDataBuilder = MediaMetadataCompat.Builder()
        metaDataBuilder.putString(
            MediaMetadataCompat.METADATA_KEY_TITLE,
            currentSongData.songTitle
        )
        metaDataBuilder.putString(
            MediaMetadataCompat.METADATA_KEY_ARTIST,
            currentSongData.songArtist
        )
        metaDataBuilder.putString(
            MediaMetadataCompat.METADATA_KEY_ALBUM,
            currentSongData.songAlbum
        )
        //ADD COVER IF FOUND ELSE LOGO
        if (songCover != null) {
            nBuilder.setLargeIcon(songCover)
            metaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, songCover)
        } else {
            // Without a cover, the large icon and the album art fall back to the bundled logo,
            // which is decoded again on every rebuild.
            val icon = BitmapFactory.decodeResource(resources, R.drawable.logo_big)
            metaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, icon)
            nBuilder.setLargeIcon(icon)
        }

        //BUILD THEM

        mediaSessionCompat.setMetadata(metaDataBuilder.build())
        mediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)


        //NOTIFICATION TAP INTENT
        val notificationIntent = Intent(this, MainActivity::class.java)
        notificationIntent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)

        // The channel is created again on each rebuild with low importance and no sound, so
        // repeated updates do not make noise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            musicControlChannel = NotificationChannel(
                notificationChannelId,
                channelName, NotificationManager.IMPORTANCE_LOW
            )
            musicControlChannel.enableLights(true)
            musicControlChannel.description = channelName
            musicControlChannel.lightColor = Color.BLUE
            musicControlChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            //LINK CHANNEL TO NOTIFICATION MANAGER
            notificationManager.createNotificationChannel(musicControlChannel)
            nBuilder.setChannelId(notificationChannelId)
            nBuilder.setSound(null)
        }

        //POSITIONS TEXT
        var position = (playerStateManager.songPosition + 1).toString() + '/'
        position += playerStateManager.playList.value!!.size
        nBuilder.setShowWhen(false)
        //NOTIFICATION BUILD
        nBuilder.setWhen(System.currentTimeMillis())
        nBuilder.setContentTitle(currentSongData.songTitle)
        nBuilder.setContentText(currentSongData.songArtist)
        nBuilder.setSubText(position)
        nBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        nBuilder.setContentIntent(pendingIntent)


        //NOTIFICATION DELETE INTENT
        val deleteIntent = Intent(ACTION_STOP)
        // The media-style cancel button sends ACTION_STOP, which onStartCommand handles through
        // stopAll.
        val deletePendingIntent = PendingIntent.getService(
            applicationContext,
            0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT
        )

        // MEDIA STYLE
        val mediaStyle = MediaNotificationCompat.MediaStyle()
        mediaStyle.setMediaSession(mediaSessionCompat.sessionToken)
        mediaStyle.setShowCancelButton(true)
        mediaStyle.setCancelButtonIntent(deletePendingIntent)


        // Actions were added in the order rewind, previous, play/pause, next, forward, so indexes
        // 1, 2 and 3 show previous, play/pause and next in the compact view. Changing the order of
        // the addAction calls changes this.
        mediaStyle.setShowActionsInCompactView(1, 2, 3)

        // SETTING MEDIA STYLE
        nBuilder.setStyle(mediaStyle)
        mediaSessionCompat.isActive = true

        //NOTIFICATION ACTIVITY BUILD
        val notification = nBuilder.build()
        notificationManager.notify(notificationId, notification)


        // Called on every rebuild with the same notificationId, so notify and startForeground
        // update one notification.
        startForeground(notificationId, notification);

    }


    /**
     * The player, session, managers, controller and focus listener are all set before the
     * observers and callbacks that use them are attached.
     */
    override fun onCreate() {
        super.onCreate()

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        job = Job()
        // One player serves the whole service lifetime. It is stored in the companion so that
        // ProgressSeekObserver and currentPlayer can reach it. The partial wake lock keeps the CPU
        // running while it plays.
        mediaPlayer = MediaPlayer();
        mediaPlayer!!.setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK);
        val serviceName = ComponentName(packageName, MediaButtonReceiver::class.java.name)
        // Media button intents are routed to MediaButtonReceiver by its component name.
        mediaSessionCompat = MediaSessionCompat(this, "MusicService", serviceName, null)
        mediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        //BLUETOOTH
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()


        //NOTIFICATION MANAGER
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // NOTIFICATION BUILDER
        nBuilder = NotificationCompat.Builder(applicationContext, notificationChannelId)


        //AUDIO MANAGER
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Kept so that onDestroy unregisters the receiver only if it was registered.
        listeningForBluetooth = listenForBluetoothConnection()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val playbackAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            mediaPlayer?.setAudioAttributes(playbackAttributes)
        } else {
        // Before API 26 the legacy stream type is used instead of audio attributes.
        mediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)
        }

        // The controller from the application component. Every state exchange with the UI goes
        // through its LiveData.
        playerStateManager = (application as BaseApplication).appComponent.controller
        // Gain restores the volume and resumes only if an earlier loss set shouldResumePlayback.
        // Permanent loss always sets the flag and pauses, and that pause clears it again while
        // giving up focus. Transient loss sets the flag only if the player was playing and marks
        // pausedForTransientLoss, so focus is kept. Ducking lowers the volume to 0.3 without
        // pausing.
        audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> {
                    if (shouldResumePlayback)
                        playerStateManager.isPlaying.value = true
                    // Resume playback and raise the volume
                    currentPlayer?.setVolume(6f, 6f)

                }
                AudioManager.AUDIOFOCUS_LOSS -> {
                    // Stop playback and clean up resources
                    shouldResumePlayback = true
                    playerStateManager.isPlaying.value = false

                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    // Pause playback
                    if (currentPlayer!!.isPlaying)
                        shouldResumePlayback = true
                    pausedForTransientLoss = true
                    playerStateManager.isPlaying.value = false
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    // Lower the volume, keep playing
                    if (currentPlayer!!.isPlaying)
                        shouldResumePlayback = true
                    currentPlayer?.setVolume(0.3f, 0.3f)

                }
            }
        }

        // Acts only under auto-play. It stores the song, starts preparing it and saves the song
        // and its position in the background.
        playerStateManager.playEvent.observe(this, Observer { songInfo ->
            if (playerStateManager.isAutoPlay) {
                currentSongData = songInfo.songData
                playerStateManager.ignored = false
                songPositionCount = songInfo.songPosition + 1
                playSong()
                // GlobalScope is not tied to job, so these writes can finish after the service
                // stops.
                GlobalScope.launch {
                    ObjectStorage.writeObject(
                        currentSongData,
                        "last_song_played",
                        applicationContext
                    )

                    ObjectStorage.writeObject(
                        songInfo.songPosition,
                        "last_song_played_position",
                        applicationContext
                    )
                }
            }
        })

        // Selects a song without loading it: only currentSongData changes. playSong reads it the
        // next time it runs, for example when a play request arrives while isPlayerEmpty is true.
        // Both values are persisted under the same keys that playEvent uses.
        playerStateManager.preparedSong.observe(this, Observer { songInfo ->

            currentSongData = songInfo.songData
            GlobalScope.launch {
                ObjectStorage.writeObject(currentSongData, "last_song_played", applicationContext)

                ObjectStorage.writeObject(
                    songInfo.songPosition,
                    "last_song_played_position",
                    applicationContext
                )
            }
        })

        // Auto-starts playback when a wired headset is plugged in, nothing is playing and the new
        // list is not empty. Both the list and the controller's queue are persisted on every
        // change.
        playerStateManager.playList.observe(this, Observer { playList ->
            playListSize = playList.size
            if (areHeadphonesConnected) {
                if (!isPlaying()) {
                    if (playList.isNotEmpty())
                        playerStateManager.isPlaying.postValue(true)
                }
            }

            GlobalScope.async {
                ObjectStorage.writeObject(
                    playList,
                    "now_playing_list",
                    applicationContext
                )
            }
            GlobalScope.async {
                ObjectStorage.writeObject(
                    playerStateManager.queue,
                    "now_playing_list_normal",
                    applicationContext
                )

            }

        })

        // Every seek value from the controller is applied to the companion's player.
        playerStateManager.seekPosition.observe(this, ProgressSeekObserver)

        // true with no song loaded yet loads one. Otherwise true resumes the already prepared
        // player only if focus is granted. false pauses and gives up focus, except after a transient
        // focus loss. A null value does neither, and the cover and notification are refreshed on
        // every change.
        playerStateManager.isPlaying.observe(this, Observer {
            if (it == true) {
                if (playerStateManager.isPlayerEmpty) {
                    playSong()
                }
                else{
                    //play song
                    if (requestAudioFocus()) {
                        mediaPlayer?.start()
                        // run() publishes once at once and then keeps rescheduling itself every
                        // second.
                        songProgressRunner.run()
                    }
                }
            } else if (it == false) {
                mediaPlayer?.pause()
                // A pause from a transient focus loss keeps focus and the resume flag, so the
                // focus gain that follows resumes playback.
                if (!pausedForTransientLoss) {
                    shouldResumePlayback = false
                    if (this::audioFocusChangeListener.isInitialized)
                        releaseAudioFocus()
                }
                pausedForTransientLoss = false
            }
            // Runs on every change, null included, so the notification always reflects the new
            // state after the cover decode.
            getCoverArtSmall(currentSongData.songPath)
        })


        mediaSessionCompat.setCallback(object : MediaSessionCompat.Callback() {

            // Volume keys are consumed on key-down and go no further. Play, pause and play/pause
            // all toggle through playPauseSong, so a PLAY key while playing pauses. Other keys on
            // key-down fall back to the default handling, and key-up events or a missing key event
            // return false.
            override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {

                val keyEvent =
                    mediaButtonEvent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                if (keyEvent != null && keyEvent.action == KeyEvent.ACTION_DOWN) {
                    when (keyEvent.keyCode) {
                        KeyEvent.KEYCODE_VOLUME_UP -> return true
                        KeyEvent.KEYCODE_VOLUME_DOWN -> return true
                        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                            playPauseSong()
                            return true
                        }
                        KeyEvent.KEYCODE_MEDIA_NEXT -> {
                            playerStateManager.playNext()
                            return true
                        }
                        KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                            playerStateManager.playPrevious()
                            return true
                        }
                        KeyEvent.KEYCODE_MEDIA_STOP -> {
                            stopAll()
                            return true
                        }
                    }
                    return super.onMediaButtonEvent(mediaButtonEvent)
                }

                return false
            }

            // onPlay and onPause both toggle, so each one inverts the current state rather than
            // forcing it.
            override fun onPlay() {
                playPauseSong()
                super.onPlay()
            }

            override fun onPause() {
                playPauseSong()
                super.onPause()
            }

            // Moves on only when not at the last index, e.g. position 4 in a list of 5 does
            // nothing. playList must hold a value.
            override fun onSkipToNext() {
                val endIndex = playerStateManager.songPosition
                if (endIndex != playerStateManager.playList.value!!.size - 1)
                    playerStateManager.playNext()
                super.onSkipToNext()
            }

            override fun onSkipToPrevious() {
                // At index 0 this does nothing.
                if (playerStateManager.songPosition != 0) {
                    playerStateManager.playPrevious()
                }
                super.onSkipToPrevious()
            }

            override fun onStop() {
                stopAll()
            }

        })

        // If a Bluetooth headset is already connected at start, the service waits 2 s and then
        // starts playback when the playlist has songs, flagging that a later disconnect should
        // pause. A null list counts as size 0.
        if (isBluetoothDeviceConnected())
            launch {
                delay(2000)
                val size = try {
                    playerStateManager.playList.value!!.size
                } catch (e: Exception) {
                    0
                }
                if (size > 0) {
                    shouldPauseOnBluetoothDisconnect = true
                    playerStateManager.isPlaying.postValue(true)
                }

            }
        // Logs SERVICE_STARTED once for each service creation.
        serviceStarted()

    }


    /**
     * Logs first, then stopSong releases focus, the player and the notification, and then the
     * service and its coroutines are stopped. exitProcess ends the whole process, so all in-memory
     * state, including the companion player reference, starts over on the next launch.
     */
    private fun stopAll() {
        appStopped()
        stopSong()
        stopSelf()

        job.cancel()
        exitProcess(0)
    }


    private fun stopBluetoothListener() {
        if (listeningForBluetooth) unregisterReceiver(headphonesStateReceiver)
    }

    private fun stopSong() {
        // Focus is released before the player stops, and the notification is removed by its shared
        // id.
        releaseAudioFocus()
        mediaPlayer?.stop()
        mediaPlayer?.release()
        notificationManager.cancel(notificationId)

    }

    /**
     * Saves the current position in the background and then releases that player. A released
     * player throws on currentPosition, and then nothing is saved. The media session is released
     * and the service's coroutines are cancelled.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopBluetoothListener()
        // The player is captured before the coroutine starts, so the background save reads the
        // same object that it then releases.
        val player = currentPlayer
        GlobalScope.launch {
            try {
                val progress = player?.currentPosition
                ObjectStorage.writeObject(
                    progress,
                    "last_song_progress",
                    applicationContext
                )

            } catch (exp: Exception) {
            }
            player?.release()
        }
        mediaSessionCompat.release()
        job.cancel()
    }


    /**
     * Returning false means onRebind is not used, and later clients go through onBind again.
     */
    override fun onUnbind(intent: Intent): Boolean {
        return false
    }

    /**
     * Runs on the main thread after prepareAsync. Playback starts only if the file still exists
     * and focus is granted. Otherwise the song stays prepared but silent while isPlayerEmpty is
     * already false, and a later play request starts it through the resume branch. Writing
     * isPlaying true here also fires the observer, which requests focus again and calls start and
     * the progress runner a second time.
     */
    override fun onPrepared(mediaPlayer: MediaPlayer) {
        if (File(currentSongData.songPath).exists()) {
            if (requestAudioFocus()) {
                val thisPlayer = currentPlayer!!
                thisPlayer.start()
                duration = thisPlayer.duration

                playerStateManager.isPlaying.value = true
                getCoverArtSmall(currentSongData.songPath)
                songProgressRunner.run()
            }
        }

        // repeatMode: 0 no loop, 1 loop one, 2 loop all
        currentPlayer!!.setOnCompletionListener {
            when (playerStateManager.repeatMode) {
                1 -> {
                    // Loop one re-emits the same song; it replays only under auto-play.
                    playerStateManager.playEvent.value =
                        SongInfo(currentSongData, playerStateManager.songPosition)
                }
                0 -> {
                    // At the last index, playPauseSong flips isPlaying from true to false, e.g. at
                    // index 9 of 10. At any other index playback moves on with playNext.
                    val currIndex = playerStateManager.songPosition
                    if (currIndex == playerStateManager.playList.value!!.size - 1) {
                        playPauseSong()
                    } else playerStateManager.playNext()
                }
                2 -> {
                    // Loop-all wraps from the last index to 0 and emits the first song as a
                    // playEvent, which loads it only under auto-play.
                    val currIndex = playerStateManager.songPosition
                    if (currIndex == playerStateManager.playList.value!!.size - 1) {
                        playerStateManager.songPosition = 0
                        val newPosition = playerStateManager.playList.value!![0]
                        playerStateManager.playEvent.value = SongInfo(newPosition, 0)
                    }

                    else playerStateManager.playNext()
                }
            }
        }
    }


    /**
     * Handles the notification button intents. Any exception is printed, and the method still
     * returns START_STICKY, so the system restarts the service after killing it. A null intent, as
     * on such a restart, or an empty action does nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        if (intent != null) {
            try {
                val action = intent.action
                if (TextUtils.isEmpty(action)) {
                    return START_STICKY
                } else if (action == ACTION_PAUSE) {
                    playPauseSong()

                } else if (action == ACTION_NEXT) {
                    val endIndex = playerStateManager.songPosition
                    // As in onSkipToNext, there is no wrap at the last index.
                    if (endIndex != playerStateManager.playList.value!!.size - 1)
                        playerStateManager.playNext()

                } else if (action == ACTION_FORWARD) {
                    try {
                        if (mediaPlayer == null)
                            return START_STICKY
                        // Forward adds 4000 ms with no bound check against the duration.
                        mediaPlayer!!.seekTo(mediaPlayer!!.currentPosition + 4000)
                    } catch (exp: Exception) {
                    }

                } else if (action == ACTION_REWIND) {
                    // Rewind moves back 4 s only when more than 4 s have played, e.g. at 3000 ms
                    // it stays where it is.
                    if (mediaPlayer!!.currentPosition - 4000 > 0) {
                        mediaPlayer?.seekTo(mediaPlayer!!.currentPosition - 4000)
                    }
                } else if (action == ACTION_STOP) {
                    stopAll()

                } else if (action == ACTION_PREVIOUS) {
                    if (playerStateManager.songPosition != 0)
                        playerStateManager.playPrevious()
                }
            } catch (exp: Exception) {
                exp.printStackTrace()

            }
        }


        return START_STICKY
    }

    companion object {
        /**
         * Static, so currentPlayer and ProgressSeekObserver can reach the player without a service
         * reference. It lives until the process ends.
         */
        private var mediaPlayer: MediaPlayer? = null
        private var notificationChannelId = "giwi_player_music"
        private var channelName = "Music Control"
        /**
         * One id shared by notify, startForeground and cancel.
         */
        private var notificationId = 11
        val currentPlayer: MediaPlayer?
            get() = mediaPlayer
    }
}
