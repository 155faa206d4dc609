/*
 * Wires the UniMP SDK into app startup. onCreate stores the Application in APP and builds a
 * DCSDKInitConfig with the capsule off, a styled menu, three custom menu items and background
 * running enabled. It then resets DynamicConfigManager and TaskManager and swaps
 * TORRILIO_SDK_INIT_JOB for a fresh job. The initialize callback restarts the event dispatcher,
 * stack and app registry in that order, and queues UserManager and TorriLioManager restarts on
 * WORKERS. UMConfigure pre-initialization runs as soon as initialize is called, without waiting
 * for its callback.
 */
package app.core

import android.app.Application
import android.content.Context
import android.util.Log
import app.common.WORKERS
import app.common.AppLifecycle
import com.umeng.commonsdk.UMConfigure
import io.dcloud.feature.sdk.DCSDKInitConfig
import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.sdk.MenuActionSheetItem

/**
 * UniMP相关Application初始化逻辑的实现类.
 */
class TorriLioApplicationDelegate : AppLifecycle {

    override fun attachBaseContext(context: Context) {
        super.attachBaseContext(context)
    }

    override fun onCreate(app: Application) {
        // APP must be set first because TorriLioManager uses it as the default context for
        // openTorriLio.
        APP = app

        // 自定义原生的右上角menu项
        val aboutItem = MenuActionSheetItem("关于", "gy")
        val pageUrlItem = MenuActionSheetItem("获取当前页面url", "hqdqym")
        val testPageItem = MenuActionSheetItem("跳转到宿主原生测试页面", "gotoTestPage")
        val items = ArrayList<MenuActionSheetItem>()
        items.add(aboutItem)
        items.add(pageUrlItem)
        items.add(testPageItem)

        val initConfig = DCSDKInitConfig.Builder()
            // 设置胶囊按钮
            .setCapsule(false)
            // menu字体大小
            .setMenuDefFontSize("16px")
            // menu字体颜色
            .setMenuDefFontColor("#ff00ff")
            // menu字体粗体
            .setMenuDefFontWeight("normal")
            // 添加自定义的menu菜单
            .setMenuActionSheetItems(items)
            // 启用小程序后台运行
            .setEnableBackground(true)
            .build()

        // DynamicConfigManager is only stopped here. TaskManager is stopped and started again so
        // it is running before create() is called below.
        DynamicConfigManager.getInstance().stop()
        TaskManager.instance.stop()
        TaskManager.instance.start()

        // Any previous init job is completed before it is replaced, so code waiting on the old job
        // is not left pending.
        TORRILIO_SDK_INIT_JOB?.setResult()
        TORRILIO_SDK_INIT_JOB = TaskManager.instance.create()
        // The restarts below run whether success is true or false; the flag is only logged.
        DCUniMPSDK.getInstance().initialize(app, initConfig) { success ->
            Log.i("torrilio", "onInitFinished----$success")
            TorriLioEventDispatcher.instance.stop()
            TorriLioEventDispatcher.instance.start()
            TorriLioStack.instance.stop()
            TorriLioStack.instance.start()
            AppRegistry.getInstance().stop()
            AppRegistry.getInstance().start()

            // UserManager and TorriLioManager restarts are queued as separate tasks, so
            // UserManager's network refresh does not run on the callback thread.
            WORKERS.submit {
                run {
                    UserManager.getInstance().stop()
                    UserManager.getInstance().start()
                }
            }
            WORKERS.submit {
                run {
                    TorriLioManager.getInstance().stop()
                    TorriLioManager.getInstance().start()
                }
            }

            // The job is completed once both restarts are queued, not after they finish, so
            // waiters can proceed before the user record has reloaded.
            TORRILIO_SDK_INIT_JOB?.setResult()
        }

        UMConfigure.setLogEnabled(false)
        // 预初始化
        UMConfigure.preInit(app, "YOUR_UMENG_APPKEY", "default")
    }
}
