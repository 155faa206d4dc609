/*
 * Receives the Intent that describes either a successful or a failed result.
 */
package app.common

import android.content.Intent

interface ResultCallback {

    fun onSuccess(data: Intent)

    fun onFailure(data: Intent)
}
