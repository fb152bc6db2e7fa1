package mivomex.gplayer.app;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.lang.reflect.Field;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.media.MediaPlayer;

import mivomex.gplayer.app.controller.BaseApplication;
import mivomex.gplayer.app.controller.PlaybackController;
import mivomex.gplayer.app.host.Host;
import mivomex.gplayer.app.services.MusicService;
import mivomex.gplayer.app.ui.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** The texts of the given id in the rows of the list with the id listId. */
    List<String> rows(int listId, int id) {
        return rowTexts(view(listId), id);
    }

    void selectTab(int position) throws Exception {
        ((TabLayout) view(R.id.tabs)).getTabAt(position).select();
        Host.run(300);
    }

    /** Types the text in the toolbar's search and submits it. */
    void search(String text) throws Exception {
        ((MaterialSearchView) view(R.id.searchView)).setQuery(text, true);
        Host.run(300);
    }

    /** Pulls the list down: the layout's refresh listener runs as after a real pull. */
    void refresh(int swipeLayoutId) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view(swipeLayoutId))).onRefresh();
        Host.run(500);
    }

    /** The toolbar's navigation button (menu, or the back arrow in a sub-view). */
    void toolbarArrow() throws Exception {
        ViewGroup toolbar = view(R.id.main_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                click(toolbar.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("no navigation button");
    }

    /** Taps the row of the list listId whose text of id textId is the given text. */
    void tapRow(int listId, int textId, String text) throws Exception {
        click(row(view(listId), textId, text));
    }

    PlaybackController controller() {
        return ((BaseApplication) activity.getApplication()).getAppComponent().getController();
    }

    static MediaPlayer player() {
        return MusicService.Companion.getCurrentPlayer();
    }

    /** Taps a song on the Songs tab and lets it load and play. */
    void play(String title) throws Exception {
        selectTab(1);
        tapRow(app.ui.ViewIds.songsRecyclerView, R.id.songRowTitle, title);
        Host.run(500);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The title of the song playing now. */
    String playing() {
        return controller().getPlayEvent().getValue().getSongData().getSongTitle();
    }

    /** The row of the list whose text of id textId is the given text (lists in dialogs too). */
    static View row(ViewGroup list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(textId)).getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Picks the option with the given label in the open options dialog. */
    static void option(String label) throws Exception {
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.playlistList);
        View item = row(options, R.id.item_option, label);
        options.performItemClick(item, options.indexOfChild(item), 0);
        Host.run(300);
    }

    /** Types the name in the open "new playlist" dialog and presses its button. */
    static void nameNewPlaylist(String name) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.titleField)).setText(name);
        click(dialog.findViewById(R.id.createBtn));
        Host.run(500);
    }

    /** Taps the options button of the row of the list listId whose title is the given one. */
    void rowOptions(int listId, String title) throws Exception {
        click(row(view(listId), R.id.songRowTitle, title).findViewById(R.id.songOptionsView));
    }

    /** Presses a button (DialogInterface.BUTTON_...) of the alert dialog on screen. */
    static void answer(int which) throws Exception {
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which));
    }

    interface Action {
        void run() throws Exception;
    }

    /** Runs the action with System.exit refused by a security manager; returns the status asked for, or -1. */
    static int exitStatusOf(Action action) throws Exception {
        int[] status = {-1};
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int exit) {
                status[0] = exit;
                throw new SecurityException("exit " + exit);
            }
        });
        try {
            action.run();
        } catch (SecurityException exit) {
            // the process would have ended here
        } finally {
            System.setSecurityManager(before);
        }
        return status[0];
    }
}
