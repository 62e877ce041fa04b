/*
 * Header view for an activation bottom sheet that shows one of three layouts: an activate button
 * with a title and subtitle, a progress indicator while activating, or an enable switch once
 * activated. Every public on* method first calls setSheetInteractionState to pick which control is
 * visible. It then fills the title and subtitle from the string ids held in viewResources. Button
 * clicks and switch changes are passed straight to the optional listener.
 */
package com.zalsavel.android.qrc.ui.activation

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.zalsavel.android.qrc.activation.QrcActivationFailureReason
import com.zalsavel.android.qrc.sdk.api.R
import com.zalsavel.ui.components.selectcontrol.SelectControlComponent
import com.zalsavel.ui.components.selectcontrol.SwitchComponent

/**
 * Header of the activation bottom sheet, switching between activate, activating and switcher
 * states. Build it with create() before any on* method, because viewResources
 * is lateinit and reading it earlier throws UninitializedPropertyAccessException.
 */
class ActivationBottomSheetHeaderView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attributeSet, defStyleAttr) {
    /**
     * Receives activate clicks and switch changes; when it is null, those events are dropped.
     */
    var listener: Listener? = null
    private lateinit var viewResources: ViewResources
    /**
     * Forwards each checked change reported by the switch component as onEnableSwitchChanged.
     */
    private val switchListener = object : SelectControlComponent.OnCheckedChangeListener {
        override fun onCheckedChanged(view: View?, checked: Boolean) {
            listener?.onEnableSwitchChanged(checked)
        }
    }

    private val titleTextView: TextView
    private val subtitleTextView: TextView
    private val activeButton: Button
    private val activeProgress: ProgressBar
    private val enableSwitcher: SwitchComponent

    init {
        // Inflates the layout into this view, so the findViewById calls below resolve against its
        // children.
        inflate(context, R.layout.activation_bottom_sheet_header_view, this)
        titleTextView = findViewById(R.id.activation_bottom_sheet_content_title)
        subtitleTextView = findViewById(R.id.activation_bottom_sheet_content_subtitle)
        activeButton = findViewById(R.id.activation_bottom_sheet_content_active_button)
        activeProgress = findViewById(R.id.activation_bottom_sheet_content_active_progress)
        enableSwitcher = findViewById(R.id.activation_bottom_sheet_content_active_switch)
        activeButton.setOnClickListener { listener?.onActivateClicked() }
        enableSwitcher.setOnCheckedChangeListener(switchListener)
        // The switch stays hidden until onActivated selects the switcher state.
        enableSwitcher.visibility = View.GONE
    }

    interface Listener {
        fun onActivateClicked()
        fun onEnableSwitchChanged(enable: Boolean)
    }

    /**
     * Called only from create; it stores the string ids read by the on* methods and sets the
     * button label once.
     */
    private fun initView(viewResources: ViewResources) {
        this.viewResources = viewResources
        activeButton.setText(viewResources.activateButton)
    }

    /**
     * Takes one of the file-level STATE_ constants. The button goes INVISIBLE rather than GONE, so
     * it keeps its space in the layout while the progress bar or switch is shown. It is disabled
     * in every state except STATE_ACTIVATE, and in STATE_ACTIVATING only the progress bar is
     * visible.
     */
    private fun setSheetInteractionState(state: Int) {
        enableSwitcher.visibility = if (state == STATE_SWITCHER) View.VISIBLE else View.GONE
        activeButton.visibility = if (state == STATE_ACTIVATE) View.VISIBLE else View.INVISIBLE
        activeButton.isEnabled = state == STATE_ACTIVATE
        activeProgress.visibility = if (state == STATE_ACTIVATING) View.VISIBLE else View.GONE
    }

    fun onActivated(activated: Boolean) {
        setSheetInteractionState(STATE_SWITCHER)

        // The switch is written only when its value differs from activated, so an unchanged state
        // leaves it untouched.
        if (enableSwitcher.isChecked != activated) enableSwitcher.isChecked = activated
        val titleRes = if (activated) viewResources.toggleOnTitle else viewResources.toggleOffTitle
        val subtitleRes = if (activated) viewResources.toggleOnSubtitle else viewResources.toggleOffSubtitle
        val subtitleColor = ContextCompat.getColor(context, R.color.textSecondary)

        titleTextView.setText(titleRes)
        subtitleTextView.setText(subtitleRes)
        subtitleTextView.setTextColor(subtitleColor)
    }

    fun onActivating(step: Int) {
        setSheetInteractionState(STATE_ACTIVATING)

        val titleRes = viewResources.activatingTitle
        // Steps 1 and 2 get their own subtitles; any other step, such as 0 or 3, falls back to
        // activateSubtitle.
        val subtitleRes = when (step) {
            1 -> viewResources.activatingSubtitleOne
            2 -> viewResources.activatingSubtitleTwo
            else -> viewResources.activateSubtitle
        }
        val subtitleColor = ContextCompat.getColor(context, R.color.textSecondary)

        titleTextView.setText(titleRes)
        subtitleTextView.setText(subtitleRes)
        subtitleTextView.setTextColor(subtitleColor)
    }

    /**
     * A null error gives the idle activate prompt; a non-null error replaces the subtitle with an
     * error message shown in the error color.
     */
    fun onNotActivated(error: QrcActivationFailureReason?) {
        setSheetInteractionState(STATE_ACTIVATE)

        val titleRes = viewResources.title
        val subtitleSpannable = SpannableStringBuilder()
        if (null != error) {
            // Only LocationFetchFailed has its own message; every other failure reason shows
            // unknownError.
            val errorRes = when (error) {
                is QrcActivationFailureReason.LocationFetchFailed -> viewResources.locationError
                else -> viewResources.unknownError
            }
            subtitleSpannable.append(context.getString(errorRes))
        } else {
            subtitleSpannable.append(context.getString(viewResources.activateSubtitle))
            // When readMoreSubtitle is null, the subtitle is just the activate text with no
            // trailing space.
            viewResources.readMoreSubtitle?.let { readMore ->
                subtitleSpannable.append(" ")
                val spanColor = ContextCompat.getColor(context, R.color.textHighlight)
                val span = ForegroundColorSpan(spanColor)
                // start is taken after the space, so only the read-more text is colored. For
                // example, a 10-character subtitle puts start at 11, and the span runs from there
                // to the end of the builder.
                val start = subtitleSpannable.length
                subtitleSpannable.append(context.getString(readMore))
                // The ForegroundColorSpan overrides the TextView color set below for this range,
                // so the read-more text keeps the highlight color while the rest uses
                // textSecondary.
                subtitleSpannable.setSpan(span, start, subtitleSpannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }

        val subtitleColorRes = if (null == error) R.color.textSecondary else R.color.textError
        val subtitleColor = ContextCompat.getColor(context, subtitleColorRes)

        titleTextView.setText(titleRes)
        subtitleTextView.setText(subtitleSpannable)
        subtitleTextView.setTextColor(subtitleColor)
    }

    companion object {
        /**
         * Builds the view and supplies its resources in one step; this is the only path here that
         * sets viewResources.
         */
        fun create(context: Context, viewResources: ViewResources): ActivationBottomSheetHeaderView {
            val headerView = ActivationBottomSheetHeaderView(context)
            headerView.initView(viewResources)
            return headerView
        }
    }

    /**
     * String resource ids for every text the header shows; readMoreSubtitle is the only optional
     * one.
     */
    interface ViewResources {
        @get:StringRes
        val toggleOnTitle: Int

        @get:StringRes
        val toggleOnSubtitle: Int

        @get:StringRes
        val toggleOffTitle: Int

        @get:StringRes
        val toggleOffSubtitle: Int

        @get:StringRes
        val activatingTitle: Int

        @get:StringRes
        val activateSubtitle: Int

        @get:StringRes
        val activateButton: Int

        @get:StringRes
        val activatingSubtitleOne: Int

        @get:StringRes
        val activatingSubtitleTwo: Int

        @get:StringRes
        val title: Int

        @get:StringRes
        val locationError: Int

        @get:StringRes
        val unknownError: Int

        @get:StringRes
        val readMoreSubtitle: Int?
    }
}

/**
 * File-private state codes passed to setSheetInteractionState; only the fact that they differ
 * matters to the comparisons there.
 */
private const val STATE_SWITCHER = 0
private const val STATE_ACTIVATE = 1
private const val STATE_ACTIVATING = 2
