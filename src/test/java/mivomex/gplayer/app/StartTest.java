/*
 * A Robolectric test starts the app and checks its first screen: six tabs with PLAYLISTS as the
 * last one, and the songs list showing the six example songs sorted by title.
 */
package mivomex.gplayer.app;

import com.google.android.material.tabs.TabLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import app.ui.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void comesUpWithSixTabsAndTheLibraryInTitleOrder() throws Exception {
        Device device = Device.start();

        TabLayout tabs = device.activity.findViewById(R.id.tabs);
        assertEquals(6, tabs.getTabCount());
        // Index 5 is the sixth and last tab.
        assertEquals("PLAYLISTS", tabs.getTabAt(5).getText().toString());
        RecyclerView songs = device.activity.findViewById(ViewIds.songsRecyclerView);
        assertEquals(Arrays.asList("Dawn Chorus", "Lamplighter", "River Road", "Signal Fire", "Slow Harbour",
                "Static Bloom"), Device.rowTexts(songs, R.id.songRowTitle));
    }
}
