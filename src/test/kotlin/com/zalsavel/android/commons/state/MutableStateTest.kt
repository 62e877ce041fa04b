/*
 * Checks that MutableState calls onMutate on every set, including one to the same value. Each
 * observer is called on its own place: the default observer on the main looper thread, and one
 * registered with an EventsLoop on that loop's thread. Each observer gets values in order. The
 * test waits on a latch for the loop, then idles the main looper before checking.
 */
package com.zalsavel.android.commons.state

import android.os.Looper
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.thread.Priority
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MutableStateTest {

    @Test
    fun deliversChangesOnTheObserversLoop() {
        val mutations = mutableListOf<Pair<Int, Int>>()
        // Setting 1 over 1 still records (1, 1), so onMutate fires without a change.
        val state = MutableState(1, onMutate = { old, new -> mutations += old to new })
        val loop = EventsLoop("test-loop", Priority.NORMAL).apply { startLoop() }
        val onMain = mutableListOf<Pair<Int, Thread>>()
        val onLoop = mutableListOf<Pair<Int, String>>()
        // Counts down once per loop delivery, for the set and the update.
        val loopDone = CountDownLatch(2)
        state.addObserver(stateObserver { onMain += it to Thread.currentThread() })
        state.addObserver(stateObserver { onLoop += it to Thread.currentThread().name; loopDone.countDown() }, loop)

        state.set(1)
        state.update { it + 1 }
        loopDone.await(5, TimeUnit.SECONDS)
        // Main-thread deliveries stay queued until the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(1 to 1, 1 to 2), mutations)
        assertEquals(listOf(1 to Looper.getMainLooper().thread, 2 to Looper.getMainLooper().thread), onMain)
        assertEquals(listOf(1 to "test-loop", 2 to "test-loop"), onLoop)
        assertEquals(2, state.get())
    }
}
