package com.norvetro.indoor.map.flutter_plugin_indoor_map

import io.reactivex.disposables.Disposable
import kotlinx.coroutines.Job

/**
 * A coroutine Job seen as an Rx Disposable: disposing cancels the job, and it counts as disposed
 * once the job is no longer active.
 */
internal fun Job.asDisposable(): Disposable {
    val job = this
    return object : Disposable {
        override fun dispose() {
            job.cancel()
        }

        override fun isDisposed(): Boolean = !job.isActive
    }
}
