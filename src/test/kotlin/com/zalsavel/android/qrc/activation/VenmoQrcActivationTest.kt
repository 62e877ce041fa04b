/*
 * Drives the activation manager of VenmoQrcSDK end to end through QrcRig. Every test starts from a
 * signed-in user whose checkout flag has just been synced off, so the public state begins at
 * NotActivated. The first test sends Activate and waits for Activated. It compares the result with
 * the internal states that an observer recorded on the SDK's events loop, then toggles SetEnabled
 * around a user-config sync. The second test changes the feature flag, the sign-in and the
 * location permission one at a time, and checks that each maps to its own public state.
 */
package com.zalsavel.android.qrc.activation

import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.commons.state.stateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.qrc.activation.QrcActivationManager.Action
import com.zalsavel.android.qrc.activation.QrcActivationManager.State
import com.zalsavel.android.qrc.util.QrcRig
import com.zalsavel.android.qrc.util.UUIDFactory
import com.zalsavel.android.qrc.venmo.VenmoQrcSDK
import com.zalsavel.android.qrc.venmo.delegate
import com.zalsavel.android.qrc.venmo.venmoQrc
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandIns

@RunWith(RobolectricTestRunner::class)
class VenmoQrcActivationTest {
    /**
     * A getter rather than a stored value, so each read returns whatever activationManager
     * VenmoQrcSDK holds after QrcRig.init has initialised it again for this test.
     */
    private val manager get() = VenmoQrcSDK.activationManager

    @Before
    fun setUp() {
        QrcRig.init()
        // On, then off: the second sync always brings a change, whatever the config said before.
        QrcRig.setCheckout(true)
        QrcRig.setCheckout(false)
        // Waiting here means every test begins only after the sync has reached the manager;
        // without it the first action could run against the state from before the sync.
        QrcRig.await { manager.state.get() == State.NotActivated }
    }

    @Test
    fun `J13 activates the organisation, checking until the backend is done, then switches`() {
        // A copy-on-write list, because the observer appends on the venmoQrc events loop while the
        // test thread maps and searches the list.
        val seen = CopyOnWriteArrayList<QrcActivationManagerInternal.State>()
        // The expected list below starts with NotActivated, so the observer must also record the
        // state current when it is added, not only later changes.
        delegate.activationManagerInternal.state.addObserver(stateObserver { seen += it }, EventsLoop.venmoQrc)

        manager.action(Action.Activate(UUIDFactory.createUUID1()))
        QrcRig.await { manager.state.get() is State.Activated }

        assertEquals(State.Activated(enabled = true), manager.state.get())
        // distinct() keeps the first entry of each state class, so several CheckingActivation
        // attempts count once; the assertion checks only the order in which kinds first appear.
        assertEquals(
            listOf("NotActivated", "Activating", "CheckingActivation", "Activated"),
            seen.map { it::class.java.simpleName }.distinct()
        )
        // The backend answered "ask again" at least once.
        assertTrue(seen.any { it is QrcActivationManagerInternal.State.CheckingActivation && it.attempt == 1 })

        // With enabled set to false, the manager state becomes Activated(enabled = false) without
        // going back through activation.
        manager.action(Action.SetEnabled(false))
        QrcRig.await { manager.state.get() == State.Activated(enabled = false) }
        // The config now says activated too: the update keeps the switch where the user put it.
        QrcRig.changeUser { }
        QrcRig.await { manager.state.get() == State.Activated(enabled = false) }
        manager.action(Action.SetEnabled(true))
        QrcRig.await { manager.state.get() == State.Activated(enabled = true) }
    }

    @Test
    fun `feature missing, signed out and no location are told apart`() {
        // Removing the feature from the organisation and forcing a sync gives FeatureNotEnabled.
        // Adding it back gives NotActivated, not Activated, because setUp left checkout off.
        QrcRig.changeUser { it.features.remove("VENMO_QRC_INSTORE") }
        QrcRig.await { manager.state.get() == State.FeatureNotEnabled }
        QrcRig.changeUser { it.features.add("VENMO_QRC_INSTORE") }
        QrcRig.await { manager.state.get() == State.NotActivated }

        // Signing out gives Unknown, which is distinct from FeatureNotEnabled, so a missing user
        // and a missing feature are not mixed up.
        ZettleAuth.instance.logout()
        QrcRig.await { manager.state.get() == State.Unknown }
        StandIns.signedIn(QrcRig.app)
        QrcRig.await { manager.state.get() == State.NotActivated }

        // The location permission is denied only for this attempt. The finally block grants it
        // again even if an assertion fails, because QrcRig's location setup is shared by later
        // tests.
        QrcRig.locate(false)
        try {
            manager.action(Action.Activate(UUIDFactory.createUUID1()))
            QrcRig.await { manager.state.get() is State.ActivationFailed }
            assertEquals(State.ActivationFailed(QrcActivationFailureReason.LocationFetchFailed), manager.state.get())
        } finally {
            QrcRig.locate(true)
        }
        // A new attempt from the failure goes through.
        manager.action(Action.Activate(UUIDFactory.createUUID1()))
        QrcRig.await { manager.state.get() is State.Activated }
    }
}
