// The start: hosts the app under Robolectric as a device would (Host), launches MainActivity, prints what the screen
// shows and writes a screenshot PNG. Run by name (see README), not by `mvn test`.
package mivomex.gplayer.app.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import app.ui.ViewIds;
import mivomex.gplayer.app.R;
import mivomex.gplayer.app.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public final class Start {
    private Start() {
    }

    /** System properties: songs (song list, default stubs/songs/songs.txt), screenshot (default target/screenshot.png). */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's threads would keep the JVM (and exec:java) waiting
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Run {
        @Test
        public void start() throws Exception {
            Host.installMediaLibrary(Host.readSongList(new File(System.getProperty("songs", "stubs/songs/songs.txt"))));
            Host.grantStorage();
            Host.startMusicService();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Host.run(3000);

            TabLayout tabs = activity.findViewById(R.id.tabs);
            StringBuilder titles = new StringBuilder("Tabs:");
            for (int i = 0; i < tabs.getTabCount(); i++) {
                View custom = tabs.getTabAt(i).getCustomView();
                titles.append(i == 0 ? " " : " | ")
                        .append(custom != null ? texts(custom, new StringBuilder()) : tabs.getTabAt(i).getText());
            }
            System.out.println(titles);
            System.out.println("Songs tab:");
            RecyclerView songs = activity.findViewById(ViewIds.songsRecyclerView);
            for (int i = 0; songs != null && i < songs.getChildCount(); i++) {
                System.out.println("  " + texts(songs.getChildAt(i), new StringBuilder()));
            }
            TextView name = activity.findViewById(R.id.songNameView);
            TextView artist = activity.findViewById(R.id.songArtistView);
            System.out.println("Panel: " + name.getText() + " | " + artist.getText());

            View screen = activity.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            File png = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png);
        }

        /** The texts of the visible TextViews in a row, in view order, separated by " | ". */
        private static StringBuilder texts(View view, StringBuilder out) {
            if (view.getVisibility() != View.VISIBLE) {
                return out;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts(((ViewGroup) view).getChildAt(i), out);
                }
            }
            return out;
        }
    }
}
