/*
 * Turns an Android service binding into an RxJava Flowable of the bound IBinder. bind wraps a
 * Connection in Flowable.using, so the service is bound when a subscriber arrives and unbound when
 * that subscription ends or completes. Connection is both the ServiceConnection and the Flowable
 * source: subscribe stores the emitter, and the binding callbacks then push binders or complete
 * through it.
 */
package com.norvetro.indoor.map.flutter_plugin_indoor_map

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

@SuppressLint("LongLogTag")
object Rx2ServiceBindingFactory {
    @JvmStatic
    val TAG: String = "Rx2ServiceBindingFactory"

    internal class Connection : ServiceConnection, FlowableOnSubscribe<IBinder> {
        /**
         * Stays null until subscribe runs, so binding callbacks that arrive earlier emit nothing.
         */
        private var mEmitter: FlowableEmitter<IBinder>? = null
        override fun onServiceConnected(name: ComponentName, service: IBinder?) {
            if (service != null) {
                mEmitter?.onNext(service)
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Completing here ends the stream, which makes Flowable.using run its disposer and
            // call unbindService.
            mEmitter?.onComplete()
        }

        @Throws(Exception::class)
        override fun subscribe(emitter: FlowableEmitter<IBinder>) {
            mEmitter = emitter
            // The dispose hook does nothing, because unbinding is left to the disposer given to
            // Flowable.using.
            emitter.setDisposable(object : SafeDisposable() {
                override fun onDispose() {}
            })
        }
    }

    /**
     * Binds to the service described by [launch] on subscription, emits its binder,
     * and unbinds once the subscription ends.
     */
    @JvmStatic
    @JvmOverloads
    fun bind(context: Context, launch: Intent, flags: Int = Context.BIND_AUTO_CREATE): Flowable<IBinder> {
        return Flowable.using(
            { Connection() },
            { con ->
                context.bindService(launch, con, flags)
                // With LATEST, a subscriber that falls behind receives only the newest binder.
                Flowable.create(con, BackpressureStrategy.LATEST)
            }
        ) { connection -> context.unbindService(connection) }
    }
}
