/*
 * Holds process-wide singletons that are each built lazily on first access: the Gson instance, the
 * WeChat API handle, the shared preferences file and the HTTP stack. APP must be assigned before
 * WXAPI, SP or HTTP is first read, because their initializers depend on it. The first read of HTTP
 * builds RETROFIT, which in turn builds CLIENT and GSON. The whole network stack is therefore
 * created once and shared.
 */
package app.core

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import app.api.AppApi
import app.api.CacheControlInterceptor
import app.common.WORKERS
import app.prompts.json.PromptsJsonAdapter
import app.support.OkHttpCallFactory
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.dralavel.uniapp.http.Prompts
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import app.http.logging.LogLevel
import app.http.logging.LoggingInterceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Reading this before it is assigned throws UninitializedPropertyAccessException.
 */
lateinit var APP: Application

/**
 * Volatile, so a task stored by one thread is visible to readers on other threads.
 */
@Volatile
var TORRILIO_SDK_INIT_JOB: TaskManager.Task? = null

/**
 * Every Prompts value parsed or written through GSON goes through PromptsJsonAdapter, including
 * Retrofit response bodies.
 */
val GSON: Gson by lazy {
    GsonBuilder()
        .registerTypeAdapter(Prompts::class.java, PromptsJsonAdapter())
        .create()
}

val WXAPI: IWXAPI by lazy {
    WXAPIFactory.createWXAPI(APP, null).apply {
        registerApp("YOUR_WECHAT_APP_ID")
    }
}

val SP: SharedPreferences by lazy { APP.getSharedPreferences("SP_APP", Context.MODE_PRIVATE) }

val HTTP: AppApi by lazy { RETROFIT.create(AppApi::class.java) }

/**
 * Interceptors run in the order they are added, so CacheControlInterceptor sees each request
 * before the logger does.
 */
private val CLIENT: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .run {
            retryOnConnectionFailure(true)
            followRedirects(true)
            addInterceptor(CacheControlInterceptor())
            addInterceptor(
                LoggingInterceptor.Builder().apply {
                    // Request and status lines only: headers carry the user's token, bodies their profile.
                    setLevel(LogLevel.BASIC)
                    tag("OkHttp")
                }.build()
            )
        }
        .build()
}

private val RETROFIT by lazy {
    Retrofit.Builder()
        .run {
            addConverterFactory(GsonConverterFactory.create(GSON))
            // Retrofit delivers asynchronous callbacks on WORKERS rather than on the main thread.
            callbackExecutor(WORKERS)
            // Calls made through this factory throw HttpException from a synchronous execute when
            // the status is not 2xx.
            callFactory(OkHttpCallFactory(CLIENT))
            baseUrl("https://api.example/")
        }
        .build()
}
