package com.talrafen.gozerotouch

import android.app.Activity
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactMethod
import com.zalsavel.payments.android.ui.payment.CardPaymentActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.StandIns

/**
 * The hosts' part: Android (Robolectric) opens the launcher activity and the screens the app starts, the JS side calls
 * ZettleManager's methods through the React host.
 */
class JsHost {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val main: ActivityController<MainActivity> = Robolectric.buildActivity(
        MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)
    ).setup()
    val module get() = app.reactNativeHost.reactInstanceManager.currentReactContext!!.getNativeModule("ZettleManager")!!

    /** Calls the module's @ReactMethod [name] with [args] as the bridge does; a Promise parameter gets [PromiseImpl]. */
    fun call(name: String, vararg args: Any?): PromiseImpl {
        val method = module.javaClass.methods.single { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
        val promise = PromiseImpl()
        method.invoke(module, *args, *listOf(promise).filter { method.parameterTypes.lastOrNull() == Promise::class.java }.toTypedArray())
        StandIns.awaitMain { true }
        return promise
    }

    /** The card payment screen ZettleManager started for a result, opened as Android opens it. */
    fun openCardPayment(): ActivityController<CardPaymentActivity> {
        val started = shadowOf(main.get()).nextStartedActivityForResult
        return Robolectric.buildActivity(CardPaymentActivity::class.java, started.intent).setup()
    }

    /** Hands the finished [screen]'s result back to the activity that started it. */
    fun returnResult(screen: ActivityController<out Activity>) {
        val finished = shadowOf(screen.get())
        shadowOf(main.get()).receiveResult(screen.get().intent, finished.resultCode, finished.resultIntent)
    }
}
