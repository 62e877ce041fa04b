/*
 * Exercises the action panel under Robolectric. Once shown on an activity, its view is a
 * RecyclerView with one row per option. A destructive option's leading text takes the error
 * colour, and clicking a row hands the string Refund to that option's listener and removes the
 * panel. The second test writes two options into one parcel and reads them back in the same order.
 * It checks that every field but the listener compares equal, and that the restored listener still
 * runs.
 */
package com.zalsavel.ui.components.actionpanel

import android.os.Looper
import android.os.Parcel
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.zalsavel.android.sdk.core.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OttoActionPanelTest {

    @Test
    fun `clicking an option runs its listener and closes the panel`() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val clicked = mutableListOf<String>()
        val panel = OttoActionPanel.newInstance(listOf(
            OttoActionPanelOption("Refund", optionContentDescription = "Refund payment", optionIsDestructive = true,
                optionCustomActionListener = { clicked += it }),
            OttoActionPanelOption("Receipt", optionContentDescription = "Send receipt")
        ))
        panel.show(activity.supportFragmentManager, null)
        // Runs the posted fragment transaction so the panel's view exists before requireView.
        shadowOf(Looper.getMainLooper()).idle()

        val list = panel.requireView() as RecyclerView
        // A RecyclerView that is not in a visible window lays out no children until it is measured
        // and laid out by hand; 480 by 800 pixels leaves room for both rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        assertEquals(2, list.childCount)

        val refund = list.getChildAt(0)
        assertEquals(ContextCompat.getColor(activity, R.color.textError),
            refund.findViewById<TextView>(R.id.otto_list_item_leading_primary_text).currentTextColor)

        refund.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Refund"), clicked)
        assertFalse(panel.isAdded)
    }

    @Test
    fun `an option survives the parcel round trip`() {
        // @JvmSerializableLambda makes the lambda implement java.io.Serializable; check makes the
        // restored listener throw on any text but Delete.
        val listener: (String) -> Unit = @JvmSerializableLambda { check(it == "Delete") }
        val withIcon = OttoActionPanelOption("Delete", 42, "Delete item", true, listener)
        val withoutIcon = OttoActionPanelOption("Open", optionContentDescription = "Open item")

        val parcel = Parcel.obtain()
        withIcon.writeToParcel(parcel, 0)
        withoutIcon.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val first = OttoActionPanelOption.CREATOR.createFromParcel(parcel)
        val second = OttoActionPanelOption.CREATOR.createFromParcel(parcel)
        parcel.recycle()

        // Listeners are cleared on both sides before comparing, because a lambda read back from
        // the parcel is a new object and data-class equality would compare it by identity.
        assertEquals(withIcon.copy(optionCustomActionListener = null), first.copy(optionCustomActionListener = null))
        first.optionCustomActionListener!!.invoke("Delete")
        assertEquals(withoutIcon, second)
        assertNull(second.optionIconResId)
    }
}
