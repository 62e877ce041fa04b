/*
 * Checks that Utils.parseLong gives a Long for plain signed integers, and null for empty text, a
 * decimal, mixed text and 9223372036854775808, which is one above Long.MAX_VALUE.
 */
package com.talrafen.gozerotouch

import android.text.SpannableStringBuilder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    @Test
    fun parsesLongOrGivesNull() {
        val parsed = listOf("42", "-7", "", "4.2", "12a", "9223372036854775808").map { Utils.parseLong(SpannableStringBuilder(it)) }

        assertEquals(listOf(42L, -7L, null, null, null, null), parsed)
    }
}
