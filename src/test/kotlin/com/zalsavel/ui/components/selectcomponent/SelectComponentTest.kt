/*
 * Drives the select component under Robolectric through its adapter's rows in three modes, using
 * options A, B and C, where B is disabled. Each test builds a fresh component, but the options are
 * fields whose state the clicks change in place, so the assertions read a.state, b.state and
 * c.state directly. Single mode moves the selection and clears it on a repeat click. Radio-button
 * mode keeps it and checks the row's radio control. Multi mode toggles each click and reports the
 * whole selection every time.
 */
package com.zalsavel.ui.components.selectcomponent

import android.view.View
import android.widget.FrameLayout
import com.zalsavel.android.sdk.core.R
import com.zalsavel.ui.components.selectcontrol.SelectControlComponent
import com.zalsavel.ui.components.selectcomponent.SelectOptionState.DEFAULT
import com.zalsavel.ui.components.selectcomponent.SelectOptionState.DISABLED
import com.zalsavel.ui.components.selectcomponent.SelectOptionState.SELECTED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SelectComponentTest {
    private val context = RuntimeEnvironment.getApplication()
    private val reported = mutableListOf<List<String>>()
    private val a = SelectOption("A")
    private val b = SelectOption("B", DISABLED, description = "not offered")
    private val c = SelectOption("C")

    private fun component(type: SelectComponent.Type) = SelectComponent(context).apply {
        // The listener is attached after setOptions, so reported holds only the reports that
        // follow clicks.
        setOptions(listOf(a, b, c), type)
        listener = object : SelectComponent.OnSelectionChangedListener {
            override fun onSelectionChanged(selectedOptions: List<SelectOption>) {
                reported += selectedOptions.map { it.name }
            }
        }
    }

    /**
     * Asks the adapter for a new row with no view to reuse on each call. A row therefore shows the
     * option state at that moment, and its click goes through whatever handler the adapter set on
     * that view.
     */
    private fun SelectComponent.row(position: Int): View = adapter.getView(position, null, FrameLayout(context))

    @Test
    fun `single selection moves between options and skips the disabled one`() {
        val component = component(SelectComponent.Type.SINGLE)
        assertFalse(component.row(1).isEnabled)

        component.row(0).performClick()
        component.row(2).performClick()

        assertEquals(listOf(DEFAULT, DISABLED, SELECTED), listOf(a.state, b.state, c.state))
        assertEquals("C", component.text.toString())
        assertEquals(listOf(listOf("A"), listOf("C")), reported)

        // A second click on the selected option clears it in this mode: the field and the listener follow.
        component.row(2).performClick()
        assertEquals(DEFAULT, c.state)
        assertEquals("", component.text.toString())
        assertEquals(emptyList<String>(), reported.last())
    }

    @Test
    fun `radio button selection stays on a second click and checks its control`() {
        val component = component(SelectComponent.Type.SINGLE_RADIOBUTTON)
        component.row(0).performClick()
        component.row(0).performClick()

        assertEquals(SELECTED, a.state)
        val radio = component.row(0).findViewById<SelectControlComponent>(R.id.select_item_radiobutton)
        assertTrue(radio.isChecked)
        assertFalse(component.row(2).findViewById<SelectControlComponent>(R.id.select_item_radiobutton).isChecked)
    }

    @Test
    fun `multi selection reports every selected option and leaves the disabled one out`() {
        val component = component(SelectComponent.Type.MULTI)
        component.row(0).performClick()
        component.row(2).performClick()
        component.row(0).performClick()

        // Trace: clicking A gives [A], clicking C adds it to give [A, C], and clicking A again
        // removes it, leaving [C]. The field's text then shows only C.
        assertEquals(listOf(listOf("A"), listOf("A", "C"), listOf("C")), reported)
        assertEquals("C", component.text.toString())
        assertEquals(DISABLED, b.state)
        assertTrue(component.row(2).findViewById<SelectControlComponent>(R.id.select_item_checkbox).isChecked)
        assertFalse(component.row(0).findViewById<SelectControlComponent>(R.id.select_item_checkbox).isChecked)
    }
}
