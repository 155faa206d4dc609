/*
 * Finishes an activity later without keeping it alive. It is held weakly, finished only if still
 * present and not destroyed, and the reference is then cleared so later runs do nothing.
 */
package app.support

import androidx.appcompat.app.AppCompatActivity
import java.lang.ref.WeakReference

class ActivityFinisher(activity: AppCompatActivity) : Runnable {

    private val ref = WeakReference(activity)

    override fun run() {
        val activity = ref.get()
        if (activity != null && !activity.isDestroyed) {
            activity.finish()
        }
        ref.clear()
    }
}
