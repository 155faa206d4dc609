/*
 * The launch activity. Once the contract is accepted, it waits for the engine's init job, if one
 * exists, and then opens the root mini program. It also starts StartupUpgradeService and closes
 * itself. When the contract has not been accepted yet, it shows the contract dialog instead.
 */
package com.dralavel.uniapp.activity

import android.os.Bundle
import app.core.SP
import app.core.TORRILIO_SDK_INIT_JOB
import app.core.TaskManager
import app.core.TorriLioManager
import app.core.TorriLioStack
import app.dialog.ContractDialogFragment
import com.dralavel.base.BaseActivity
import com.dralavel.uniapp.service.StartupUpgradeService
import sdk.helper.isContractAccepted

/**
 * The launcher: asks for the contract once, then opens the root mini program when the engine is ready.
 */
class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (SP.isContractAccepted) {
            onContractAccepted()
        } else if (savedInstanceState == null) {
            ContractDialogFragment.show(supportFragmentManager)
        }
    }

    fun onContractAccepted() {
        val job = TORRILIO_SDK_INIT_JOB
        // With no init job there is nothing to wait for.
        if (job == null) {
            openRoot()
            return
        }
        // Success and failure both open the root. runOnUiThread moves the observer's call onto the
        // main thread.
        job.register(object : TaskManager.Observer {
            override fun success(result: Any?) {
                runOnUiThread { openRoot() }
            }

            override fun error(e: Exception) {
                runOnUiThread { openRoot() }
            }
        })
    }

    private fun openRoot() {
        // A finishing splash opens nothing, so a late observer call does not start a second root.
        if (isFinishing) {
            return
        }
        TorriLioManager.getInstance().openTorriLio(appId = TorriLioStack.ROOT_APP_ID)
        StartupUpgradeService.start(this)
        finish()
    }
}
