/*
 * Tests QrcActivationViewModel on its own. An anonymous subclass supplies a manager whose state
 * the test sets directly, an analytics reporter that counts feature-flag-missing reports, and an
 * info provider with no links. move() sets a manager state, runs the main looper's pending tasks
 * and returns the screen state. idle() moves Robolectric's main looper clock, which drives the
 * subtitle steps of the activating state.
 */
package com.zalsavel.android.qrc.ui.activation

import android.os.Looper
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.qrc.activation.QrcActivationFailureReason
import com.zalsavel.android.qrc.activation.QrcActivationManager
import com.zalsavel.android.qrc.activation.QrcActivationManager.Action
import com.zalsavel.android.qrc.activation.QrcActivationManager.State
import com.zalsavel.android.qrc.analytics.ActivationAnalyticsReporter
import com.zalsavel.android.qrc.util.QrcRig
import com.zalsavel.android.qrc.util.UUIDFactory
import com.zalsavel.android.sdk.core.context.KeyTag
import com.zalsavel.android.sdk.core.context.ZettleGlobalContext
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QrcActivationViewModelTest {
    /**
     * Starts at FeatureNotEnabled, so the onStart in setUp sees the flag missing: the first screen
     * state is Invalid, with one report.
     */
    private val managerState = MutableState.create<State>(State.FeatureNotEnabled)
    private var flagMissing = 0
    private lateinit var viewModel: QrcActivationViewModel

    @Before
    fun setUp() {
        QrcRig.init()
        // The reporter registered under "Venmo" is reused by delegation, so every call except
        // reportFeatureFlagMissing reaches it unchanged.
        val reporter = ZettleGlobalContext.get<ActivationAnalyticsReporter>(
            KeyTag(ActivationAnalyticsReporter::class.java, "Venmo")
        ) { listOf(UUIDFactory.createUUID1()) }
        viewModel = object : QrcActivationViewModel() {
            override val activationManager = object : QrcActivationManager {
                override val state = managerState
                // action does nothing, so the manager state changes only through managerState.set
                // in move().
                override fun action(action: Action) = Unit
            }
            override val activationReporter = object : ActivationAnalyticsReporter by reporter {
                override fun reportFeatureFlagMissing() { flagMissing++ }
            }
            override val infoProvider = object : QrcInfoProvider {
                override val links = emptyMap<QrcLinkType, String>()
            }
        }
        viewModel.onStart()
        // Runs the tasks onStart posted, so viewModel.state holds a value before any test reads
        // it.
        idle(Duration.ZERO)
    }

    /**
     * idleFor runs the main looper's tasks that fall due within the duration and moves its clock
     * forward by that much.
     */
    private fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    private fun move(state: State): QrcActivationState? {
        managerState.set(state)
        idle(Duration.ZERO)
        return viewModel.state.value
    }

    @Test
    fun `manager states map to screen states, errors show only after an attempt`() {
        assertEquals(QrcActivationState.Invalid, viewModel.state.value)
        assertEquals(1, flagMissing)
        // ActivationFailed before any Activating still shows NotActivated(null): an error appears
        // only after an attempt. After Activating, the same kind of state carries its reason.
        assertEquals(QrcActivationState.NotActivated(null), move(State.NotActivated))
        assertEquals(QrcActivationState.NotActivated(null), move(State.ActivationFailed(QrcActivationFailureReason.NetworkError)))
        assertTrue(move(State.Activating) is QrcActivationState.Activating)
        val failed = State.ActivationFailed(QrcActivationFailureReason.LocationFetchFailed)
        assertEquals(QrcActivationState.NotActivated(QrcActivationFailureReason.LocationFetchFailed), move(failed))
        assertEquals(QrcActivationState.Activated(true), move(State.Activated(true)))
        // Returning to FeatureNotEnabled gives Invalid again, but flagMissing stays 1, so this
        // second time is not reported.
        assertEquals(QrcActivationState.Invalid, move(State.FeatureNotEnabled))
        assertEquals(1, flagMissing)
    }

    @Test
    fun `the activating subtitle steps up every 20 seconds and stops with the activation`() {
        move(State.Activating)
        // Worked steps: after 19 s the step is still 0, at 20 s it becomes 1, at 39 s it stays 1,
        // and at 40 s it reaches 2.
        val steps = listOf(19L, 1L, 19L, 1L).map {
            idle(Duration.ofSeconds(it))
            (viewModel.state.value as QrcActivationState.Activating).subtitleStep
        }
        assertEquals(listOf(0, 1, 1, 2), steps)
        move(State.Activated(false))
        // Five more seconds after Activated leave the state unchanged, so no tick replaced it.
        idle(Duration.ofSeconds(5))
        assertEquals(QrcActivationState.Activated(false), viewModel.state.value)

        // Leaving the screen while activating stops the ticks too.
        move(State.Activating)
        // onCleared is called directly, in the way a ViewModelStore clears its models.
        viewModel.onCleared()
        val shown = mutableListOf<QrcActivationState>()
        // observeForever delivers the current value on registration, so a size of 1 means no new
        // state was set in the three seconds that follow.
        viewModel.state.observeForever { shown += it }
        idle(Duration.ofSeconds(3))
        assertEquals(1, shown.size)
    }
}
