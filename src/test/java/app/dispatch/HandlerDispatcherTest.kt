/*
 * Checks, on Robolectric's paused main looper, a HandlerDispatcher built on the main looper's
 * async handler. A launched coroutine runs only once the looper is idled, and it resumes after its
 * delay only when the clock moves a second. The immediate form skips dispatch on the main thread
 * but not on another thread.
 */
package app.dispatch

import android.os.Looper
import app.dispatch.MainDispatcherLoader.getHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.concurrent.thread
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class HandlerDispatcherTest {
    @Test
    fun runsOnItsHandlerResumesAfterADelayAndRunsImmediateInPlace() {
        val main = Looper.getMainLooper()
        val handler = main.getHandler(async = true)
        assertSame(main, handler.looper)
        val dispatcher = HandlerDispatcher(handler)
        val steps = mutableListOf<String>()
        CoroutineScope(dispatcher).launch {
            steps += "on main: ${Looper.myLooper() === main}"
            delay(1000)
            steps += "resumed"
        }
        // Nothing has run yet: launch only posted to the handler.
        assertEquals(emptyList<String>(), steps)
        shadowOf(main).idle()
        assertEquals(listOf("on main: true"), steps)
        // Advancing the looper clock by one second lets delay(1000) end.
        shadowOf(main).idleFor(Duration.ofSeconds(1))
        assertEquals("resumed", steps.last())

        assertTrue(dispatcher.isDispatchNeeded(EmptyCoroutineContext))
        assertFalse(dispatcher.immediate.isDispatchNeeded(EmptyCoroutineContext))
        // No dispatch is needed here, so the block runs before launch returns.
        CoroutineScope(dispatcher.immediate).launch { steps += "in place" }
        assertEquals("in place", steps.last())
        var neededElsewhere = false
        // Off the main thread, even the immediate form must dispatch.
        thread { neededElsewhere = dispatcher.immediate.isDispatchNeeded(EmptyCoroutineContext) }.join()
        assertTrue(neededElsewhere)
    }
}
