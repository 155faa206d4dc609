package app.api

import com.dralavel.uniapp.http.App
import com.dralavel.uniapp.http.Native
import d.f.a.y.c_2
import app.core.AppGlobals

/**
 * All fields are nullable, so a partial payload still yields an object.
 */
data class TorriLioCollection(
    @c_2("enable")
    val enable: Enable? = null,

    @c_2("torrilio")
    val apps: List<App>? = null,

    @c_2("native")
    val native: Native? = null,
) {
    fun toJSONString(): String {
        return AppGlobals.getGSON().t(this)
    }
}
