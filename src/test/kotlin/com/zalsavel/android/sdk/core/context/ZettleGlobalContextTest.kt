/*
 * Checks the registry behind ZettleGlobalContext. A builder from initialize() registers single and
 * factory entries under KeyTag keys, and get looks them up. A single's init runs on first lookup
 * and its instance is then shared. A factory builds a new instance on each lookup from the
 * parameters lambda given to get. The KeyTag's string part keeps namespaces apart.
 */
package com.zalsavel.android.sdk.core.context

import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test

class ZettleGlobalContextTest {

    private class Reporter(val id: UUID)

    @Test
    fun singleIsBuiltOnceOnFirstLookupAndFactoryOnEveryLookupWithItsParameters() {
        /**
         * Counts calls of the single's init, showing none at registration and exactly one across
         * two lookups.
         */
        var builds = 0
        val builder = ZettleGlobalContext.initialize()
        builder.single(key = KeyTag(StringBuilder::class.java, "Test"), init = { _, _ -> builds++; StringBuilder() })
        builder.factory(KeyTag(Reporter::class.java, "Test")) { _, parameters -> Reporter(parameters.elementAt(0)) }
        assertEquals(0, builds)

        val first = ZettleGlobalContext.get<StringBuilder>(KeyTag(StringBuilder::class.java, "Test"), null)
        assertSame(first, ZettleGlobalContext.get<StringBuilder>(KeyTag(StringBuilder::class.java, "Test")))
        assertEquals(1, builds)

        val id1 = UUID.randomUUID()
        val id2 = UUID.randomUUID()
        /**
         * The parameters lambda is passed trailing here and positionally below; each reporter
         * takes element 0 of its own list.
         */
        val reporter1: Reporter = ZettleGlobalContext.get(KeyTag(Reporter::class.java, "Test")) { listOf(id1) }
        val reporter2: Reporter = ZettleGlobalContext.get(KeyTag(Reporter::class.java, "Test"), { listOf(id2) })
        assertNotSame(reporter1, reporter2)
        assertEquals(id1, reporter1.id)
        assertEquals(id2, reporter2.id)
    }

    @Test(expected = IllegalStateException::class)
    fun aKeyOfAnotherNamespaceIsNotFound() {
        // The lookup key differs only in its namespace string, so get throws the
        // IllegalStateException the annotation expects.
        ZettleGlobalContext.initialize().single(KeyTag(Reporter::class.java, "Venmo")) { _, _ -> Reporter(UUID.randomUUID()) }
        ZettleGlobalContext.get<Reporter>(KeyTag(Reporter::class.java, "PayPal"))
    }
}
