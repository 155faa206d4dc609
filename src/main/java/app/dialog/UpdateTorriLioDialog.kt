/*
 * Shows an update prompt inside DialogContainerActivity and, when its confirm button is pressed,
 * installs either an App package or a Native APK from the item's local path. The start helpers put
 * the item into a bundle. onCreate reads it back from the host activity's intent, onCreateDialog
 * builds the prompt text, and onStart wires the confirm button to upgrade. Each install runs in a
 * GlobalScope coroutine tied to a TaskManager task, whose registered observer finishes the host
 * activity on success or error. onDestroy detaches that observer.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.dralavel.base.activity.DialogContainerActivity
import com.dralavel.uniapp.http.App
import com.dralavel.uniapp.http.Native
import com.dralavel.uniapp.http.Prompt
import app.api.matchPrompt
import app.core.APP
import app.core.LanguageStore
import app.core.TaskManager
import app.core.TorriLioManager
import app.support.checkFile
import app.util.installAPK
import app.util.toast
import sdk.helper.installAppsFromFile
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File

class UpdateTorriLioDialog : BaseDialogFragment() {
    companion object {
        private const val TAG = "UpdateTorriLioDialog"
        private const val ARG_TORRILIO = "ARG_TORRILIO"
        private const val ARG_APP = "ARG_APP"
        /**
         * Request code checked in onRequestPermissionsResult; the APK install is retried only when
         * this code returns with every grant given.
         */
        private const val PERMISSION_INSTALL_PACKAGE = 88
        
        /**
         * ARG_TORRILIO is put only when an item is given, so the dialog later tells the update
         * kind by which field is non-null.
         */
        fun start(ctx: Context, torriLio: App? = null) {
            val bundle = Bundle().apply {
                torriLio?.run { putParcelable(ARG_TORRILIO, torriLio) }
            }
            DialogContainerActivity.start(UpdateTorriLioDialog::class.java, ctx, bundle)
        }

        fun start(ctx: Context, app: Native? = null) {
            val bundle = Bundle().apply {
                app?.run { putParcelable(ARG_APP, app) }
            }
            DialogContainerActivity.start(UpdateTorriLioDialog::class.java, ctx, bundle)
        }
    }

    private val languageManager: LanguageStore
        get() {
            return LanguageStore.instance
        }

    private var torriLio: App? = null
    private var app: Native? = null
    private var job: TaskManager.Task? = null
    /**
     * Both install paths share this observer; finishing the activity on either outcome closes the
     * host along with this dialog.
     */
    private val observer = object: TaskManager.Observer {
        override fun error(e: Exception) {
            activity?.finish()
        }

        override fun success(result: Any?) {
            activity?.finish()
        }
    }

    /**
     * An App item takes precedence over a Native item if both were supplied.
     */
    private fun upgrade() {
        if(torriLio != null) {
            upgradeTorriLio()
        } else {
            upgradeAPP()
        }
    }

    private fun upgradeAPP() {
        val file = app?.localPath
        if (file.isNullOrEmpty()) {
            toast("没找到安装文件(file:$file)")
            activity?.finish()
            return
        }
        if (checkFile(file).not()) {
            toast("文件异常(file:$file)")
            activity?.finish()
            return
        }

        // The task is kept in job so onDestroy can unregister the observer. setResult with no
        // argument reports success, and with the exception reports failure.
        val task = TaskManager.instance.create()
        task.register(observer)
        job = task
        GlobalScope.launch {
            try {
                context?.installAPK(File(file))
                task.setResult()
            } catch (e: Exception) {
                Log.e(TAG, e.message, e)
                toast(e.message)
                task.setResult(e)
            }
        }
    }

    /**
     * Unlike the APK path, this one needs both a local path and an appId, because the same appId
     * is used to open the package after its file is installed.
     */
    private fun upgradeTorriLio() {
        val file = torriLio?.localPath
        val appId = torriLio?.appId
        if (file.isNullOrEmpty() || appId.isNullOrEmpty()) {
            toast("没找到安装文件(appId:$appId, file:$file)")
            activity?.finish()
            return
        }

        val task = TaskManager.instance.create()
        task.register(observer)
        job = task
        GlobalScope.launch {
            try {
                installAppsFromFile(APP, listOf(File(file)), true, true)
                TorriLioManager.getInstance().openTorriLioUnChecked(APP, appId)
                task.setResult()
            } catch (e: Exception) {
                Log.e(TAG, e.message, e)
                toast(e.message)
                task.setResult(e)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.run {
            // Both extras are read from the host activity's intent rather than from the fragment's
            // arguments.
            torriLio = this.intent?.getParcelableExtra(ARG_TORRILIO)
            app = this.intent?.getParcelableExtra(ARG_APP)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The App item's matching prompt is used first; the Native item's prompts are consulted
        // only when that yields none.
        var prompt: Prompt? = null
        torriLio?.prompts?.run {
            prompt = matchPrompt
        }
        if (prompt == null) {
            app?.prompts?.run {
                prompt = matchPrompt
            }
        }
        return AlertDialog.Builder(requireContext()).apply {
            prompt?.run {
                setTitle(title)
                setMessage(content)
                // A null listener here, with the listener set in onStart, keeps the dialog open on
                // confirm, since builder-supplied listeners dismiss the dialog after the click.
                setPositiveButton(confirm, null)
                // Comparing with true treats a null dismissible as not dismissible, so no cancel
                // button is shown in that case.
                if (this.dismissible == true) {
                    setNegativeButton(dismiss) { _, _ ->
                        activity?.finish()
                    }
                }
            }
        }.create()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops a still-running task from calling back into a destroyed fragment's
        // activity.
        job?.unRegister(observer)
        job = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_INSTALL_PACKAGE -> {
                // all returns true for an empty grantResults array, so an empty result also
                // retries the APK install.
                val result = grantResults.all {
                    it == PackageManager.PERMISSION_GRANTED
                }
                if (result) {
                    upgradeAPP()
                }
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        (dialog as? AlertDialog)?.apply {
            // The button exists only once the dialog is shown, which DialogFragment does in
            // super.onStart, so this must run after that call.
            getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
                setOnClickListener { upgrade() }
            }
        }
    }
}
