/*
 * Shared fixture for the tests. init signs in the user from StandIns, gives the app a location,
 * and initialises VenmoQrcSDK with an OkHttp client carrying QrcServiceInterceptor. changeUser
 * updates the organisation at the sign-in service and forces a user-config sync, waiting for it to
 * finish; setCheckout and pay build on it. The client is built once and shared, and state changed
 * through these helpers lasts until a test changes it back, which is why tests restore location
 * and features in finally blocks.
 */
package com.zalsavel.android.qrc.util

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import org.robolectric.RuntimeEnvironment
import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.commons.util.ExternalConfig
import com.zalsavel.android.qrc.model.QrcCheckout
import com.zalsavel.android.qrc.model.QrcPayment
import com.zalsavel.android.qrc.network.QrcServiceInterceptor
import com.zalsavel.android.qrc.transaction.QrcTransaction
import com.zalsavel.android.qrc.venmo.VenmoQrcSDK
import java.util.Currency
import okhttp3.OkHttpClient
import org.robolectric.Shadows.shadowOf
import standin.SignInService
import standin.StandIns

/** The Venmo QR code SDK as an app starts it, over the stand-ins, with the shared user signed in. */
internal object QrcRig {
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so a single client is created on first use and then shared across repeated init calls
     * and by the refund test's QrcService.
     */
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder().addInterceptor(QrcServiceInterceptor(ZettleAuth.instance)).build()
    }

    fun init(): SignInService.StandInUser {
        // The sign-in and the location come before VenmoQrcSDK.init, so the SDK starts with a user
        // and a readable last known location.
        val user = StandIns.signedIn(app)
        locate(true)
        VenmoQrcSDK.init(app, ZettleAuth.instance, client, ExternalConfig.create())
        return user
    }

    /** Gives the app a last known location, or takes its location permission away. */
    fun locate(known: Boolean) {
        // Denying only removes the permission. The provider and last known location below are set
        // either way, so after a denial the location exists but the app lacks the permission to
        // read it.
        if (known) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        else shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locationManager.setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.7; longitude = -74.0; time = 1 }
        )
    }

    /** Changes the signed-in user's organisation at the sign-in stand-in and syncs the user config. */
    fun changeUser(change: (SignInService.StandInUser) -> Unit) {
        StandIns.signIn.updateOrganization(StandIns.user.organizationUUID, change)
        var synced: Result<*>? = null
        // The sync result is awaited only for arriving; whether it succeeded is not checked here.
        ZettleAuth.instance.syncUserConfig({ synced = it }, force = true)
        await { synced != null }
    }

    /**
     * getValue throws NoSuchElementException if the organisation has no payment type under
     * "VENMO".
     */
    fun setCheckout(enabled: Boolean) = changeUser { it.paymentTypes.getValue("VENMO").checkoutEnabled = enabled }

    /**
     * Every wait in these tests goes through here, so the condition is checked by
     * StandIns.awaitMain.
     */
    fun await(done: () -> Boolean) = StandIns.awaitMain(done = done)

    /** A payment through the transaction manager, the buyer scanning and paying. */
    fun pay(amount: Long, reference: String?): QrcPayment {
        // Checkout is enabled first, so the transaction is not refused with ActivationNotCompleted
        // as in VenmoQrcPaymentTest.
        setCheckout(true)
        val transaction = VenmoQrcSDK.transactionManager.start(QrcCheckout(amount, "Coffee"), Currency.getInstance("USD"), reference)
        val payload = awaitState<QrcTransaction.State.AwaitingScan>(transaction).qrcPayload
        StandIns.qrc.scan(payload)
        StandIns.qrc.pay(payload)
        return awaitState<QrcTransaction.State.Completed>(transaction).payment
    }

    /**
     * Inline with a reified type, so the check is S works at run time. The wait also ends on
     * Failed, so a failing transaction ends the wait rather than being awaited further.
     */
    inline fun <reified S : QrcTransaction.State> awaitState(transaction: QrcTransaction): S {
        await { transaction.state.get() is S || transaction.state.get() is QrcTransaction.State.Failed }
        // When the state is not S, as? gives null and the elvis turns it into an AssertionError
        // naming the state reached. When S is Failed itself, the cast succeeds.
        return transaction.state.get() as? S ?: throw AssertionError("transaction ended in ${transaction.state.get()}")
    }
}
