/*
 * Shows an info alert, and when OK is tapped it returns the TorriLio stack to its root on the
 * WORKERS executor. After that, whether or not the call succeeded, it finishes the host activity.
 * start launches the fragment through DialogContainerActivity with no arguments.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import app.common.WORKERS
import app.core.TorriLioStack
import app.util.toast
import androidx.appcompat.app.AlertDialog
import cn.org.gdftu.matrix.uniapp.R
import com.dralavel.base.activity.DialogContainerActivity

class TorriLioNotFoundDialogFragment : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setIcon(android.R.drawable.ic_dialog_info)
            .setMessage(R.string.torrilio_not_found)
            .setPositiveButton(R.string.ok) { _, _ ->
                WORKERS.submit {
                    try {
                        TorriLioStack.instance.backRoot()
                    } catch (e: Exception) {
                        Log.e(TAG, e.message, e)
                        // A toast appears only when the exception carries a message, while the log
                        // entry is always written.
                        e.message?.apply {
                            toast(this)
                        }
                    }
                    activity?.finish()
                }
            }
            .create()
    }

    companion object {
        private const val TAG = "TorriLioNotFoundDialog"

        fun start(ctx: Context) {
            DialogContainerActivity.start(
                TorriLioNotFoundDialogFragment::class.java,
                ctx
            )
        }
    }
}
