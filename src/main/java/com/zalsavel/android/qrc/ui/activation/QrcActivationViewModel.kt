/*
 * Turns the activation manager's state stream into screen states for the QRC activation UI, and
 * reports analytics on the transitions between them. onStart moves the screen from Initial to
 * Starting and subscribes stateObserver. Its onNext maps each manager State to a
 * QrcActivationState, compares it with the previous value to decide which events to report, and
 * then writes it to state. While the screen is Activating, a main-looper handler ticks once a
 * second to advance the subtitle step from the elapsed time. onCleared unsubscribes, drops pending
 * ticks and reports that the screen closed.
 */
package com.zalsavel.android.qrc.ui.activation

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.qrc.activation.QrcActivationManager
import com.zalsavel.android.qrc.activation.QrcActivationManager.Action
import com.zalsavel.android.qrc.activation.QrcActivationManager.State
import com.zalsavel.android.qrc.analytics.ActivationAnalyticsReporter
import com.zalsavel.android.qrc.ui.activation.QrcActivationState.Activated
import com.zalsavel.android.qrc.ui.activation.QrcActivationState.Activating
import com.zalsavel.android.qrc.ui.activation.QrcActivationState.Initial
import com.zalsavel.android.qrc.ui.activation.QrcActivationState.Invalid
import com.zalsavel.android.qrc.ui.activation.QrcActivationState.NotActivated
import com.zalsavel.android.qrc.ui.activation.QrcActivationState.Starting
import com.zalsavel.android.qrc.util.UUIDFactory
import java.util.concurrent.TimeUnit

internal abstract class QrcActivationViewModel : ViewModel() {
    /**
     * Starts at Initial, and onStart acts only from that value; every write goes through setValue,
     * which LiveData allows only on the main thread.
     */
    val state = MutableLiveData<QrcActivationState>(Initial)

    abstract val activationManager: QrcActivationManager
    abstract val activationReporter: ActivationAnalyticsReporter
    abstract val infoProvider: QrcInfoProvider

    /**
     * Bound to the main looper, so ticks run on the same thread that writes state.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Becomes true on the first Activating update and is never reset here, so a failure reason is
     * shown only after activation was seen in progress.
     */
    private var showError = false

    /**
     * Monotonic time since boot, so changes to the wall clock do not disturb the elapsed time.
     */
    private val now: Long
        get() = SystemClock.elapsedRealtime()

    /**
     * Buckets whole elapsed seconds: under 20 gives 0, 20 to 39 gives 1, and 40 and up gives 2.
     * For example, a start of 1000 ms and a now of 25500 ms is 24 s, which gives step 1. A
     * negative difference also lands in step 0.
     */
    private fun toActivatingSubtitleStep(startTime: Long, now: Long) =
        when (TimeUnit.MILLISECONDS.toSeconds(now - startTime)) {
            in Long.MIN_VALUE..19 -> 0
            in 20..39 -> 1
            else -> 2
        }

    private val stateObserver = object : StateObserver<State> {
        override fun onNext(value: State) {
            val oldState = state.value
            val newState = when (value) {
                is State.Unknown -> Invalid
                is State.FeatureNotEnabled -> Invalid
                is State.NotActivated -> NotActivated(null)
                is State.Activating -> {
                    showError = true
                    // Keeps the original startTime across repeated Activating updates, so the step
                    // keeps counting from the first entry.
                    if (oldState is Activating) {
                        Activating(
                            oldState.startTime,
                            toActivatingSubtitleStep(oldState.startTime, now)
                        )
                    } else {
                        val startTime = now
                        // On a fresh entry no time has elapsed, so the step is 0.
                        Activating(startTime, toActivatingSubtitleStep(startTime, startTime))
                    }
                }
                is State.ActivationFailed -> {
                    // For example, a failure that arrives before any Activating update yields
                    // NotActivated(null), which hides the reason.
                    NotActivated(
                        if (showError) value.reason else null
                    )
                }
                is State.Activated -> Activated(value.enabled)
            }

            // Reported only when the first update after onStart says the feature is off.
            if (oldState is Starting && value is State.FeatureNotEnabled) {
                activationReporter.reportFeatureFlagMissing()
            }

            val wasActivating = oldState is Activating

            // Posts the first tick only on entry into Activating; later Activating updates post
            // nothing, so only one tick loop runs at a time.
            if (!wasActivating && newState is Activating) {
                handler.postDelayed(
                    { onUpdateActivatingSubtitleStep() },
                    SUBTITLE_STEP_INTERVAL
                )
            }

            if (wasActivating && newState !is Activating) {
                // Drops every pending tick on this handler once the state leaves Activating.
                handler.removeCallbacksAndMessages(null)
            }

            // Error and completion are reported only for transitions out of Activating, not for
            // states delivered right after subscribing.
            if (wasActivating && value is State.ActivationFailed) {
                activationReporter.reportActivationError(
                    value.reason
                )
            }

            if (wasActivating && newState is Activated) {
                activationReporter.reportActivationCompleted()
            }

            // A toggle is reported only when both states are Activated and the enabled flag
            // differs, so the first Activated value reports nothing.
            if (oldState is Activated && newState is Activated) {
                if (oldState.enabled != newState.enabled) {
                    activationReporter.reportTogged(newState.enabled)
                }
            }

            // Written last, so every check above compares against the previous screen state.
            state.value = newState
        }
    }

    /**
     * Reposts itself every second while the state is Activating. The loop ends on its own once the
     * state changes, or when the view model is cleared.
     */
    private fun onUpdateActivatingSubtitleStep() {
        (state.value as? Activating)?.let {
            // Sets a new value every second even when the step is unchanged, so observers receive
            // an update on each tick.
            state.value = Activating(it.startTime, toActivatingSubtitleStep(it.startTime, now))
            handler.postDelayed({ onUpdateActivatingSubtitleStep() }, SUBTITLE_STEP_INTERVAL)
        }
    }

    fun onStart() {
        // Makes repeated onStart calls no-ops, so the observer is added only once.
        if (state.value !is Initial) return
        // Set before subscribing, so an update delivered next sees Starting as the old state.
        state.value = Starting
        activationManager.state.addObserver(stateObserver)
        activationReporter.reportScreenOpen()
    }

    fun onPageChanged(position: Int, isLastPage: Boolean) {
        if (position == 1) {
            activationReporter.reportStartPagerScroll()
        }
        if (isLastPage) {
            activationReporter.reportShowPagerLastPage()
        }
    }

    fun onBottomSheetExpanded() {
        activationReporter.reportReportBottomSheetExpanded()
    }

    fun onLinkClick(type: QrcLinkType): Intent? {
        // Returns null, and reports nothing, when infoProvider has no link for the type.
        return infoProvider.links[type]?.let {
            when (type) {
                QrcLinkType.READ_MORE -> activationReporter.reportClickedReadMore()
                QrcLinkType.GENERAL_TERMS -> activationReporter.reportClickedGeneralTerms()
                QrcLinkType.PAYMENT_TERMS -> activationReporter.reportClickedPaymentsTerms()
                QrcLinkType.PRIVACY_TERMS -> activationReporter.reportClickedPrivacyTerms()
            }
            Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(it) }
        }
    }

    fun onActivateClick() {
        // Each click sends an Activate action carrying a newly created id, and the click is
        // reported after the action is dispatched.
        activationManager.action(Action.Activate(UUIDFactory.createUUID1()))
        activationReporter.reportClickedActivate()
    }

    fun onSwitchChanged(enabled: Boolean) {
        activationManager.action(Action.SetEnabled(enabled))
    }

    public override fun onCleared() {
        super.onCleared()
        // Unsubscribing before clearing the handler means no later update can start a new tick
        // loop after the pending ticks are dropped.
        activationManager.state.removeObserver(stateObserver)
        handler.removeCallbacksAndMessages(null)
        activationReporter.reportScreenClosed()
    }

    private companion object {
        /**
         * 1000 ms between subtitle ticks.
         */
        private val SUBTITLE_STEP_INTERVAL = TimeUnit.SECONDS.toMillis(1)
    }
}
