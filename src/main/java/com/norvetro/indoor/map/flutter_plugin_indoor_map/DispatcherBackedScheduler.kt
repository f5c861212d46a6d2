/*
 * Lets RxJava schedule work on a coroutine dispatcher. Each worker gets its own SupervisorJob, so
 * disposing one worker cancels only its own tasks.
 */
package com.norvetro.indoor.map.flutter_plugin_indoor_map

import io.reactivex.Scheduler
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.SupervisorJob

class DispatcherBackedScheduler(private val dispatcher: CoroutineDispatcher) : Scheduler() {
    override fun createWorker(): Worker {
        return BackedWorkerCoroutineScope(dispatcher + SupervisorJob())
    }
}
