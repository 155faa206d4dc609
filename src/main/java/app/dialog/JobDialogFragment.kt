/*
 * Keeps a plain message dialog on screen while a TaskManager task runs, and closes the host
 * activity once the task succeeds or fails. start puts the job id and message in a Bundle and
 * launches the fragment through DialogContainerActivity. onCreate reads both values from the
 * activity's intent, looks up the task and registers the observer. onDestroy unregisters it. If no
 * task is found, the activity is finished at once.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import app.core.TaskManager
import app.util.toast
import androidx.appcompat.app.AlertDialog
import com.dralavel.base.activity.DialogContainerActivity

internal class JobDialogFragment : BaseDialogFragment() {

    /**
     * Both outcomes finish the activity. An error also shows its message as a toast, or an empty
     * string when the message is null.
     */
    private val observer = object : TaskManager.Observer {
        override fun error(e: Exception) {
            activity?.finish()
            toast(e.message ?: "")
        }

        override fun success(result: Any?) {
            activity?.finish()
        }
    }

    private var job: TaskManager.Task? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Long.MIN_VALUE is passed to find when the activity or the extra is absent.
        job = TaskManager.instance.find(
            activity?.intent?.getLongExtra(ARG_JOB_ID, Long.MIN_VALUE) ?: Long.MIN_VALUE
        )
        if (job != null) {
            job!!.register(observer)
        } else {
            activity?.finish()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val message = activity?.intent?.getStringExtra(ARG_CONTENT)

        return AlertDialog.Builder(requireContext())
            .setMessage(message)
            .create()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops the task from calling back into a destroyed fragment.
        job?.unRegister(observer)
    }

    companion object {

        private const val ARG_JOB_ID = "ARG_JOB_ID"
        private const val ARG_CONTENT = "ARG_CONTENT"

        fun start(ctx: Context, jobId: Long, content: String) {
            DialogContainerActivity.start(
                JobDialogFragment::class.java,
                ctx,
                Bundle().apply {
                    putLong(ARG_JOB_ID, jobId)
                    putString(ARG_CONTENT, content)
                }
            )
        }
    }
}
