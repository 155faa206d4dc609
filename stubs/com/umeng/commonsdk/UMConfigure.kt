/*
 * Stand-in for the analytics SDK, which no package registry serves: it sends nothing and keeps what it is told.
 */
package com.umeng.commonsdk

import android.content.Context

object UMConfigure {
    var logsEnabled = false
        private set
    var appKey: String? = null
        private set
    var channel: String? = null
        private set
    var policyGranted: Boolean? = null
        private set

    @JvmStatic
    fun setLogEnabled(enabled: Boolean) {
        logsEnabled = enabled
    }

    @JvmStatic
    fun preInit(ctx: Context, appKey: String, channel: String) {
        this.appKey = appKey
        this.channel = channel
    }

    @JvmStatic
    fun submitPolicyGrantResult(ctx: Context, granted: Boolean) {
        policyGranted = granted
    }
}
