/*
 * Exposes a coroutine scope as an RxJava Scheduler by wrapping its context in coroutine-backed
 * workers.
 */
package com.norvetro.indoor.map.flutter_plugin_indoor_map

import io.reactivex.Scheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

class ScopeBackedScheduler(private val scope: CoroutineScope) : Scheduler() {

    /**
     * Each worker's SupervisorJob is a child of the scope's Job, so cancelling the scope cancels
     * every worker.
     */
    override fun createWorker(): Worker = BackedWorkerCoroutineScope(
        scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job])
    )
}
