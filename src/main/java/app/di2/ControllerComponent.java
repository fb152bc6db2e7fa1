/*
 * Supplies the app's PlaybackController through the ControllerProvider interface. initialize wraps
 * the shared ControllerFactory in DoubleCheck.provider, and each getController call asks that
 * wrapper for the controller.
 */
package app.di2;

import app.di.DoubleCheck;
import mivomex.gplayer.app.controller.PlaybackController;

import javax.inject.Provider;

public final class ControllerComponent implements ControllerProvider {
    private Provider<PlaybackController> controllerProvider;

    private ControllerComponent(Builder builder) {
        initialize(builder);
    }

    public static ControllerProvider create() {
        return new Builder().build();
    }

    private void initialize(final Builder builder) {
        this.controllerProvider = DoubleCheck.provider(ControllerFactory.getInstance());
    }

    @Override
    public PlaybackController getController() {
        return controllerProvider.get();
    }

    /**
     * Holds no settings; build is the only way to reach the private constructor.
     */
    public static final class Builder {
        private Builder() {
        }

        public ControllerProvider build() {
            return new ControllerComponent(this);
        }
    }
}
