/*
 * Creates a new PlaybackController on every provideController call.
 */
package app.di2;

import mivomex.gplayer.app.controller.PlaybackController;

public abstract class ControllerModule {

    static PlaybackController provideController() {
        return new PlaybackController();
    }
}
