package com.zalsavel.android.qrc.ui.activation

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import androidx.annotation.ColorInt
import androidx.core.text.HtmlCompat

/**
 * Turns an HTML text into styled text in which each `<a href="tag">` with a registered tag runs
 * its action on click, drawn in the link color. Other links stay as they are.
 */
internal class HtmlTextBuilder(private val html: String, @ColorInt private val linkColor: Int) {
    private val actions = mutableMapOf<String, () -> Unit>()

    fun onLinkClick(tag: String, action: () -> Unit) {
        actions[tag] = action
    }

    fun build(): CharSequence {
        val text = SpannableStringBuilder(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY))
        for (span in text.getSpans(0, text.length, URLSpan::class.java)) {
            val action = actions[span.url] ?: continue
            val start = text.getSpanStart(span)
            val end = text.getSpanEnd(span)
            text.removeSpan(span)
            text.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = action()

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = linkColor
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return text
    }
}
