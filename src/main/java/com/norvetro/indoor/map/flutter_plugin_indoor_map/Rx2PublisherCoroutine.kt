package com.norvetro.indoor.map.flutter_plugin_indoor_map

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.selects.SelectClause2
import kotlinx.coroutines.sync.Mutex
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription

private class Rx2PublisherCoroutine<E>(
    val subscriber: Subscriber<E>,
    val context:CoroutineContext,
    val capacity:Int
): Subscription, CoroutineScope by CoroutineScope(context), ProducerScope<E> {
    private val mSendChannel:SendChannel<E> by lazy { createSendChannel() }
    // Starts locked; request(n) unlocks it to let elements through to the subscriber.
    private val mutex = Mutex(true)

    override val channel: SendChannel<E>
        get() = mSendChannel

    @ExperimentalCoroutinesApi
    override val isClosedForSend: Boolean
        get() = channel.isClosedForSend

    /**
     * Locked means no request is pending.
     */
    @ExperimentalCoroutinesApi
    override val isFull: Boolean
        get() = mutex.isLocked

    override val onSend: SelectClause2<E, SendChannel<E>>
        get() = channel.onSend

    override fun close(cause: Throwable?): Boolean {
        return channel.close()
    }

    @ExperimentalCoroutinesApi
    override fun invokeOnClose(handler: (Throwable?) -> Unit) {
        channel.invokeOnClose(handler)
    }

    /**
     * Returns false rather than waiting when capacity is 0 and there is no pending request.
     */
    override fun offer(element: E): Boolean {
        return if (capacity==0&&!mutex.tryLock()){
            false
        }else channel.offer(element)
    }

    /**
     * With capacity 0 the sender suspends until request(n) unlocks, so nothing is sent before
     * demand.
     */
    override suspend fun send(element: E) {
        if (capacity==0){
            mutex.lock()
        }
        channel.send(element)
    }

    fun start(block:suspend ProducerScope<E>.()->Unit){
        launch { block() }
    }

    /**
     * Each element waits to take the lock before onNext, so every request(n) lets exactly one
     * element through whatever n is. With capacity 0 the gate is on the sender instead.
     */
    private fun createSendChannel():SendChannel<E> = actor(context,capacity) {
        channel.consumeEach { element ->
            try {
                if (capacity!=0) mutex.lock()
                subscriber.onNext(element)
            }catch (e:Throwable){
                dispose(e)
                throw e
            }
        }
    }

    /**
     * The lock is released even if a subscriber callback throws, so a waiting sender or consumer
     * can resume.
     */
    fun dispose(cause: Throwable?){
        try {
            cancel(cause as? CancellationException)
            close(cause)
            // Null or cancellation completes the subscriber. Any other cause is reported through
            // onError.
            if (cause!=null && cause !is CancellationException){
                subscriber.onError(cause)
            }else{
                subscriber.onComplete()
            }
        }finally {
            mutex.unlock()
        }
    }

    override fun cancel() {
        dispose(null)
    }

    override fun request(n: Long) {
        mutex.unlock()
    }

}
