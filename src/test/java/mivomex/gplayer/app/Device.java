package mivomex.gplayer.app;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mivomex.gplayer.app.host.Host;
import mivomex.gplayer.app.services.MusicService;
import mivomex.gplayer.app.ui.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helper: the example library on the host, and the app started on it as a user starts it. */
final class Device {
    MusicService service;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** The example songs in the media library, storage granted, MusicService ready, MainActivity up. */
    static Device start() throws Exception {
        Device device = new Device();
        Host.installMediaLibrary(Host.readSongList(new File("stubs/songs/songs.txt")));
        Host.grantStorage();
        device.launch();
        return device;
    }

    void launch() throws Exception {
        service = Host.startMusicService();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Host.run(1500);
    }

    /** The texts of the given id in each row of a list, in order. */
    static List<String> rowTexts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    static void click(View view) throws Exception {
        view.performClick();
        Host.run(300);
    }
}
