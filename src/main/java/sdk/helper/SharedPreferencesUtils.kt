/*
 * Stores a contract-accepted flag in SharedPreferences, false when never set; the setter uses
 * apply, so the write is persisted asynchronously.
 */
package sdk.helper

import android.content.SharedPreferences

private const val SP_ACCEPT_CONTRACT = "SP_ACCEPT_CONTRACT"

var SharedPreferences.isContractAccepted: Boolean
    get() {
        return getBoolean(SP_ACCEPT_CONTRACT, false)
    }
    set(value) {
        edit().also {
            it.putBoolean(SP_ACCEPT_CONTRACT, value)
            it.apply()
        }
    }
