/*
 * Shows an agreement title and an HTML body whose links are wired per QrcLinkType tag, and reports
 * link taps through the listener. The view must be built with create, because the constructor only
 * inflates and finds the text views, and only initView fills them.
 */
package com.zalsavel.android.qrc.ui.activation

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalsavel.android.qrc.sdk.api.R

internal class QrcActivationBottomSheetContentView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    interface Listener {
        fun onLinkClick(type: QrcLinkType)
    }

    private lateinit var agreementTitle: TextView
    private lateinit var agreementBody: TextView

    var listener: Listener? = null

    companion object {
        fun create(context: Context, activationDetailTitle: String, activationDetailBody: String): QrcActivationBottomSheetContentView {
            val view = QrcActivationBottomSheetContentView(context)
            view.initView(activationDetailTitle, activationDetailBody)
            return view
        }
    }

    init {
        inflate(context, R.layout.qrc_activation_bottom_sheet_content, this)
        agreementTitle = findViewById(R.id.qrc_activation_bottom_sheet_content_agreement_title)
        agreementBody = findViewById(R.id.qrc_activation_bottom_sheet_content_agreement_body)
    }

    private fun initView(activationDetailTitle: String, activationDetailBody: String) {
        agreementTitle.text = activationDetailTitle

        // Link spans take the textHighlight color.
        val linkColor = ContextCompat.getColor(context, R.color.textHighlight)
        agreementBody.text = HtmlTextBuilder(activationDetailBody, linkColor).apply {
            QrcLinkType.values().forEach {
                // The lambda reads listener when the tap happens, so a listener assigned after
                // create still receives clicks.
                onLinkClick(it.tag) { listener?.onLinkClick(it) }
            }
        }.build()
        // Without LinkMovementMethod the clickable spans in the body would not respond to taps.
        agreementBody.movementMethod = LinkMovementMethod.getInstance()
    }
}
