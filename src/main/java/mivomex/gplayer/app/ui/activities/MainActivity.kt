/*
 * Hosts the music player screen: a tabbed library pager, a sliding-up now-playing panel, a drawer,
 * search, and dialogs for song options, info and playlists. The activity and the player share
 * state only through the PlaybackController in playerStateManager. User actions call its setters
 * or write its LiveData, and observers registered in onCreate turn its changes into view updates.
 * Once storage is granted, getLibraryInformation fills the library lists from cache or from a
 * scan, and then loadPreviousInfo restores the saved queue through songLoaded. The activity keeps
 * its own playList copy and republishes every edit as a new ArrayList, whose observer rebuilds the
 * song pager. Coroutines run on job plus Dispatchers.IO, so view work inside them switches to Main
 * first.
 */
package mivomex.gplayer.app.ui.activities

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.media.MediaMetadataRetriever
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.speech.RecognizerIntent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.SimpleAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.analytics.FirebaseAnalytics
import com.miguelcatalan.materialsearchview.MaterialSearchView
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import mivomex.gplayer.app.R
import mivomex.gplayer.app.adapters.CustomPagerAdapter
import mivomex.gplayer.app.adapters.PlaylistAdapter
import mivomex.gplayer.app.adapters.TabPagerAdapter
import mivomex.gplayer.app.controller.BaseApplication
import mivomex.gplayer.app.controller.PlaybackController
import mivomex.gplayer.app.database.AppDatabase
import mivomex.gplayer.app.database.PlaylistModel
import app.media.MediaUtils
import app.media.MediaRepository
import app.media.ObjectStorage
import app.media.ToastKt.showToast
import app.model.ActionType
import app.model.AlbumData
import app.model.ArtistData
import app.model.GenreData
import app.model.SongData
import app.model.SongInfo
import app.ui.ViewIds
import mivomex.gplayer.app.services.MusicService
import mivomex.gplayer.app.ui.fragments.AlbumsFragment
import mivomex.gplayer.app.ui.fragments.Artists
import mivomex.gplayer.app.ui.fragments.ArtistsFragmentPlaceholder
import app.ui.artists.Genres
import app.ui.artists.NowPlayingFragment
import mivomex.gplayer.app.ui.fragments.PlaylistsFragment
import app.ui.artists.SongsFragment
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import java.io.File
import java.io.FileNotFoundException
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.system.exitProcess

/**
 * Serves as its own CoroutineScope and navigation listener. Adapters such as AlbumsAdapter reach
 * it by casting their Context, then call its public methods.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, CoroutineScope {

    /**
     * Mirrors the persisted "shuffle_state". The shuffle button flips it, and songSelected always
     * resets it to false.
     */
    private var shuffle: Boolean = false
    /**
     * Holds REPEAT_OFF, REPEAT_ONE or REPEAT_PLAYLIST. It is restored from "repeat_mode" in
     * onCreate and handed to the controller after every change.
     */
    private var repeatState: Int = 0
    /**
     * Parent of every coroutine started through this scope's launch. It must be assigned before
     * the first launch, because coroutineContext reads it. Cancelling it in onDestroy or on quit
     * stops those coroutines.
     */
    private lateinit var job: Job
    /**
     * Scans the device library; it is used only when a cached list cannot be read.
     */
    private lateinit var libraryInformation: MediaRepository
    private val REQUEST_ID_MULTIPLE_PERMISSIONS = 111

    /**
     * Repeat values as stored in "repeat_mode" and passed to setRepeatMode. The repeat button
     * cycles 0, 1, 2 and back to 0.
     */
    private val REPEAT_ONE = 1
    private val REPEAT_PLAYLIST = 2
    private val REPEAT_OFF = 0

    /**
     * The shared controller whose setters and LiveData carry the queue, the position, play events
     * and progress between this activity and the rest of the app.
     */
    private lateinit var playerStateManager: PlaybackController
    /**
     * Source id of the last selection. songSelected replaces the queue when a new source differs
     * from it. songLoaded sets a random id here and the back paths set 0, so a following selection
     * from another source replaces the queue.
     */
    private var lastPlaySource = 0
    /**
     * Set by play events, pager page changes and the restore. Reading it while unset throws, so
     * the play, info and options handlers test ::currentSong.isInitialized before use.
     */
    lateinit var currentSong: SongData
    /**
     * Path of the song from the last play event. The playList observer finds the matching pager
     * page by this path, not by object equality.
     */
    var currentSongPath = ""
    private lateinit var mCustomPagerAdapter: CustomPagerAdapter
    /**
     * Snapshot of all playlists. It is replaced on every change of the database's getAll LiveData
     * and handed to the chooser dialog.
     */
    private var playlists = ArrayList<PlaylistModel>()
    /**
     * Kept as a field so saveSongToPlaylist can dismiss it after saving. Only showPlaylistDialog
     * assigns it.
     */
    private lateinit var playlistChooser : Dialog
    private lateinit var toggle: ActionBarDrawerToggle
    /**
     * Set when the user is sent to the write-settings screen. onResume then retries
     * setSongAsRingtone with songRingtoneTemp once writing is allowed.
     */
    private var shouldSetSongAsRingtoneAfterResume = false
    /**
     * False while a sub view fragment fills underFrame. It decides whether the toolbar icon and
     * the back key open the drawer or return home.
     */
    private var isAtHomeFrameLayout = true
    /**
     * True on tabs 1 to 4; onCreateOptionsMenu adds the search item only then.
     */
    private var shouldShowSearch = false
    /**
     * Keeps showDialogOK and goToSettings to one alert at a time. Their OK handlers clear it, and
     * while it is set onResume does not reload the library.
     */
    private var isShowingDialog = false
    /**
     * Colors that Palette picks from the cover in setCoverArtForSecondaryView. artistTextColor
     * also becomes the controller's accent color.
     */
    private var songTextColor = 0
    var artistTextColor = 0
    /**
     * The song waiting for a ringtone retry after the user returns from the settings screen.
     */
    private var songRingtoneTemp = SongData()
    private var musicService: MusicService? = null
    /**
     * Created only on the first startService, so the service is started once per activity and then
     * just bound on each resume.
     */
    var serviceIntent: Intent? = null
    var fromPermissions = false
    /**
     * Set when the user is sent to the app's settings page after a permanent denial. onResume then
     * reloads the library if storage has been granted by then.
     */
    var shouldGetSongsAfterPermissionsGranted = false
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private var currentTab = 0
    /**
     * Limits the "all permissions needed" toast to one showing per activity instance.
     */
    private var shouldShowPermissionsToast = true
    /**
     * Shuffle, songLoaded, addToQueue, playNext and deleteSongFromPhone clear it before
     * republishing playList. The page selection caused by rebuilding the pager therefore does not
     * count as a swipe.
     */
    var canUpdateViewPager = false
    /**
     * Local copy of the queue in display order, shuffled when shuffle is on. Edits happen here and
     * are republished as a new ArrayList to playerStateManager.playList, whose observer then
     * replaces this copy.
     */
    private var playList = ArrayList<SongData>()
    /**
     * The order must match the fragments added in onCreate and the indices 0 to 5 read in the tab
     * listener. Its size also sets the pager's offscreen limit, so all six pages stay alive.
     */
    private val tabTitles = arrayOf("N", "SONGS", "ALBUMS", "ARTISTS", "GENRES", "PLAYLISTS")
    /**
     * Map keys for the SimpleAdapter rows in showSongOptions.
     */
    private val ITEM = "item"
    private val ICON = "icon"
    var resumed = false
    
    /**
     * Opens the system details page for the app's package, where a permanently denied permission
     * can still be granted. The result is picked up in onResume.
     */
    private fun showInstalledAppDetails(context: Context) {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri = Uri.fromParts("package", "mivomex.gplayer.app", null)
        intent.data = uri
        context.startActivity(intent)
    }

    /**
     * Opens the screen where the user can allow changes to system settings. Nothing is returned
     * here; onResume checks canWriteSystemSettings again.
     */
    private fun promptUserForSystemPermissions() {
        val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
        startActivity(intent)
    }

    /**
     * Runs on this scope's IO dispatcher: it reads the embedded cover, derives the text and accent
     * colors from it, then switches to Main for every view change. A file without embedded art
     * returns a null picture, so reading its size throws. The catch then applies the light blue
     * default, and albumArt stays null.
     */
    private fun setCoverArtForSecondaryView() {
        var albumArt: Bitmap? = null
        val songPath = currentSong.songPath

        launch {
            val mediaMetadataRetriever = MediaMetadataRetriever()
            try {
                mediaMetadataRetriever.setDataSource(songPath)
                val albArt = mediaMetadataRetriever.embeddedPicture
                val bMap = BitmapFactory.decodeByteArray(albArt, 0, albArt.size)
                // The art is scaled through MediaUtils.scaleBitmap with a target of 200. Palette
                // still reads the full-size bitmap.
                albumArt = MediaUtils.scaleBitmap(bMap, 200)
                val p = Palette.from(bMap).generate()
                // Takes the vibrant color with light blue as the default. When the default comes
                // back, the dark vibrant color is tried instead.
                artistTextColor = p.getVibrantColor(ContextCompat.getColor(applicationContext, R.color.light_blue))
                songTextColor = p.getDarkVibrantColor(ContextCompat.getColor(applicationContext, R.color.light_blue))
                if (artistTextColor == ContextCompat.getColor(applicationContext, R.color.light_blue)) {
                    artistTextColor = p.getDarkVibrantColor(ContextCompat.getColor(applicationContext, R.color.light_blue))
                }
            } catch (e: Exception) {
                artistTextColor = ContextCompat.getColor(applicationContext, R.color.light_blue)
            } finally {
                mediaMetadataRetriever.release()
            }

            // Views and LiveData values may be set only on the main thread, hence the switch.
            withContext(Dispatchers.Main) {
                findViewById<ImageView>(R.id.secondaryAlbumArtView)!!.scaleType = ImageView.ScaleType.CENTER_CROP
                findViewById<ImageView>(R.id.secondaryAlbumArtView)!!.setBackgroundResource(0)
                findViewById<ImageView>(R.id.secondaryAlbumArtView)!!.setImageBitmap(null)
                findViewById<TextView>(R.id.secondarySongTitle).setTextColor(artistTextColor)
                findViewById<TextView>(R.id.songArtistView).setTextColor(artistTextColor)
                findViewById<TextView>(R.id.songArtistView).setShadowLayer(50F, 0F, 0F, artistTextColor)
                // Every other observer of the controller's accent color receives the same value.
                playerStateManager.getAccentColor().value = artistTextColor
                // backgroundTintList exists from API 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    findViewById<ImageButton>(R.id.playBtn)!!.backgroundTintList = ColorStateList.valueOf(artistTextColor)
                    findViewById<ImageButton>(R.id.secondaryPlayBtn)!!.backgroundTintList = ColorStateList.valueOf(artistTextColor)
                }
                // When albumArt is null, Glide shows the music note placeholder.
                Glide.with(this@MainActivity)
                        .asBitmap()
                        .load(albumArt)
                        .apply(RequestOptions().placeholder(R.drawable.baseline_music_note_white_48))
                        .into(findViewById<ImageView>(R.id.secondaryAlbumArtView)!!)
            }
        }
    }

    /**
     * Fills both the expanded panel and the collapsed bar from currentSong. The font assets are
     * read again on each call, and the duration is shown exactly as SongData stores it.
     */
    private fun setSongInfo() {
        var songTitle = currentSong.songTitle
        var songArtist = currentSong.songArtist
        var songAlbum = currentSong.songAlbum

        findViewById<TextView>(R.id.songNameView)!!.setTypeface(null, Typeface.BOLD)
        findViewById<TextView>(R.id.songNameView)!!.typeface = Typeface.createFromAsset(applicationContext.assets, "fonts/Font-Bold.ttf")
        findViewById<TextView>(R.id.secondarySongTitle)!!.setTypeface(null, Typeface.BOLD)
        findViewById<TextView>(R.id.secondarySongTitle)!!.typeface = Typeface.createFromAsset(applicationContext.assets, "fonts/Font-Bold.ttf")
        findViewById<TextView>(R.id.songArtistView)!!.setTypeface(null, Typeface.BOLD)
        findViewById<TextView>(R.id.songArtistView)!!.typeface = Typeface.createFromAsset(applicationContext.assets, "fonts/Font-SemiBold.ttf")
        findViewById<TextView>(R.id.songNameView)!!.text = songTitle
        findViewById<TextView>(R.id.songArtistView)!!.text = songArtist
        findViewById<TextView>(R.id.songAlbumView)!!.text = songAlbum
        findViewById<TextView>(R.id.secondarySongTitle)!!.text = songTitle
        findViewById<TextView>(R.id.secondaryArtistView)!!.text = songArtist
        findViewById<TextView>(R.id.songDurationTotal)!!.text = currentSong.songDuration
    }

    /**
     * Shows the pause icon on both play buttons, the state used while playing. The isPlaying
     * observer and songSelected call it.
     */
    private fun showPausedButtons() {
        findViewById<ImageButton>(R.id.playBtn)!!.setBackgroundResource(R.drawable.pause_normal)
        findViewById<ImageButton>(R.id.secondaryPlayBtn)!!.setBackgroundResource(R.drawable.pause_normal)
    }

    /**
     * Shows the play icon on both buttons whenever isPlaying turns false.
     */
    private fun showPlayButtons() {
        findViewById<ImageButton>(R.id.playBtn)!!.setBackgroundResource(R.drawable.play_normal)
        findViewById<ImageButton>(R.id.secondaryPlayBtn)!!.setBackgroundResource(R.drawable.play_normal)
    }

    /**
     * The cover and colors update asynchronously, and the text updates at once. Called for every
     * play event, user swipe and restore.
     */
    private fun songChanged() {
        setCoverArtForSecondaryView()
        setSongInfo()
    }

    /**
     * An explicitly started service keeps running apart from its bindings; BIND_AUTO_CREATE still
     * creates it if it is gone. Called from onResume, where any exception is ignored.
     */
    private fun startService() {
        if (serviceIntent == null) {
            serviceIntent = Intent(this@MainActivity, MusicService::class.java)
            startService(serviceIntent)
        }
        bindService(serviceIntent, musicConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Gives tab 0 the badge_tab custom view and a fixed width of (100 * 1.75).toInt() = 175
     * pixels. It relies on the TabLayout's first child being the strip of tab views with
     * LinearLayout params, so it must run after setupWithViewPager has created the tabs.
     */
    private fun styleFirstTab() {
        val tab = findViewById<TabLayout>(R.id.tabs)!!.getTabAt(0)
        val vg = findViewById<TabLayout>(R.id.tabs)!!.getChildAt(0) as ViewGroup
        val tabView = vg.getChildAt(0)
        tabView.requestLayout()
        val vi = LayoutInflater.from(this)
        val inflatedLayout = vi.inflate(R.layout.badge_tab, null)
        tab!!.setCustomView(inflatedLayout)
        val layoutParams = tabView.layoutParams as LinearLayout.LayoutParams
        layoutParams.width = (100 * 1.75).toInt()
        layoutParams.setMargins(0, 0, 0, 0)
        tabView.layoutParams = layoutParams
    }

    // 0 hides the group, any other value shows it
    private fun ViewGroup.hideShowView(action: Int = 0) {
        when (action) {
            0 -> visibility = View.GONE
            else -> visibility = View.VISIBLE
        }
    }
    
    /**
     * getTabAt returns null for an index without a tab, and then nothing is selected.
     */
    private fun selectTab(tab: Int) {
        findViewById<TabLayout>(R.id.tabs)!!.getTabAt(tab)?.select()
    }

    /**
     * Only the about item starts anything, but every item closes the drawer and rebuilds the menu.
     * Returning false leaves no item shown as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.about -> startActivity(Intent(this, AboutActivity::class.java))
        }

        invalidateOptionsMenu()

        findViewById<DrawerLayout>(R.id.drawer_layout)!!.closeDrawer(GravityCompat.START)

        return false
    }

    /**
     * Runtime permissions apply from API 23. Older versions are always treated as
     * granted. Returns false when a request was just issued; the answer arrives in
     * onRequestPermissionsResult with code 111.
     */
    private fun checkAndRequestPermissions(): Boolean {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            val writeExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val listPermissionsNeeded = ArrayList<String>()
            if (writeExternalStorage != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toTypedArray(), REQUEST_ID_MULTIPLE_PERMISSIONS)
                return false
            }
            return true
        } else {
            return true
        }
    }

    /**
     * Settings.System.canWrite exists from API 23. Before that, the manifest permission alone
     * decides, so true is returned.
     */
    private fun canWriteSystemSettings() : Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.System.canWrite(this)
        } else {
            true
        }
    }

    /**
     * Wraps the base context so ViewPump's interceptors act on inflation in this activity.
     * onCreate configures them with the calligraphy default font.
     */
    override fun attachBaseContext(newBase: Context) {
        val context = ViewPumpContextWrapper.wrap(newBase)
        super.attachBaseContext(context)
    }

    /**
     * Loads the four library lists into the controller. Each list is read from its ObjectStorage
     * cache. Any exception, such as a missing file or a failed cast, leads to a full scan through
     * MediaRepository and a rewrite of that cache, so once a cache is written it keeps being used
     * as is. loadPreviousInfo runs only after all four lists are set, because its restore falls
     * back to songsList.
     */
    private fun getLibraryInformation() {
        launch {
            lateinit var songs: ArrayList<SongData>
            lateinit var artists: ArrayList<ArtistData>
            lateinit var albums: ArrayList<AlbumData>
            lateinit var genres: ArrayList<GenreData>
            // The four reads run one after another inside a single IO task.
            val readLists = async(Dispatchers.IO) {
                try {
                    songs = ObjectStorage.readObject("songs_list", this@MainActivity) as ArrayList<SongData>
                    playerStateManager.setSongsList(songs)
                } catch (e: Exception) {
                    songs = libraryInformation.getAllSongs()
                    playerStateManager.setSongsList(songs)
                    ObjectStorage.writeObject(songs, "songs_list", this@MainActivity)
                }

                try {
                    artists = ObjectStorage.readObject("artists_list", this@MainActivity) as ArrayList<ArtistData>
                    playerStateManager.setArtists(artists)
                } catch (e: Exception) {
                    artists = libraryInformation.getArtists()
                    playerStateManager.setArtists(artists)
                    ObjectStorage.writeObject(artists, "artists_list", this@MainActivity)
                }


                try {
                    albums = ObjectStorage.readObject("albums_list", this@MainActivity) as ArrayList<AlbumData>
                    playerStateManager.setAlbums(albums)
                } catch (e: Exception) {
                    albums = libraryInformation.getAlbums()
                    playerStateManager.setAlbums(albums)
                    ObjectStorage.writeObject(albums, "albums_list", this@MainActivity)
                }


                try {
                    genres = ObjectStorage.readObject("genres_list", this@MainActivity) as ArrayList<GenreData>
                    playerStateManager.setGenres(genres)
                } catch (e: Exception) {
                    genres = libraryInformation.getGenres()
                    playerStateManager.setGenres(genres)
                    ObjectStorage.writeObject(genres, "genres_list", this@MainActivity)
                }
            }
            readLists.await()
            loadPreviousInfo()
        }
    }

    /**
     * Restores the queue and current song saved by the player. Every failed read falls back to a
     * default, so a first start ends with an empty queue and a blank SongData. Example: a saved
     * queue [A, B, C] with B as the last song gives index 1 and songLoaded(1, queue, id, B). A
     * last song not found in the queue gives -1, and playback starts from the first entry instead.
     */
    private fun loadPreviousInfo() {
        launch {
            var lastPosition = 0
            var nowPlaying = ArrayList<SongData>()
            var nowPlayingNormal = ArrayList<SongData>()
            val readSaved = async(Dispatchers.IO) {
                try {
                    lastPosition = ObjectStorage.readObject("last_song_played_position", applicationContext) as Int
                } catch(e: Exception) {

                }
                currentSong = try {
                    ObjectStorage.readObject("last_song_played", applicationContext) as SongData
                } catch (e: Exception) {
                    SongData()
                }
                nowPlaying = try {
                    ObjectStorage.readObject("now_playing_list", applicationContext) as ArrayList<SongData>
                } catch(e: Exception) {
                    ArrayList()
                }
                // The saved unshuffled order. It becomes the controller queue, which the shuffle
                // button restores from when shuffle is turned off.
                nowPlayingNormal = try {
                    ObjectStorage.readObject("now_playing_list_normal", applicationContext) as ArrayList<SongData>
                } catch(e: Exception) {
                    ArrayList()
                }
            }
            readSaved.await()

            // songLoaded, posted below, overwrites this with a random id whenever something is
            // restored.
            if (playerStateManager.isPlayerEmpty) {
                lastPlaySource = 5
            }

            if (nowPlaying.isNotEmpty()) {
                val index = nowPlaying.indexOf(currentSong)
                playerStateManager.setQueue(ArrayList(nowPlayingNormal))
                // songLoaded sets LiveData values, which is allowed only on the main thread, so
                // the call is posted there from this IO coroutine.
                Handler(Looper.getMainLooper()).post {
                    if (index > -1) {
                        songLoaded(index, nowPlaying, MediaUtils.randomId(), currentSong)
                    } else {
                        songLoaded(0, nowPlaying, MediaUtils.randomId(), nowPlaying[0])
                    }
                }
            } else {
                Handler(Looper.getMainLooper()).post {
                    // When both the saved queue and the library are empty, nothing is loaded and
                    // currentSong keeps the blank SongData; the restore still finishes, so the
                    // queue shows as empty.
                    if (playerStateManager.songsList.isNotEmpty()) {
                        // Without a saved queue, the first library song is prepared at position 0
                        // and the now playing tab is shown.
                        playerStateManager.setQueue(ArrayList(nowPlayingNormal))
                        currentSong = playerStateManager.songsList[0]
                        playerStateManager.setSongPosition(0)
                        songLoaded(0, playerStateManager.songsList, MediaUtils.randomId(), currentSong)
                        // This already runs on the main thread, so runOnUiThread performs the
                        // selection at once.
                        runOnUiThread {
                            selectTab(0)
                        }
                    } else {
                        playerStateManager.getSongLoaded().value = true
                    }
                }
            }
        }
    }

    /**
     * Builds the whole screen and wires it to the controller. Order matters here. job and
     * playerStateManager are set before anything can launch or observe, and the permission check
     * comes before the library load. styleFirstTab runs only after setupWithViewPager has made the
     * tabs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.drawer_content)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        job = Job()
        libraryInformation = MediaRepository(applicationContext)
        // Fetched from BaseApplication's component; everything below talks to the player only
        // through it.
        playerStateManager = (application as BaseApplication).appComponent.controller

        // Sets the default font for views inflated through the ViewPump-wrapped context.
        // R.attr.fontPath lets a layout pick a different asset font.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(CalligraphyInterceptor(CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/Font-Light.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()))
                .build())

        setSupportActionBar(findViewById<Toolbar>(R.id.main_toolbar))

        // statusBarColor exists from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.MainColor2)
        }

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        toggle = ActionBarDrawerToggle(this, drawer, findViewById<Toolbar>(R.id.main_toolbar), R.string.drawer_open, R.string.drawer_close)
        drawer.addDrawerListener(toggle)
        toggle.syncState()
        // With the drawer indicator off, the toolbar shows the custom menu icon. Its clicks go to
        // the listener set further down instead of toggling the drawer.
        toggle.isDrawerIndicatorEnabled = false
        toggle.setHomeAsUpIndicator(R.drawable.ic_menu24px)
        findViewById<TextView>(R.id.toolbarTitle)!!.setText(R.string.all_songs)
        // The built-in title is emptied because toolbarTitle shows the text instead.
        findViewById<Toolbar>(R.id.main_toolbar)!!.title = ""

        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)

        findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)!!.addPanelSlideListener(object: SlidingUpPanelLayout.PanelSlideListener {
            // Past the halfway point the collapsed mini bar is hidden and the system bars switch
            // to the expanded colors. Below halfway the collapsed look returns.
            override fun onPanelSlide(panel: View, slideOffset: Float) {
                if (slideOffset > 0.5) {
                    findViewById<LinearLayout>(R.id.secondaryViewHolder)!!.visibility = View.GONE
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        window.navigationBarColor = ContextCompat.getColor(this@MainActivity, R.color.violet)
                        window.statusBarColor = ContextCompat.getColor(this@MainActivity, R.color.strong_blue)
                    }
                } else {
                    findViewById<LinearLayout>(R.id.secondaryViewHolder)!!.visibility = View.VISIBLE
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        window.navigationBarColor = ContextCompat.getColor(this@MainActivity, R.color.MainColor2)
                        window.statusBarColor = ContextCompat.getColor(this@MainActivity, R.color.MainColor2)
                    }
                }
            }

            // Applies the same looks once the panel settles, which covers state changes made
            // without a slide.
            override fun onPanelStateChanged(panel: View, previousState: SlidingUpPanelLayout.PanelState, newState: SlidingUpPanelLayout.PanelState) {
                when (newState) {
                    SlidingUpPanelLayout.PanelState.COLLAPSED -> {
                        findViewById<LinearLayout>(R.id.secondaryViewHolder)!!.visibility = View.VISIBLE
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            window.navigationBarColor = ContextCompat.getColor(this@MainActivity, R.color.MainColor2)
                            window.statusBarColor = ContextCompat.getColor(this@MainActivity, R.color.MainColor2)
                        }
                    }
                    SlidingUpPanelLayout.PanelState.EXPANDED -> {
                        findViewById<LinearLayout>(R.id.secondaryViewHolder)!!.visibility = View.GONE
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            window.statusBarColor = ContextCompat.getColor(this@MainActivity, R.color.strong_blue)
                            window.navigationBarColor = ContextCompat.getColor(this@MainActivity, R.color.violet)
                        }
                    }
                    else -> {
                    }
                }
            }
        })

        // Tapping the faded area behind an open panel collapses it.
        findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)!!.setFadeOnClickListener { findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)!!.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED }

        // A TextView must be selected for marquee scrolling of long titles to run.
        findViewById<TextView>(R.id.songNameView)!!.isSelected = true
        findViewById<TextView>(R.id.songArtistView)!!.isSelected = true
        findViewById<TextView>(R.id.songAlbumView)!!.isSelected = true

        // Starts from a copy of the empty list. populateViewPager replaces this adapter on every
        // queue change.
        mCustomPagerAdapter = CustomPagerAdapter(findViewById<ViewPager>(R.id.songViewPager), this, ArrayList(playList))
        // Side padding with clipToPadding off lets 50 pixels of each neighbouring page show. Three
        // pages on each side are kept built.
        findViewById<ViewPager>(R.id.songViewPager)!!.setPadding(50, 0, 50, 0)
        findViewById<ViewPager>(R.id.songViewPager)!!.clipToPadding = false
        findViewById<ViewPager>(R.id.songViewPager)!!.pageMargin = 0
        findViewById<ViewPager>(R.id.songViewPager)!!.offscreenPageLimit = 3

        // A missing file leaves shuffle off with the default icon.
        try {
            shuffle = ObjectStorage.readObject("shuffle_state", this) as Boolean
            if (shuffle) {
                findViewById<ImageButton>(R.id.shuffleBtn)!!.setBackgroundResource(R.drawable.shuffle_on)
            }
        }catch(e: FileNotFoundException) {

        }

        // The same applies to repeat: without a saved file, repeatState stays 0 and the controller
        // is not told.
        try {
            repeatState = ObjectStorage.readObject("repeat_mode", this) as Int
            if (repeatState != REPEAT_OFF) {
                if (repeatState == REPEAT_ONE) {
                    findViewById<ImageButton>(R.id.repeatBtn)!!.setBackgroundResource(R.drawable.repeat_one)
                } else {
                    findViewById<ImageButton>(R.id.repeatBtn)!!.setBackgroundResource(R.drawable.repeat_all)
                }
            }
            playerStateManager.setRepeatMode(repeatState)
        } catch (e: FileNotFoundException) {
            
        }

        // With storage already granted, the library loads now. Otherwise loading waits for
        // onRequestPermissionsResult or a later onResume.
        if (checkAndRequestPermissions()) {
            getLibraryInformation()
            playerStateManager.setStorageGranted(true)
        }
        
        // Fragment order is tab order: index 0 is now playing, followed by songs, albums, artists,
        // genres and playlists.
        val tabPager = TabPagerAdapter(supportFragmentManager, applicationContext, tabTitles)
        tabPager.addFragment(NowPlayingFragment.newInstance())
        tabPager.addFragment(SongsFragment.newInstance())
        tabPager.addFragment(AlbumsFragment.newInstance())
        tabPager.addFragment(Artists.newInstance())
        tabPager.addFragment(Genres.newInstance())
        tabPager.addFragment(PlaylistsFragment.newInstance())

        // setupWithViewPager runs before the adapter is set. The TabLayout listens for adapter
        // changes and builds its tabs when the adapter arrives.
        findViewById<TabLayout>(R.id.tabs)!!.setupWithViewPager(findViewById<ViewPager>(R.id.pager))
        findViewById<ViewPager>(R.id.pager)!!.adapter = tabPager
        findViewById<ViewPager>(R.id.pager)!!.offscreenPageLimit = tabTitles.size

        styleFirstTab()

        findViewById<TabLayout>(R.id.tabs)!!.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            // Search shows on songs, albums, artists and genres. The playlists tab, index 5,
            // returns before setFilter, so the filter keeps its previous value. Tab 2, for
            // example, sets "albums".
            override fun onTabSelected(tab: TabLayout.Tab) {
                currentTab = tab.position
                shouldShowSearch = currentTab != 0 && currentTab != 5
                invalidateOptionsMenu()
                val f = when (currentTab) {
                    0 -> "now_playing"
                    1 -> "songs"
                    2 -> "albums"
                    3 -> "artists"
                    4 -> "genres"
                    else -> return
                }
                playerStateManager.setFilter(f)
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }
        })

        toggle.setToolbarNavigationClickListener {
            // At home with the drawer closed, the icon opens the drawer; in a sub view it returns
            // home. At home with the drawer already open, nothing happens.
            if (!drawer.isDrawerOpen(GravityCompat.START) && isAtHomeFrameLayout) {
                drawer.openDrawer(GravityCompat.START)
            } else if (!isAtHomeFrameLayout) {
                // The next songSelected with any non-zero source then replaces the queue.
                lastPlaySource = 0
                // The home views come back and underFrame is hidden, the same switch that
                // onBackPressed makes.
                findViewById<FrameLayout>(R.id.underFrame)!!.visibility = View.GONE
                findViewById<AppBarLayout>(R.id.mainAppBarLayout)!!.hideShowView(1)
                findViewById<NestedScrollView>(R.id.mainScrollView)!!.hideShowView(1)
                isAtHomeFrameLayout = true
                playerStateManager.setAtHome(isAtHomeFrameLayout)
                findViewById<TextView>(R.id.toolbarTitle)!!.setText(R.string.app_name)
                toggle.setHomeAsUpIndicator(R.drawable.ic_menu24px)
                invalidateOptionsMenu()
            }
        }

        findViewById<ImageButton>(R.id.playBtn)!!.setOnClickListener { playPauseSong() }
        findViewById<ImageButton>(R.id.secondaryPlayBtn)!!.setOnClickListener { playPauseSong() }

        // Ignored on an empty queue or on the last entry: with 5 songs at position 4, nothing
        // happens.
        findViewById<ImageButton>(R.id.nextBtn)!!.setOnClickListener {
            if (playList.isNotEmpty() && playerStateManager.getSongPosition() != playList.size - 1) {
                playerStateManager.playNext()
            }
        }

        // Ignored at position 0.
        findViewById<ImageButton>(R.id.prevBtn)!!.setOnClickListener {
            if (playList.isNotEmpty()) {
                if (playerStateManager.getSongPosition() != 0) {
                    playerStateManager.playPrevious()
                }
            }
        }

        // The buttons of the collapsed bar follow the same rules as the main ones.
        findViewById<ImageButton>(R.id.secondaryNextBtn)!!.setOnClickListener {
            if (playList.isNotEmpty() && playerStateManager.getSongPosition() != playList.size - 1) {
                playerStateManager.playNext()
            }
        }

        findViewById<ImageButton>(R.id.secondaryPrevBtn)!!.setOnClickListener {
            if (playList.isNotEmpty()) {
                if (playerStateManager.getSongPosition() != 0) {
                    playerStateManager.playPrevious()
                }
            }
        }

        findViewById<Button>(R.id.songInfoBtn)!!.setOnClickListener {
            if (::currentSong.isInitialized) {
                showSongInfo(currentSong)
            }
        }

        findViewById<Button>(R.id.songOptionsBtn)!!.setOnClickListener {
            if (::currentSong.isInitialized) {
                showSongOptions(currentSong)
            }
        }

        // Collapses an open or anchored panel, then selects tab 0.
        findViewById<Button>(R.id.viewPlayListBtn)!!.setOnClickListener {
            if (findViewById<SlidingUpPanelLayout>(R.id.slidingLayout) != null) {
                if (findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)!!.panelState == SlidingUpPanelLayout.PanelState.EXPANDED || findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)!!.panelState == SlidingUpPanelLayout.PanelState.ANCHORED) {
                    findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)!!.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
                }
            }
            selectTab(0)
        }

        findViewById<SeekBar>(R.id.mainSeekbar)!!.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            // Only the released position is sent, so dragging does not seek on every step.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                playerStateManager.getSeekPosition().value = seekBar.progress
            }
        })

        findViewById<ViewPager>(R.id.songViewPager)!!.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            // Only the user dragging arms canUpdateViewPager, so only a swipe, not code setting
            // currentItem, makes onPageSelected publish a new current song.
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    playerStateManager.setAutoPlay(true)
                    canUpdateViewPager = true
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Programmatic page changes also update currentSong and the position, which keeps them
            // in line with the pager. The page index is valid for the controller's playList
            // because the pager adapter is built from a copy of that same list.
            override fun onPageSelected(position: Int) {
                currentSong = playerStateManager.playList.value!![position]
                playerStateManager.setSongPosition(position)
                if (canUpdateViewPager) {
                    songChanged()
                    playerStateManager.setAutoPlay(true)
                    playerStateManager.getPlayEvent().value = SongInfo(currentSong, position)
                }
                canUpdateViewPager = false
            }
        })

        // Turning shuffle off restores the unshuffled order from the controller queue when it has
        // one; turning it on shuffles the local list in place. Either way the list is republished
        // with auto-play off and swipes disarmed, so the rebuilt pager changes no playback. The
        // playList observer then moves back to the current song by path.
        findViewById<ImageButton>(R.id.shuffleBtn)!!.setOnClickListener {
            if (shuffle) {
                shuffle = false
                findViewById<ImageButton>(R.id.shuffleBtn)!!.setBackgroundResource(R.drawable.shuffle)
                if (playerStateManager.getQueue().isNotEmpty()) {
                    playList = ArrayList(playerStateManager.getQueue())
                }
            } else {
                shuffle = true
                findViewById<ImageButton>(R.id.shuffleBtn)!!.setBackgroundResource(R.drawable.shuffle_on)
                Collections.shuffle(playList)
            }

            canUpdateViewPager = false
            playerStateManager.setAutoPlay(false)
            playerStateManager.playList.value = ArrayList(playList)

            // Saved off the main thread through this scope's IO context.
            launch {
                ObjectStorage.writeObject(shuffle, "shuffle_state", this@MainActivity)
            }
        }

        // Any value other than 0, 1 or 2 matches no branch and is passed on unchanged.
        findViewById<ImageButton>(R.id.repeatBtn)!!.setOnClickListener {
            when (repeatState) {
                REPEAT_OFF -> {
                    repeatState = REPEAT_ONE
                    findViewById<ImageButton>(R.id.repeatBtn)!!.setBackgroundResource(R.drawable.repeat_one)
                }
                REPEAT_ONE -> {
                    repeatState = REPEAT_PLAYLIST
                    findViewById<ImageButton>(R.id.repeatBtn)!!.setBackgroundResource(R.drawable.repeat_all)
                }
                REPEAT_PLAYLIST -> {
                    repeatState = REPEAT_OFF
                    findViewById<ImageButton>(R.id.repeatBtn)!!.setBackgroundResource(R.drawable.repeat)
                }
            }
            playerStateManager.setRepeatMode(repeatState)

            launch {
                ObjectStorage.writeObject(repeatState, "repeat_mode", this@MainActivity)
            }
        }

        findViewById<MaterialSearchView>(R.id.searchView)!!.setCursorDrawable(R.drawable.custom_cursor)
        findViewById<MaterialSearchView>(R.id.searchView)!!.setVoiceSearch(true)
        findViewById<MaterialSearchView>(R.id.searchView)!!.setHint("Start typing...")
        findViewById<MaterialSearchView>(R.id.searchView)!!.setHintTextColor(R.color.ripple_2_dark)

        findViewById<Button>(R.id.collapseBtn)!!.setOnClickListener {
            if (findViewById<SlidingUpPanelLayout>(R.id.slidingLayout) != null) {
                if (findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)!!.panelState == SlidingUpPanelLayout.PanelState.EXPANDED || findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)!!.panelState == SlidingUpPanelLayout.PanelState.ANCHORED) {
                    findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)!!.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
                }
            }
        }

        // Opens the playlist chooser for the song currently shown.
        findViewById<Button>(R.id.songAddToBtn)!!.setOnClickListener {
            showPlaylistDialog(currentSong)
        }

        // true means playing, so the pause icons are shown.
        playerStateManager.isPlaying.observe(this, Observer {
            if (it) {
                showPausedButtons()
            } else {
                showPlayButtons()
            }
        })

        // Every play event, wherever it comes from, updates the current song and the views. Swipes
        // are disarmed before the pager moves, so the onPageSelected this causes does not publish
        // another play event and loop.
        playerStateManager.getPlayEvent().observe(this, Observer {
            currentSong = it.songData
            currentSongPath = currentSong.songPath
            songChanged()
            canUpdateViewPager = false
            findViewById<ViewPager>(R.id.songViewPager)!!.currentItem = playerStateManager.getSongPosition()
        })

        // Each new list rebuilds the pager and returns to the current song by path. indexOfFirst
        // gives -1 when the path is not in the list, and ViewPager clamps that to the first page.
        playerStateManager.playList.observe(this, Observer {
            playList = ArrayList(it)
            populateViewPager()
            findViewById<ViewPager>(R.id.songViewPager)!!.currentItem = playList.indexOfFirst { it.songPath == currentSongPath }
        })

        // Mirrors player progress into the collapsed bar's progress, the seek bar and the elapsed
        // time text.
        playerStateManager.getProgressInfo().observe(this, Observer {
            val songProgressSecondary = findViewById<ProgressBar>(R.id.songProgressSecondary)!!
            songProgressSecondary.max = it.getMax()
            songProgressSecondary.progress = it.getProgress()
            findViewById<SeekBar>(R.id.mainSeekbar)!!.max = it.getMax()
            findViewById<SeekBar>(R.id.mainSeekbar)!!.progress = it.getProgress()
            findViewById<TextView>(R.id.songCurrentDuration)!!.text = it.getTime()
        })

        AppDatabase.getInstance(applicationContext)!!.getPlaylistDao().getAll().observe(this, Observer<List<PlaylistModel>> {
            playlists = ArrayList(it)
        })

        activityLaunched()
    }

    /**
     * Only stores the bound MusicService; a disconnect leaves the old reference in place.
     */
    private val musicConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder = service as MusicService.MusicBinder
            musicService = binder.getService()
        }

        override fun onServiceDisconnected(name: ComponentName) {

        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Sets a fresh adapter over a copy of playList. Setting it moves the pager to the first page,
     * which is why the playList observer sets currentItem afterwards.
     */
    private fun populateViewPager() {
        mCustomPagerAdapter = CustomPagerAdapter(findViewById<ViewPager>(R.id.songViewPager), this, ArrayList(playList))
        findViewById<ViewPager>(R.id.songViewPager)!!.adapter = mCustomPagerAdapter
    }

    /**
     * Entry point when the user picks a song from a list; source tells which list. The queue
     * becomes songs when the source differs from lastPlaySource and is not 5, or when a search
     * query is set. Example: a song from source 1 followed by one from source 2 replaces the
     * queue. A second pick from source 2 without a search keeps the queue and only moves the
     * position. Shuffle is reset and saved as off, then the play event is published with auto-play
     * on.
     */
    fun songSelected(position : Int, songs : ArrayList<SongData>, source : Int, songData : SongData) {
        playerStateManager.setAutoPlay(true)
        var songFilter = ""
        try {
            // A null search value makes the !! throw, and the filter stays empty.
            songFilter = playerStateManager.getSearch().value!!
        } catch (e: Exception) {

        }
        if ((lastPlaySource != source && source != 5) || songFilter != "") {
            playerStateManager.setQueue(ArrayList(songs))
            playerStateManager.playList.value = ArrayList(songs)
        }
        shuffle = false
        findViewById<ImageButton>(R.id.shuffleBtn)!!.setBackgroundResource(R.drawable.shuffle)
        launch {
            ObjectStorage.writeObject(false, "shuffle_state", this@MainActivity)
        }

        playerStateManager.setSongPosition(position)
        playerStateManager.getPlayEvent().value = SongInfo(songData, position)

        lastPlaySource = source

        showPausedButtons()
    }

    /**
     * Prepares a song without playing it; the restore uses it. Auto-play off and disarmed swipes
     * keep both the playList update and the resulting page selection from starting playback.
     * lastPlaySource becomes the given random id, so a later songSelected normally differs from it
     * and replaces the queue.
     */
    private fun songLoaded(position: Int, songs: ArrayList<SongData>, playSource: Int, songData: SongData) {
        canUpdateViewPager = false
        playerStateManager.setAutoPlay(false)
        playerStateManager.setSongPosition(position)
        playerStateManager.playList.value = ArrayList(songs)
        playerStateManager.getPreparedSong().value = SongInfo(songData, position)
        // Published as the current song while the player has not loaded it yet; with auto-play
        // off this shows the song without starting playback.
        if (playerStateManager.isPlayerEmpty) {
            playerStateManager.getPlayEvent().value = SongInfo(songData, position)
        }
        songChanged()
        lastPlaySource = playSource
        playerStateManager.getSongLoaded().postValue(true)
    }

    /**
     * Bodies of launch run on IO unless they switch, and job ties them to this activity's lifetime
     * through onDestroy.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO

    /**
     * Does nothing while the queue is empty. Without a current song, it starts the first library
     * song through songSelected with source 6. Otherwise it flips isPlaying when the player holds
     * a song, and sets isPlaying to true when the player is empty.
     */
    private fun playPauseSong() {
        if (playList.isNotEmpty()) {
            playerStateManager.setAutoPlay(true)
            if (::currentSong.isInitialized == false) {
                if (playerStateManager.songsList.isNotEmpty()) {
                    songSelected(0, playerStateManager.songsList, 6, playerStateManager.songsList[0])
                }
            } else {
                if (!playerStateManager.isPlayerEmpty) {
                    try {
                        // Toggles the playing state. A null value makes the !! throw, and the catch
                        // then sets paused.
                        playerStateManager.isPlaying.value = !playerStateManager.isPlaying.value!!
                    } catch (e: Exception) {
                        playerStateManager.isPlaying.value = true
                    }
                } else {
                    playerStateManager.isPlaying.value = true
                }
            }
        }
    }

    /**
     * Appends to the end of the displayed queue only; the controller's unshuffled queue is not
     * touched. Auto-play off and disarmed swipes keep the rebuilt pager from changing playback.
     */
    fun addToQueue(songData: SongData) {
        canUpdateViewPager = false
        playerStateManager.setAutoPlay(false)
        playList.add(songData)
        playerStateManager.playList.value = ArrayList(playList)
    }

    /**
     * Example: position 2 in a list of 5 puts the song at index 3, while position 5 in a list of 5
     * gives minOf(6, 5) = 5, the end. As with addToQueue, only the displayed list changes.
     */
    fun playNext(songData: SongData) {
        canUpdateViewPager = false
        playerStateManager.setAutoPlay(false)
        // Inserts right after the selected index, or at the end once the selected song, the last
        // one, has been deleted from the phone and the index stands past the end.
        playList.add(minOf(playerStateManager.getSongPosition() + 1, playList.size), songData)
        playerStateManager.playList.value = ArrayList(playList)
    }

    /**
     * Removes every entry equal to songData from both the displayed list and the controller queue,
     * then publishes the list and the removed song. Unlike deleteSongFromPhone, it leaves the
     * selected position as it is.
     */
    fun removeSongFromPlaylist(songData: SongData) {
        playList.removeAll { it == songData }
        playerStateManager.getQueue().removeAll { it == songData }
        playerStateManager.playList.value = ArrayList(playList)
        playerStateManager.getRemovedSong().value = songData
    }

    /**
     * Registers the file in MediaStore as a ringtone and makes it the default. Without permission
     * to write system settings, it asks first. After OK the user goes to the settings screen, and
     * onResume calls this again with songRingtoneTemp.
     */
    fun setSongAsRingtone(songData: SongData) {
        songRingtoneTemp = songData
        val file = File(songData.songPath)
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DATA, file.absolutePath)
        values.put(MediaStore.MediaColumns.TITLE, file.name)
        values.put(MediaStore.MediaColumns.SIZE, file.length())
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*")
        values.put(MediaStore.Audio.Media.ARTIST, songData.songArtist)
        values.put(MediaStore.Audio.Media.DURATION, 500)
        values.put(MediaStore.Audio.Media.IS_ALARM, false)
        values.put(MediaStore.Audio.Media.IS_MUSIC, false)
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false)
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true)

        val uri = MediaStore.Audio.Media.getContentUriForPath(file.absolutePath)

        if (canWriteSystemSettings()) {
            // Any existing row for the same path is removed first, so the insert below creates one
            // new row whose uri becomes the ringtone.
            contentResolver.delete(uri, MediaStore.MediaColumns.DATA + "=?", arrayOf(file.absolutePath))
            val newUri = contentResolver.insert(uri, values)
            RingtoneManager.setActualDefaultRingtoneUri(this@MainActivity, RingtoneManager.TYPE_RINGTONE, newUri)
            showToast(this, "Ringtone updated")
        }else {
            showDialogOK(getString(R.string.modify_system_settings),
                    DialogInterface.OnClickListener { dialog, which ->
                        when (which) {
                            DialogInterface.BUTTON_POSITIVE -> {
                                promptUserForSystemPermissions()
                                shouldSetSongAsRingtoneAfterResume = true
                                isShowingDialog = false
                            }
                        }
                    })
        }
    }

    /**
     * From API 26, the file goes out as a content uri from the FileProvider under the package name
     * plus ".provider", with a read grant; before that, it goes out as a file uri. Any exception,
     * such as a path the provider does not cover, is swallowed and no chooser appears.
     */
    fun shareSong(songData: SongData) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        try {
            val uri: Uri
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                uri = FileProvider.getUriForFile(this,this@MainActivity.packageName+".provider", File(songData.songPath));
                shareIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }else {
                uri = Uri.fromFile(File(songData.songPath))
            }
            shareIntent.type = "audio/*"
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            startActivity(Intent.createChooser(shareIntent, "Share Music File"))

        }catch (ignored : Exception) {

        }
    }

    /**
     * Shows the playlist chooser for a copy of song, and the PlaylistAdapter receives the current
     * playlists snapshot along with that copy. With no playlists, only the notice shows. The
     * new-playlist button closes this dialog and opens the naming dialog, which saves the copy
     * into the new playlist.
     */
    fun showPlaylistDialog(song: SongData) {
        // A new row to save: the song may already be the row of another playlist.
        val songData = SongData(0, 0, song.songTitle, song.songArtist, song.songPath, song.songAlbum, song.songDuration)
        playlistChooser = Dialog(this@MainActivity, R.style.AppCompatAlertDialogStyle)
        playlistChooser.requestWindowFeature(Window.FEATURE_NO_TITLE)
        playlistChooser.setContentView(R.layout.playlists_layout)
        var choosePlaylistView = playlistChooser.findViewById<TextView>(R.id.choosePlaylistView)
        var noPlaylistsView = playlistChooser.findViewById<TextView>(R.id.noPlaylistsView)
        var newPlaylistBtn = playlistChooser.findViewById<TextView>(R.id.newPlaylistBtn)
        var simplePlaylistList = playlistChooser.findViewById<RecyclerView>(R.id.simplePlaylistList)
        choosePlaylistView.setTypeface(null, Typeface.BOLD)
        choosePlaylistView.typeface = Typeface.createFromAsset(assets, "fonts/Font-Bold.ttf")

        val adapter = PlaylistAdapter(playlists, this@MainActivity, songData)
        simplePlaylistList.layoutManager = LinearLayoutManager(this@MainActivity)
        simplePlaylistList.setHasFixedSize(false)
        simplePlaylistList.adapter = adapter
        if (playlists.isEmpty()) {
            noPlaylistsView.visibility = View.VISIBLE
            choosePlaylistView.visibility = View.GONE
            simplePlaylistList.visibility = View.GONE
        } else {
            noPlaylistsView.visibility = View.GONE
            choosePlaylistView.visibility = View.VISIBLE
            simplePlaylistList.visibility = View.VISIBLE
        }
        newPlaylistBtn.setOnClickListener {
            playlistChooser.dismiss()
            createNewPlaylist(songData)
        }
        playlistChooser.window?.decorView?.setBackgroundResource(R.color.colorTransparent)
        playlistChooser.window?.setDimAmount(0.7f)
        playlistChooser.show()
    }

    /**
     * Title, artist and album come from SongData. extractMetadata returns null for a missing tag,
     * which leaves that field empty. A file that cannot be opened leaves the tag fields as the
     * layout defines them.
     */
    private fun showSongInfo(songData: SongData) {
        val songInfoDialog = Dialog(this@MainActivity, R.style.AppCompatAlertDialogStyle)
        songInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        songInfoDialog.setContentView(R.layout.song_info_view)
        songInfoDialog.setCancelable(true)
        var titleField = songInfoDialog.findViewById<TextView>(R.id.titleField)
        var artistField = songInfoDialog.findViewById<TextView>(R.id.artistField)
        var albumField = songInfoDialog.findViewById<TextView>(R.id.albumField)
        var genreField = songInfoDialog.findViewById<TextView>(R.id.genreField)
        var yearField = songInfoDialog.findViewById<TextView>(R.id.yearField)

        var composerField = songInfoDialog.findViewById<TextView>(R.id.composerField)
        var commentField = songInfoDialog.findViewById<TextView>(R.id.commentField)
        var albumArtistField = songInfoDialog.findViewById<TextView>(R.id.albumArtistField)

        var editBtn = songInfoDialog.findViewById<Button>(R.id.editBtn)
        titleField.text = songData.songTitle
        artistField.text = songData.songArtist
        albumField.text = songData.songAlbum
        // The other fields come from the file's tags, where it has them.
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(songData.songPath)
            genreField.text = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)
            yearField.text = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
            composerField.text = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER)
            albumArtistField.text = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)
        } catch (e: Exception) {
        } finally {
            retriever.release()
        }

        songInfoDialog.window?.decorView?.setBackgroundResource(R.color.colorTransparent)
        songInfoDialog.window?.setDimAmount(0.7f)
        songInfoDialog.show()
    }

    /**
     * Lists four actions for the song. Icons are stored as resource id strings, which
     * SimpleAdapter turns back into images for the ImageView. OptionsItemClickListener picks the
     * action by the row's label text, so the four labels must stay distinct.
     */
    private fun showSongOptions(songData: SongData) {
        val songOptionsDialog = Dialog(this@MainActivity, R.style.AppCompatAlertDialogStyle)
        songOptionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        songOptionsDialog.setContentView(R.layout.song_options_view)
        songOptionsDialog.setCancelable(true)
        var songTitle = songOptionsDialog.findViewById<TextView>(R.id.songTitle)
        var songArtist = songOptionsDialog.findViewById<TextView>(R.id.songArtist)
        songTitle.setTypeface(null, Typeface.BOLD)
        songTitle.setTypeface(Typeface.createFromAsset(assets, "fonts/Font-SemiBold.ttf"))
        songTitle.setText(songData.songTitle)
        songArtist.setText(songData.songArtist)
        var songOptions = ArrayList<Map<String, String>>()

        var current_item = HashMap<String, String>()
        current_item.put(ITEM, getString(R.string.add_to_playlist))
        current_item.put(ICON, R.drawable.ic_baseline_playlist_add_24px.toString())
        songOptions.add(current_item)

        current_item = HashMap<String, String>()
        current_item.put(ITEM, getString(R.string.share))
        current_item.put(ICON, R.drawable.ic_baseline_share_24px.toString())
        songOptions.add(current_item)

        current_item = HashMap<String, String>()
        current_item.put(ITEM, getString(R.string.set_as_ringtone))
        current_item.put(ICON, R.drawable.ic_baseline_music_note_24px.toString())
        songOptions.add(current_item)

        current_item = HashMap<String, String>()
        current_item.put(ITEM, getString(R.string.delete_from_phone))
        current_item.put(ICON, R.drawable.ic_baseline_delete_24px.toString())
        songOptions.add(current_item)

        val songOptionsListView = songOptionsDialog.findViewById<ListView>(R.id.playlistList)
        val simpleAdapterOptions = SimpleAdapter(this, songOptions, R.layout.song_option_list_item,
                arrayOf(ICON, ITEM),
                intArrayOf(R.id.optionIcon, R.id.item_option))
        songOptionsListView.adapter = simpleAdapterOptions
        songOptionsListView.onItemClickListener = OptionsItemClickListener(this, songData, songOptionsDialog)
        songOptionsDialog.window?.decorView?.setBackgroundResource(R.color.colorTransparent)
        songOptionsDialog.window?.setDimAmount(0.7f)
        songOptionsDialog.show()
    }

    /**
     * Rebuilt from scratch on every invalidateOptionsMenu call. Only a submitted query reaches the
     * controller's search value, which songSelected reads; typing alone sends nothing.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.clear()

        menuInflater.inflate(R.menu.main_options, menu)

        if (shouldShowSearch) {
            menuInflater.inflate(R.menu.search_item, menu)
            val item = menu.findItem(R.id.action_search)
            findViewById<MaterialSearchView>(R.id.searchView)?.setMenuItem(item)
            findViewById<MaterialSearchView>(R.id.searchView)?.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener{
                override fun onQueryTextSubmit(query: String): Boolean {
                    playerStateManager.getSearch().value = query
                    return false
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    return false
                }
            })
        }

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Cancels the coroutines launched through this scope; work started on GlobalScope keeps
     * running.
     */
    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    /**
     * Logged once per onCreate, with a UTC time stamp in the params.
     */
    private fun activityLaunched() {
        val params = Bundle()
        params.putString("EVENT", "APP_LAUNCHED")
        params.putString("TIME", MediaUtils.utcTimeStamp())
        firebaseAnalytics.logEvent("APP_LAUNCHED", params)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_about -> {
                startActivity(Intent(this, AboutActivity::class.java))
                return true
            }
            // Quitting stops the music service if this activity started it, cancels this scope's
            // coroutines and ends the whole process with status 0.
            R.id.action_quit -> {
                val alertDialog = AlertDialog.Builder(this)
                alertDialog.setTitle("Confirm")
                alertDialog.setMessage("Are you sure you want to quit?")
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert)
                alertDialog.setPositiveButton("Yes") { dialog, which ->
                    if (serviceIntent != null) {
                        stopService(serviceIntent)
                    }
                    job.cancel()
                    exitProcess(0)
                }
                alertDialog.setNegativeButton("No") { dialog, which -> dialog.dismiss() }
                alertDialog.show()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * If the song is the current one, the player moves on first. The file and its MediaStore row
     * are deleted on GlobalScope, so that work continues even if this activity's job is cancelled.
     * Every equal entry leaves both queues, and the removed song is published.
     */
    fun deleteSongFromPhone(songData: SongData) {
        if (currentSong == songData) {
            playerStateManager.playNext()
        }

        GlobalScope.launch {
            File(songData.songPath).delete()
            MediaUtils.deleteFromMediaStore(this@MainActivity, songData.songPath)
        }

        canUpdateViewPager = false
        playerStateManager.getQueue().removeAll { it == songData }
        // The current song keeps its place: the index drops by the removed entries before it.
        val selected = playerStateManager.getSongPosition()
        // Example: with list [A, X, B, X, C] and C selected at 4, removing X counts 2 copies among
        // the first four entries. The position becomes 4 - 2 = 2, which is C's index in [A, B, C].
        playerStateManager.setSongPosition(selected - playList.take(selected).count { it == songData })
        playList.removeAll { it == songData }
        playerStateManager.playList.value = ArrayList(playList)
        playerStateManager.getRemovedSong().value = songData
    }

    /**
     * Runs each time the activity returns: it binds the service and retries a pending ringtone
     * once writing is allowed. It also reloads the library after a trip to the app settings if
     * storage is granted by then.
     */
    override fun onResume() {
        super.onResume()
        try {
            startService()
        } catch (e: Exception) {

        }

        if (canWriteSystemSettings()) {
            if (shouldSetSongAsRingtoneAfterResume) {
                setSongAsRingtone(songRingtoneTemp)
                shouldSetSongAsRingtoneAfterResume = false
            }
        }

        // checkAndRequestPermissions is evaluated last and issues a new request when storage is
        // still denied.
        if (isShowingDialog == false && shouldGetSongsAfterPermissionsGranted && checkAndRequestPermissions()) {
            getLibraryInformation()
            playerStateManager.getFromPermissionsState().postValue(true)
        }
    }

    /**
     * The alert cannot be cancelled, so it ends only with OK. That handler must clear
     * isShowingDialog, or every later alert from here and from showDialogOK stays suppressed.
     */
    private fun goToSettings(message: String, okListener: DialogInterface.OnClickListener) {
        if (!isShowingDialog) {
            val builder = AlertDialog.Builder(this@MainActivity)
            builder.setCancelable(false)
            builder.setMessage(message)
            builder.setPositiveButton("OK", okListener)
            builder.show()
            isShowingDialog = true
        }
    }

    /**
     * Handles the storage request made by checkAndRequestPermissions. An empty grantResults, as on
     * an interrupted request, does nothing. If granted, the library loads and the controller is
     * told. If denied but a rationale may be shown, the notice appears and OK asks again. If
     * denied for good, the toast shows once and the app settings page is offered, with the reload
     * deferred to onResume.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_ID_MULTIPLE_PERMISSIONS -> {
                val perms = HashMap<String, Int>()
                // Initialize the map with the storage permission
                perms[Manifest.permission.WRITE_EXTERNAL_STORAGE] = PackageManager.PERMISSION_GRANTED
                if (grantResults.isNotEmpty()) {
                    for (i in permissions.indices)
                        perms[permissions[i]] = grantResults[i]
                    val writeExternalStoragePermission = perms[Manifest.permission.WRITE_EXTERNAL_STORAGE]
                    if (writeExternalStoragePermission == PackageManager.PERMISSION_GRANTED) {
                        getLibraryInformation()
                        playerStateManager.setStorageGranted(true)
                        playerStateManager.getFromPermissionsState().postValue(true)
                    } else {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            showDialogOK(getString(R.string.permissions_notice),
                                    DialogInterface.OnClickListener { dialog, which ->
                                        when (which) {
                                            DialogInterface.BUTTON_POSITIVE -> {
                                                checkAndRequestPermissions()
                                                isShowingDialog = false
                                            }
                                        }
                                    })
                        } else {
                            if (shouldShowPermissionsToast) {
                                Toast.makeText(this, R.string.all_permissions_all_needed, Toast.LENGTH_LONG).show()
                                shouldShowPermissionsToast = false
                            }
                            // Cleared just before, so the settings dialog shows even if an earlier
                            // alert left the flag set.
                            isShowingDialog = false
                            goToSettings(getString(R.string.go_to_settings),
                                    DialogInterface.OnClickListener { dialog, which ->
                                        when (which) {
                                            DialogInterface.BUTTON_POSITIVE -> {
                                                shouldGetSongsAfterPermissionsGranted = true
                                                showInstalledAppDetails(this)
                                                isShowingDialog = false
                                            }
                                        }
                                    })
                        }
                    }
                }
            }
        }
    }

    /**
     * A non-cancelable one-button alert. It shows nothing while another alert from here or from
     * goToSettings is marked open.
     */
    private fun showDialogOK(message: String, okListener: DialogInterface.OnClickListener) {
        if (!isShowingDialog) {
            val builder = AlertDialog.Builder(this@MainActivity)
            builder.setCancelable(false)
            builder.setMessage(message)
            builder.setPositiveButton("OK", okListener)
            builder.show()
            isShowingDialog = true
        }
    }

    /**
     * Speech recognition results come back under request code 9999. The first match is submitted
     * as the search query and reaches onQueryTextSubmit.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 9999 && resultCode == Activity.RESULT_OK) {
            val matchesList = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (matchesList != null && matchesList.size > 0) {
                val matches = matchesList.get(0)
                if (TextUtils.isEmpty(matches) == false) {
                    findViewById<MaterialSearchView>(R.id.searchView)!!.setQuery(matches, true)
                }
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Public variant that only creates an empty playlist. An empty name shows an error and keeps
     * the dialog open. Otherwise the insert runs on IO and the dismiss is posted back to the main
     * thread.
     */
    fun createNewPlaylist() {
        val dialog = Dialog(this@MainActivity, R.style.AppCompatAlertDialogStyle)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.new_playlist_layout)
        var createBtn = dialog.findViewById<Button>(R.id.createBtn)
        var editText = dialog.findViewById<TextInputEditText>(R.id.titleField)

        createBtn.setOnClickListener {
            if (editText.text.toString().length > 0) {
                launch {
                    withContext(Dispatchers.IO) {
                        val playlistModel = PlaylistModel()
                        playlistModel.name = editText.text.toString()
                        savePlaylist(playlistModel)
                        Handler(Looper.getMainLooper()).post {
                            dialog.dismiss()
                        }
                    }
                }
            } else {
                editText.setError("Fill this field!")
                editText.requestFocus()
            }
        }

        dialog.window?.decorView?.setBackgroundResource(R.color.colorTransparent)
        dialog.window?.setDimAmount(0.7f)
        dialog.show()
    }

    /**
     * Creates a playlist and puts songData into it. The id that savePlaylist returns becomes
     * songData.playlistId before the song is inserted, so these two writes must stay in this
     * order.
     */
    private fun createNewPlaylist(songData: SongData) {
        val dialog = Dialog(this@MainActivity, R.style.AppCompatAlertDialogStyle)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.new_playlist_layout)
        var createBtn = dialog.findViewById<Button>(R.id.createBtn)
        var editText = dialog.findViewById<TextInputEditText>(R.id.titleField)

        createBtn.setOnClickListener {
            if (editText.text.toString().length > 0) {
                launch {
                    withContext(Dispatchers.IO) {
                        val playlistModel = PlaylistModel()
                        playlistModel.name = editText.text.toString()
                        val playlistId = savePlaylist(playlistModel)
                        songData.playlistId = playlistId
                        runBlocking {
                            AppDatabase.getInstance(applicationContext)?.songDao?.insert(songData)
                        }
                        playerStateManager.getSaved().postValue(true)
                        Handler(Looper.getMainLooper()).post {
                            dialog.dismiss()
                        }
                    }
                }
            } else {
                editText.setError("Fill this field!")
                editText.requestFocus()
            }
        }

        dialog.window?.decorView?.setBackgroundResource(R.color.colorTransparent)
        dialog.window?.setDimAmount(0.7f)
        dialog.show()
    }

    /**
     * A blocking database insert that returns the new playlist's id; both callers run it on IO.
     */
    private fun savePlaylist(playlistModel: PlaylistModel): Long {
        var db = AppDatabase.getInstance(applicationContext)
        return db!!.getPlaylistDao().insert(playlistModel)
    }

    /**
     * Runs on GlobalScope, so the delete is not cancelled with this activity's job.
     */
    fun deletePlaylist(playlistModel: PlaylistModel) {
        GlobalScope.launch {
            var db = AppDatabase.getInstance(this@MainActivity)
            db!!.getPlaylistDao().delete(playlistModel)
        }
    }

    /**
     * Inserts songData as given, so its playlistId must already point at the target playlist. The
     * follow-up on the main thread dismisses playlistChooser, which showPlaylistDialog must have
     * created first; otherwise the lateinit read throws.
     */
    fun saveSongToPlaylist(songData: SongData) {
        launch {
            withContext(Dispatchers.IO) {
                var db = AppDatabase.getInstance(applicationContext)
                db!!.songDao.insert(songData)
                Handler(Looper.getMainLooper()).post {
                    playerStateManager.getSaved().postValue(true)
                    showToast(this@MainActivity, "Song saved!")
                    playlistChooser.dismiss()
                }
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
    }

    /**
     * Opens a sub view: it hides the home scroll view and app bar, shows underFrame and places an
     * ArtistsFragmentPlaceholder there with actionType under "subview_action". The toolbar icon
     * turns into a back arrow. isAtHomeFrameLayout set to false routes the toolbar icon and the
     * back key to the return path. AlbumsAdapter calls it with an "albums" action.
     */
    fun initSubView(actionType: ActionType<Any>, title: String) {
        findViewById<MaterialSearchView>(R.id.searchView)!!.closeSearch()
        findViewById<NestedScrollView>(R.id.mainScrollView)!!.hideShowView()
        findViewById<FrameLayout>(R.id.underFrame)!!.hideShowView(1)
        findViewById<AppBarLayout>(R.id.mainAppBarLayout)!!.hideShowView()
        val f = ArtistsFragmentPlaceholder()
        val args = Bundle()
        args.putSerializable("subview_action", actionType)
        f.arguments = args
        val ft = supportFragmentManager.beginTransaction()
        ft.setReorderingAllowed(true)
        ft.addToBackStack(null)
        ft.replace(R.id.underFrame, f)
        ft.commit()
        isAtHomeFrameLayout = false
        playerStateManager.setAtHome(false)
        toggle.setHomeAsUpIndicator(R.drawable.ic_baseline_arrow_back_24px)
        invalidateOptionsMenu()
    }

    /**
     * Handles back in order: collapse an open or anchored panel, close the drawer, leave a sub
     * view, close the search. Otherwise it moves the task to the background, so the activity is
     * not finished.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)!!
        if (findViewById<SlidingUpPanelLayout>(R.id.slidingLayout) != null) {
            if (findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)!!.panelState == SlidingUpPanelLayout.PanelState.EXPANDED || findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)!!.panelState == SlidingUpPanelLayout.PanelState.ANCHORED) {
                findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)!!.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
                playerStateManager.setAtHome(isAtHomeFrameLayout)
                return
            }
        }
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else if (!isAtHomeFrameLayout) {
            // Same reset as the toolbar back path.
            lastPlaySource = 0
            findViewById<FrameLayout>(R.id.underFrame)!!.hideShowView()
            findViewById<AppBarLayout>(R.id.mainAppBarLayout)!!.hideShowView(1)
            findViewById<NestedScrollView>(R.id.mainScrollView)!!.hideShowView(1)
            isAtHomeFrameLayout = true
            findViewById<TextView>(R.id.toolbarTitle)!!.text = getString(R.string.app_name)
            toggle.setHomeAsUpIndicator(R.drawable.ic_menu24px)
        } else {
            if (findViewById<MaterialSearchView>(R.id.searchView)!!.isSearchOpen) {
                findViewById<MaterialSearchView>(R.id.searchView)!!.closeSearch()
            } else {
                this.moveTaskToBack(true)
            }
        }
        playerStateManager.setAtHome(isAtHomeFrameLayout)
    }

    /**
     * Matches songs by songPath alone and ignores their other fields.
     */
    private class ItemEqualityCheck(private val song: SongData):
            (SongData) -> Boolean {
        override fun invoke(item: SongData): Boolean {
            return item.songPath == song.songPath
        }
    }

    /**
     * Uses the same path-only match as ItemEqualityCheck.
     */
    private class ItemEqualityFilter(private val song: SongData):
            (SongData) -> Boolean {
        override fun invoke(item: SongData): Boolean {
            return item.songPath == song.songPath
        }
    }

    /**
     * Uses the same path-only match as ItemEqualityCheck.
     */
    private class ItemEqualityTest(private val song: SongData):
            (SongData) -> Boolean {
        override fun invoke(item: SongData): Boolean {
            return item.songPath == song.songPath
        }
    }

    /**
     * Runs the chosen song option and closes the options dialog right away. Delete first asks for
     * confirmation in a new dialog, which remains after the options dialog closes.
     */
    private class OptionsItemClickListener(
            private val activity: MainActivity,
            private val song: SongData,
            private val dialog: Dialog
    ): AdapterView.OnItemClickListener {

        override fun onItemClick(
                parent: AdapterView<*>?,
                view: View,
                position: Int,
                id: Long
        ) {
            // The label of the tapped row decides the action; it is compared with the same strings
            // that showSongOptions put into the rows.
            val option = view.findViewById<TextView>(ViewIds.item_option)
            val title = option.text
            if (title == activity.getString(R.string.add_to_playlist)) activity.showPlaylistDialog(song)
            else if (title == activity.getString(R.string.share)) activity.shareSong(song)
            else if (title == activity.getString(R.string.set_as_ringtone)) activity.setSongAsRingtone(song)
            else if (title == activity.getString(R.string.delete_from_phone)) {
                AlertDialog.Builder(activity).apply {
                    setTitle("Delete")
                    setMessage(R.string.are_you_sure)
                    setIcon(android.R.drawable.ic_dialog_alert)
                    setPositiveButton(
                            "Yes",
                            DeleteConfirmListener()
                    )
                    setNegativeButton("No",
                    CancelDialogListener
                    )
                }.show()
            }
            dialog.dismiss()
        }

        /**
         * A shared stateless listener that just closes the confirmation.
         */
        private object CancelDialogListener: DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.dismiss()
            }
        }

        /**
         * Declared inner so it can reach the activity and song of the enclosing listener.
         */
        inner class DeleteConfirmListener: DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                activity.deleteSongFromPhone(song)
            }
        }
    }

    private object DismissDialogListener: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Uses the same path-only match as ItemEqualityCheck.
     */
    private class ItemEqualityPredicate(private val song: SongData):
            (SongData) -> Boolean {
        override fun invoke(item: SongData): Boolean {
            return item.songPath == song.songPath
        }
    }
}
