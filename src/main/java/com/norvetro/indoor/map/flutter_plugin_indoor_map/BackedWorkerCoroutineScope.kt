/*
 * Adapts an RxJava Scheduler.Worker to a coroutine scope, so each scheduled Runnable runs as a
 * coroutine launched in that scope. Disposing the worker cancels the scope and the coroutines
 * launched in it, and the worker reports itself disposed once the scope is no longer active.
 */
package com.norvetro.indoor.map.flutter_plugin_indoor_map

import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class BackedWorkerCoroutineScope(
    coroutineContext: CoroutineContext
) : Scheduler.Worker(),
    CoroutineScope by CoroutineScope(coroutineContext) {

    override fun schedule(run: Runnable, delay: Long, unit: TimeUnit): Disposable {
        return launch {
            // The delay is converted with toMillis, which truncates. For example, 500 microseconds
            // is greater than zero but becomes a 0 ms delay.
            if (delay > 0) {
                kotlinx.coroutines.delay(unit.toMillis(delay))
            }
            run.run()
        }.asDisposable()
    }

    override fun dispose() {
        this.cancel()
    }

    override fun isDisposed(): Boolean {
        return !this.isActive
    }
}
