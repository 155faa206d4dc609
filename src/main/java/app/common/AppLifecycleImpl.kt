/*
 * Startup hook that publishes the Application as APP, which the downloader needs for its
 * directory.
 */
package app.common

import android.app.Application
import android.content.Context

class AppLifecycleImpl : AppLifecycle {

    override fun attachBaseContext(context: Context) {
        super.attachBaseContext(context)
    }

    override fun onCreate(app: Application) {
        APP = app
    }
}
