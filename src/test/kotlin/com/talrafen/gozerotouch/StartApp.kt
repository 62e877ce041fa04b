package com.talrafen.gozerotouch

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.facebook.react.bridge.ReactMethod
import com.zalsavel.android.auth.OAuthActivity
import com.zalsavel.payments.android.readers.core.ReaderLink
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.sdk.User
import com.zalsavel.payments.android.sdk.ZalsaVelSDK
import com.zalsavel.payments.android.ui.payment.CardPaymentActivity
import com.zalsavel.payments.android.ui.payment.CardPaymentResult
import device.CardReader
import device.CardReader.Input
import device.Host
import device.ReadersInReach
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.StandIns

/**
 * The start example, run by the README's start command (-Dtest=StartApp). The person's input, as -Dstart.* properties:
 * calls (JS calls, ';'-separated; REFRESH_TOKEN = a refresh token issued for the merchant), merchant, country, currency,
 * phone (button labels to tap, or back; '|'-separated), reader (confirm|reject|stop|tip:2.00|card|approve|decline|cancel).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    /**
     * A missing or blank property falls back to the default, so -Dstart.country= still gives "US".
     */
    private fun prop(name: String, default: String) = System.getProperty("start.$name")?.takeIf { it.isNotBlank() } ?: default
    /**
     * Items are trimmed and empty ones dropped, so "a| |b" gives [a, b] and a missing property
     * gives an empty queue. ArrayDeque lets drive take items from the front.
     */
    private fun list(name: String, separator: Char) = ArrayDeque(prop(name, "").split(separator).map { it.trim() }.filter { it.isNotEmpty() })
    /**
     * The phone and reader queues are used in order, and drive removes each item once it acts on
     * it.
     */
    private val phone = list("phone", '|')
    private val atReader = list("reader", '|')
    /**
     * This one reader object is bonded, made reachable, advertised while idle and given the
     * person's inputs.
     */
    private val reader = CardReader("00:11:22:AA:BB:CC", "Reader 1", ReaderModel.DatecsV2)
    /**
     * Screens that are open, with the main activity at the bottom. drive pushes the activities the
     * top screen starts and pops the ones that finish.
     */
    private val stack = ArrayList<ActivityController<out Activity>>()
    /**
     * The last screen text printed, so show prints only changes.
     */
    private var shown = ""

    @Test
    fun run() {
        StandIns.start()
        val merchant = StandIns.signIn.registerUser(prop("merchant", "Stand-in Merchant"), prop("country", "US"), prop("currency", "USD"))
        println("[host] stand-ins at ${StandIns.server.url("/")}; merchant ${merchant.publicName} (${merchant.country}, ${merchant.currency})")
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Robolectric's shadows get the permission, location and Bluetooth state before JsHost
        // builds and sets up the main activity.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        // The reader is bonded and the connector is installed before the app starts, so both are
        // in place for every call.
        Host.bondable(reader, true)
        ReaderLink.connector = ReadersInReach(reader)
        val host = JsHost()
        // The main activity is the bottom of the stack, and drive returns once it is alone again.
        stack += host.main
        show()
        for (call in list("calls", ';')) {
            // For example, initializeZettleWithAccessToken("REFRESH_TOKEN") gives that name and
            // the argument text "\"REFRESH_TOKEN\"". Text that is not a whole call stops the run
            // with an error.
            val (name, argText) = Regex("""(\w+)\s*\((.*)\)""").matchEntire(call)?.destructured ?: error("not a call: $call")
            // single throws if there is no @ReactMethod with this name, or more than one.
            val method = host.module.javaClass.methods.single { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
            // Texts are trimmed and their surrounding quotes removed. zip stops at the shorter
            // list, so with one text per non-Promise parameter the trailing Promise gets no text,
            // and host.call adds a PromiseImpl itself.
            val args = method.parameterTypes.zip(argText.split(',').map { it.trim().removeSurrounding("\"") }).map { (type, text) ->
                when (type) {
                    // "1.50" for a Double becomes 1.5. toBoolean gives true only for "true" in any
                    // case and false for anything else. Other types stay strings, except the
                    // REFRESH_TOKEN placeholder, which becomes the merchant's refresh token.
                    Double::class.java -> text.toDouble()
                    Int::class.java -> text.toInt()
                    Boolean::class.java -> text.toBoolean()
                    else -> if (text == "REFRESH_TOKEN") StandIns.signIn.refreshTokenFor(merchant) else text
                }
            }
            println("[js] ZettleManager.$name(${args.joinToString()})")
            val promise = host.call(name, *args.toTypedArray())
            // The call may start screens, such as sign-in or card payment, and drive works through
            // them before the next call.
            drive()
            if (name == "initializeZettleWithAccessToken") {
                // runCatching keeps a failed or timed-out wait from ending the run, so the user
                // state is printed either way.
                runCatching { StandIns.awaitMain(20) { ZalsaVelSDK.Instance.user.state.get() is User.AuthState.LoggedIn } }
                println("[app] user: " + when (val state = ZalsaVelSDK.Instance.user.state.get()) {
                    is User.AuthState.LoggedIn -> state.info.run { "signed in as $publicName ($countryId, $currency)" }
                    else -> state.javaClass.simpleName
                })
            }
            // The promise is printed only when the method took one, which is the same test
            // host.call uses to pass it.
            if (method.parameterTypes.lastOrNull() == com.facebook.react.bridge.Promise::class.java) println("[js] receives: $promise")
        }
    }

    /**
     * "tip:2.00" gives 2.00 × 100 = 200.0, which Math.round turns into 200. Any word not in the
     * map gives null.
     */
    private fun readerInput(text: String): Input? = when {
        text.startsWith("tip:") -> Input.Tip(Math.round(text.removePrefix("tip:").toDouble() * 100))
        else -> mapOf(
            "confirm" to Input.ConfirmCode, "reject" to Input.RejectCode, "stop" to Input.StopAdvertising, "card" to Input.PresentCard,
            "approve" to Input.Approve, "decline" to Input.Decline, "cancel" to Input.Cancel
        )[text]
    }

    /** Opens what the app starts, plays the browser and the person, until the app's main screen is back. */
    private fun drive() {
        // Both timeouts below count from the last screen change or handled step.
        var idleSince = System.currentTimeMillis()
        while (true) {
            // Runs pending main-looper work before each look at the screen.
            StandIns.awaitMain { true }
            if (show()) idleSince = System.currentTimeMillis()
            val top = stack.last()
            // peek leaves the intent queued. The OAuth branch leaves it there for StandIns.browse,
            // and the next branch takes it with nextStartedActivity.
            val started = shadowOf(top.get()).peekNextStartedActivity()
            when {
                // Sign-in is not built as a screen; StandIns.browse plays the browser for the top
                // activity.
                started?.component?.className == OAuthActivity::class.java.name -> {
                    println("[browser] signs the merchant in at the sign-in stand-in")
                    StandIns.browse(top.get())
                }
                started != null -> {
                    val cls = Class.forName(started.component!!.className).asSubclass(Activity::class.java)
                    // The current top is paused before the started activity is built and set up on
                    // top of it, as Android does.
                    top.pause()
                    stack += Robolectric.buildActivity(cls, shadowOf(top.get()).nextStartedActivity).setup()
                }
                // A finishing screen is popped. Only a CardPaymentActivity result is handed to the
                // screen below; any other result is dropped. The screen below is then resumed.
                top.get().isFinishing -> {
                    stack.removeAt(stack.size - 1)
                    val result = shadowOf(top.get())
                    if (top.get() is CardPaymentActivity) {
                        val payload = result.resultIntent?.getParcelableExtra<CardPaymentResult>(CardPaymentActivity.RESULT_PAYLOAD)
                        println("[screen] returns " + if (payload is CardPaymentResult.Failed) payload else payload?.javaClass?.simpleName)
                        shadowOf(stack.last().get()).receiveResult(top.get().intent, result.resultCode, result.resultIntent)
                    }
                    stack.last().resume()
                }
                // Reached only when nothing was started and nothing is finishing, so the app is
                // back on its main screen alone.
                stack.size == 1 -> return
                // tap returns false when no visible button has that label, and the item stays
                // queued for a later pass. Phone steps are always tried before reader steps.
                phone.isNotEmpty() && tap(top.get(), phone.first()) -> phone.removeFirst()
                // A reader input is given only after 300 ms with no change. An unknown word is
                // removed, and continue skips the idle reset below.
                atReader.isNotEmpty() && System.currentTimeMillis() - idleSince > 300 -> {
                    println("[reader] the person: ${atReader.first()}")
                    reader.person(readerInput(atReader.removeFirst()) ?: continue)
                }
                // Ten seconds with nothing started, finished, tapped or fed to the reader ends
                // drive, even if input is left.
                System.currentTimeMillis() - idleSince > 10_000 -> return println("[host] nobody acts on ${top.get().javaClass.simpleName}; stopping")
                else -> {
                    // While waiting, the reader keeps advertising every 50 ms. continue skips the
                    // idle reset, so idle time keeps adding up.
                    Host.advertise(reader)
                    Thread.sleep(50)
                    continue
                }
            }
            // Every branch that acted counts as activity and restarts both timeouts.
            idleSince = System.currentTimeMillis()
        }
    }

    private fun tap(activity: Activity, label: String): Boolean {
        // "back" is a command, not a button label.
        if (label == "back") {
            println("[phone] back")
            @Suppress("DEPRECATION") activity.onBackPressed()
            return true
        }
        // The first visible Button whose text equals the label exactly, in view-tree order.
        val button = views(activity.window.decorView).filterIsInstance<Button>().firstOrNull { it.text.toString() == label } ?: return false
        println("[phone] taps \"$label\"")
        button.performClick()
        return true
    }

    /**
     * Walks the tree depth-first, parent before children. A view that is INVISIBLE or GONE hides
     * its whole subtree.
     */
    private fun views(view: View): List<View> =
        if (view.visibility != View.VISIBLE) emptyList()
        else listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** Prints the top screen if it changed. */
    private fun show(): Boolean {
        val activity = stack.last().get()
        // Non-empty texts are joined, with buttons in brackets, giving for example "MainActivity:
        // Pay | [OK]".
        val texts = views(activity.window.decorView).filterIsInstance<TextView>().filter { it.text.isNotEmpty() }
            .joinToString(" | ") { if (it is Button) "[${it.text}]" else it.text }
        val screen = "${activity.javaClass.simpleName}: $texts"
        // Returns true only when the text changed; drive uses that to restart its idle time.
        if (screen == shown) return false
        shown = screen
        println("[screen] $screen")
        return true
    }
}
