/*
 * Drives the main screen through the storage permission flow, the About screen and the quit
 * confirmation, and checks what the user sees and which activities or services get started or
 * stopped. startAsking installs the example song list and launches without storage access. deny
 * then answers the pending request with a refusal, and the tests read the resulting dialog through
 * dialogMessage only after that. Whether a refusal leads to asking again or to the settings offer
 * depends on the rationale flag a test sets on the package manager before denying. The quit tests
 * trap the process end with Device.exitStatusOf.
 */
package mivomex.gplayer.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import java.io.File;

import app.ui.ViewIds;
import mivomex.gplayer.app.host.Host;
import mivomex.gplayer.app.services.MusicService;
import mivomex.gplayer.app.ui.activities.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionAboutQuitTest {
    /**
     * The one permission the app requests at launch; the request check and the simulated results
     * both use it.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** The example library with storage access not granted yet: the app asks for it at start. */
    static Device startAsking() throws Exception {
        // The list is installed but storage is left ungranted, so the launch itself has to produce
        // the request checked below.
        Host.installMediaLibrary(Host.readSongList(new File("stubs/songs/songs.txt")));
        Device device = new Device();
        device.launch();
        PermissionsRequest asked = shadowOf(device.activity).getLastRequestedPermission();
        // deny replies with this same code, so the two values must change together.
        assertEquals(111, asked.requestCode);
        assertEquals(asList(STORAGE), asList(asked.requestedPermissions));
        return device;
    }

    static void deny(Device device) throws Exception {
        // Sends the refusal straight to the activity, as the system would after the user declines,
        // then calls Host.run(300) so callers inspect dialogs and toasts only afterwards.
        device.activity.onRequestPermissionsResult(111, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        Host.run(300);
    }

    private static String dialogMessage() {
        // Reads the message view of whichever dialog was shown last, so it must be called after
        // the dialog in question has opened.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aDenialWithARationaleExplainsAndAsksAgain() throws Exception {
        Device device = startAsking();
        PermissionsRequest first = shadowOf(device.activity).getLastRequestedPermission();
        // With a rationale to show, the app takes the explain-and-ask-again path instead of the
        // settings offer used in the next test.
        shadowOf(device.activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        deny(device);

        assertEquals(device.activity.getString(R.string.permissions_notice), dialogMessage());
        Device.answer(BUTTON_POSITIVE);
        // assertNotSame proves a fresh request was made, rather than the launch request still
        // being the last one.
        assertNotSame(first, shadowOf(device.activity).getLastRequestedPermission());
        assertEquals(STORAGE, shadowOf(device.activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void aDenialForGoodTellsOnceAndOffersTheAppSettingsWhereAccessLoadsTheLibrary() throws Exception {
        Device device = startAsking();
        // Two rounds: round 0 comes back from settings without access, so the refusal and the
        // settings offer repeat; round 1 grants storage before the resume.
        for (int denial = 0; denial < 2; denial++) {
            deny(device);
            // The count is still 1 in round 1, so the toast is shown only on the first refusal.
            assertEquals(1, ShadowToast.shownToastCount());
            assertEquals(device.activity.getString(R.string.go_to_settings), dialogMessage());
            Device.answer(BUTTON_POSITIVE);
            Intent settings = shadowOf(device.activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
            // The settings screen must open on this app's own details page, addressed by its
            // package name.
            assertEquals(Uri.parse("package:mivomex.gplayer.app"), settings.getData());
            if (denial == 1) {
                Host.grantStorage();
            }
            // Pausing and resuming the activity stands for the user returning from settings; the
            // 1000 ms run comes before the library is read.
            device.controller.pause().resume();
            Host.run(1000);
        }
        assertEquals(device.activity.getString(R.string.all_permissions_all_needed), ShadowToast.getTextOfLatestToast());
        // Six rows are the songs of the example list, shown only because round 1 granted storage.
        assertEquals(6, device.rows(ViewIds.songsRecyclerView, R.id.songRowTitle).size());
    }

    @Test
    public void aboutFromTheDrawerAndTheMenuShowsTheAppsNameAndVersion() throws Exception {
        Device device = Device.start();
        // performIdentifierAction runs the drawer item's handler as a tap would, without opening
        // the drawer.
        device.<NavigationView>view(R.id.nav_view).getMenu().performIdentifierAction(R.id.about, 0);
        Intent fromDrawer = shadowOf(device.activity).getNextStartedActivity();
        shadowOf(device.activity).clickMenuItem(R.id.action_about);
        Intent fromMenu = shadowOf(device.activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), fromDrawer.getComponent().getClassName());
        assertEquals(AboutActivity.class.getName(), fromMenu.getComponent().getClassName());

        // Builds the About screen from the menu's own intent, so whatever that intent carries
        // reaches the activity.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, fromMenu).setup().get();
        assertEquals("GPlayer", ((TextView) about.findViewById(R.id.app_title)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.versionTextView)).getText().toString());
    }

    @Test
    public void quitAsksFirstAndNoKeepsTheAppAndItsService() throws Exception {
        Device device = Device.start();
        shadowOf(device.activity).clickMenuItem(R.id.action_quit);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());

        Device.answer(BUTTON_NEGATIVE);
        assertFalse(confirm.isShowing());
        assertFalse(device.activity.isFinishing());
        // Null means no stopService call was recorded, so refusing leaves the music service
        // running.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }

    @Test
    public void quitYesStopsTheServiceAndEndsTheProcess() throws Exception {
        Device device = Device.start();
        shadowOf(device.activity).clickMenuItem(R.id.action_quit);
        // exitStatusOf runs the answer and returns the status the process end asked for; 0 is a
        // normal exit.
        assertEquals(0, Device.exitStatusOf(() -> Device.answer(BUTTON_POSITIVE)));
        assertEquals(MusicService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStoppedService().getComponent().getClassName());
    }
}
