/*
 * Application startup hooks whose empty default bodies make overriding optional.
 */
package app.common

import android.app.Application
import android.content.Context

interface AppLifecycle {

    fun attachBaseContext(ctx: Context) {
    }

    fun onCreate(app: Application) {
    }
}
