/*
 * Pins the contents of the int tables indexed by enum ordinal for each enum here, so any change in
 * the order or number of constants shows up as a failure.
 */
package lib.android.paypal.com.magnessdk

import lib.android.paypal.com.magnessdk.network.base.`MagnesNetworkingFactoryImpl$a`
import lib.android.paypal.com.magnessdk.network.base.`e$a`
import org.junit.Assert.assertEquals
import org.junit.Test

class SwitchMapsTest {

    /**
     * Pairs each constant's name with the table entry at its ordinal. Keyed by name, the expected
     * map does not depend on declaration order. It throws ArrayIndexOutOfBoundsException if a
     * table is shorter than the constant count.
     */
    private fun <E : Enum<E>> cases(table: IntArray, values: Array<E>) = values.associate { it.name to table[it.ordinal] }

    @Test
    fun tablesHoldTheCaseNumberOfEachConstant() {
        assertEquals(
            mapOf("LIVE" to 0, "SANDBOX" to 2, "STAGE" to 1),
            cases(EnvironmentSwitchMap.`$SwitchMap$lib$android$paypal$com$magnessdk$Environment`, Environment.values())
        )
        assertEquals(
            listOf(1, 2, 3, 4, 5, 6, 7),
            c.k.b.values().map { `h$b`.`$SwitchMap$lib$android$paypal$com$magnessdk$c$k$b`[it.ordinal] }
        )
        assertEquals(
            mapOf("GET" to 1, "POST" to 2),
            cases(`MagnesNetworkingFactoryImpl$a`.`$SwitchMap$lib$android$paypal$com$magnessdk$c$h$b`, c.h.b.values())
        )
        assertEquals(
            listOf(1, 2, 3, 4, 5, 6),
            c.h.c_2.values().map { `e$a`.`$SwitchMap$lib$android$paypal$com$magnessdk$c$h$c_2`[it.ordinal] }
        )
        // Both following tables are indexed over this same values array: one fills the first two
        // ordinals, the other the last six.
        val urls = c.h.d.values()
        assertEquals(
            listOf(1, 2, 0, 0, 0, 0, 0, 0),
            urls.map { lib.android.paypal.com.magnessdk.p.`a$a`.`$SwitchMap$lib$android$paypal$com$magnessdk$c$h$d`[it.ordinal] }
        )
        assertEquals(
            listOf(0, 0, 1, 2, 3, 4, 5, 6),
            urls.map { lib.android.paypal.com.magnessdk.p.`b$a`.`$SwitchMap$lib$android$paypal$com$magnessdk$c$h$d`[it.ordinal] }
        )
    }
}
