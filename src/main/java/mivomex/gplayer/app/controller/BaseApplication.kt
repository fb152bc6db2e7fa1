package mivomex.gplayer.app.controller

import android.app.Application
import app.di2.ControllerComponent
import app.di2.ControllerProvider

/** The manifest's application: holds the one controller component. */
class BaseApplication : Application() {
    val appComponent: ControllerProvider = ControllerComponent.create()
}
