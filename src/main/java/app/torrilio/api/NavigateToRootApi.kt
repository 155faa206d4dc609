package app.torrilio.api

import android.content.Context
import app.core.TorriLioEvent
import app.core.TorriLioStack
import com.alibaba.fastjson.JSON
import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.sdk.Interface.IUniMP

class NavigateToRootApi : TorriLioEvent<Unit>("navigateToRootTorriLio") {

    override fun process(ctx: Context, sdk: DCUniMPSDK, torriLio: IUniMP, arg: Unit?): JSON? {
        // Returns to the root of TorriLioStack. Takes no argument and returns nothing.
        TorriLioStack.instance.backRoot()
        return null
    }
}
