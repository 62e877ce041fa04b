/*
 * Publishes whether every pairing requirement holds, and hands out one shared checker per
 * application context, reusing it while that context stays the same.
 */
package com.zalsavel.payments.android.readers.core

import android.content.Context
import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.thread.Priority
import com.zalsavel.payments.android.bluetooth.Bluetooth
import com.zalsavel.payments.android.core.LocationInfoController

interface RequirementsChecker {

    val state: com.zalsavel.android.commons.state.State<State>

    /**
     * Denied lists the requirements still missing; because it is a data class, two Denied states
     * with equal lists are equal.
     */
    sealed class State {
        object Granted : State()
        data class Denied(val requirements: List<Requirement>) : State()
    }

    companion object {
        private var checker: RequirementsChecker? = null
        private var locationInfo: LocationInfoController? = null
        private var appContext: Context? = null

        /**
         * The program's checker: one per application, over the device's location and Bluetooth and
         * the signed-in user of [ZettleAuth.instance].
         */
        internal fun create(context: Context): RequirementsChecker = synchronized(this) {
            val appContext = context.applicationContext
            // A checker made for a different application context is replaced rather than reused,
            // and the new one gets its own started location controller and event loop.
            checker?.takeIf { appContext == this.appContext } ?: run {
                val location = LocationInfoController(appContext).also { it.start() }
                val loop = EventsLoop("zalsavel-requirements", Priority.NORMAL).also { it.startLoop() }
                this.appContext = appContext
                locationInfo = location
                RequirementsCheckerImpl(ZettleAuth.instance, location, Bluetooth(appContext), loop)
                    .also { checker = it }
            }
        }

        /** Re-reads the location permission, which sends no broadcast when it changes. */
        internal fun recheck() {
            // The field is read under the lock, but update runs after the lock is released; before
            // any call to create this does nothing.
            synchronized(this) { locationInfo }?.update()
        }
    }
}
