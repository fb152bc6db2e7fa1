/*
 * Turns ControllerModule.provideController into a provider object shared by every caller. get
 * passes through proxyProvideController and provideController, and a null controller is rejected
 * with a NullPointerException from Preconditions.checkNotNull.
 */
package app.di2;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import mivomex.gplayer.app.controller.PlaybackController;

public final class ControllerFactory implements Factory<PlaybackController> {
    private static final ControllerFactory instance = new ControllerFactory();

    public static ControllerFactory getInstance() {
        return instance;
    }

    public static PlaybackController proxyProvideController() {
        return provideController();
    }

    public static PlaybackController provideController() {
        return Preconditions.checkNotNull(ControllerModule.provideController(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public PlaybackController get() {
        return proxyProvideController();
    }
}
