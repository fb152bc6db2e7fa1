package mivomex.gplayer.app.controller

/** The controller under the name some callers declare. */
typealias PlayerStateManager = PlaybackController
