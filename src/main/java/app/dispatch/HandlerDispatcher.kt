/*
 * A coroutine dispatcher that runs blocks and delayed resumptions on an Android Handler's thread.
 * dispatch always posts to the handler. In the immediate variant, isDispatchNeeded skips posting
 * when the caller is already on the handler's Looper.
 */
package app.dispatch

import android.os.Handler
import android.os.Looper

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Delay

class HandlerDispatcher(
    /** 待使用的处理程序。 */
    val handler: Handler,
    /** 用于调试目的的可选名称。 */
    private val name: String? = null,
    /**
     * 是否应该立即调度。
     * 为 true 时，如果当前线程已在该处理程序的 Looper 上，就不再通过 [Handler.post] 分派。
     */
    private val isImmediate: Boolean = false
) : MainDispatcherBase(), Delay {

    @Volatile
    private var _immediate: HandlerDispatcher? =
        if (isImmediate) this else null

    /**
     * A non-immediate dispatcher builds its immediate copy here. That copy's _immediate is itself,
     * so its own immediate returns itself and only one extra instance is ever made.
     */
    override val immediate: HandlerDispatcher =
        _immediate ?: HandlerDispatcher(handler, name, true).also { _immediate = it }

    override fun scheduleResumeAfterDelay(
        timeMillis: Long,
        continuation: CancellableContinuation<Unit>
    ) {
        val block = Runnable {
            with(continuation) { resumeUndispatched(Unit) }
        }
        // Handler adds the delay to the current uptime, so the cap keeps a huge timeMillis from
        // overflowing.
        handler.postDelayed(block, timeMillis.coerceAtMost(Long.MAX_VALUE / 2))
        continuation.invokeOnCancellation {
            handler.removeCallbacks(block)
        }
    }

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    override fun isDispatchNeeded(context: CoroutineContext): Boolean {
        // 非立即模式总是需要分派；
        // 立即模式只在当前线程不在该处理程序的 Looper 上时才分派
        return !isImmediate || Looper.myLooper() != handler.looper
    }

    /**
     * Only handler identity counts, so a dispatcher and its immediate variant compare equal.
     */
    override fun equals(other: Any?): Boolean =
        other is HandlerDispatcher && other.handler === handler

    override fun hashCode(): Int = System.identityHashCode(handler)

    override fun toString(): String {
        return toStringInternalImpl() ?: (name ?: handler.toString()) + if (isImmediate) ".immediate" else ""
    }
}
