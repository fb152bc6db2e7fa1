/*
 * Contract for anything that hands out the PlaybackController.
 */
package app.di2;

import mivomex.gplayer.app.controller.PlaybackController;

public interface ControllerProvider {
    PlaybackController getController();
}
