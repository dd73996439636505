/*
 * Builds Handlers for a Looper, preferring asynchronous ones whose messages skip synchronization
 * barriers. When the object loads, it tries to wrap the main Looper's async handler in a
 * HandlerDispatcher.
 */
package app.dispatch

import android.os.Build
import android.os.Handler
import android.os.Looper

import java.lang.reflect.Constructor
import java.lang.reflect.Method

object MainDispatcherLoader {
    init {
        runCatching {
            HandlerDispatcher(
                Looper.getMainLooper().getHandler(async = true),
                null
            )
        }.getOrNull()
    }

    @JvmStatic
    infix fun Looper.getHandler(async: Boolean): Handler {
        if (!async || Build.VERSION.SDK_INT < 16) return Handler(this)
        // On API 28 and later, Handler.createAsync is found by reflection and called as a static
        // method.
        if (Build.VERSION.SDK_INT >= 28) {
            val method: Method = Handler::class.java.getDeclaredMethod(
                "createAsync",
                Looper::class.java
            )
            return method.invoke(null, this) as Handler
        }

        // From API 16 through 27, the hidden constructor that takes an async flag is used when it
        // exists.
        val constructor: Constructor<Handler> = try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.java
            )
        } catch (e: NoSuchMethodException) {
            // 没有该隐藏构造函数时退回普通处理程序。
            return Handler(this)
        }
        return constructor.newInstance(this, null, true)
    }
}
