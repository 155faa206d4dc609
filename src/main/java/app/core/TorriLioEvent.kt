/*
 * Base class for named events whose subclasses implement process, receiving an argument typed by
 * dataClz and returning a fastjson JSON result or null.
 */
package app.core

import android.content.Context
import com.alibaba.fastjson.JSON
import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.sdk.Interface.IUniMP

abstract class TorriLioEvent<T>(val eventName: String, val dataClz: Class<T>? = null) {
    abstract fun process(ctx: Context, sdk: DCUniMPSDK, torriLio: IUniMP, arg: T?): JSON?
}
