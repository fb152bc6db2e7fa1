package mivomex.gplayer.app.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.model.SongData

/** The app's playlists and their songs. Room refuses the main thread: call it from a background one. */
@Database(entities = [PlaylistModel::class, SongData::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun getPlaylistDao(): PlaylistDao

    abstract val songDao: SongDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null
        private var owner: Context? = null

        /** One database per application. */
        @Synchronized
        fun getInstance(ctx: Context): AppDatabase? {
            if (instance == null || owner !== ctx.applicationContext) {
                owner = ctx.applicationContext
                instance = Room.databaseBuilder(ctx.applicationContext, AppDatabase::class.java, "gplayer.db").build()
            }
            return instance
        }
    }
}
