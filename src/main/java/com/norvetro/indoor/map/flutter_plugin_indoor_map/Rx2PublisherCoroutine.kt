package com.norvetro.indoor.map.flutter_plugin_indoor_map

import io.reactivex.internal.util.BackpressureHelper
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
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
    // Starts locked; request(n) unlocks it when demand rises from zero, and it stays unlocked
    // until the requested elements have gone through to the subscriber.
    private val mutex = Mutex(true)
    private val demand = AtomicLong()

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
        return channel.close(cause)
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

    /**
     * The channel closes when the block ends, with the block's exception if it throws, so the
     * subscriber completes or fails once the elements already sent have gone through.
     */
    fun start(block:suspend ProducerScope<E>.()->Unit){
        launch {
            try {
                block()
                close(null)
            } catch (e: Throwable) {
                close(e)
            }
        }
    }

    /**
     * Each element waits to take the lock before onNext, and the lock is given back while
     * requested demand remains, so request(n) lets n elements through. With capacity 0 the gate
     * is on the sender instead. Once the channel is closed and drained, the subscriber completes,
     * or fails with the close cause.
     */
    private fun createSendChannel():SendChannel<E> = actor(context,capacity) {
        var cause: Throwable? = null
        try {
            channel.consumeEach { element ->
                try {
                    if (capacity!=0) mutex.lock()
                    subscriber.onNext(element)
                    if (BackpressureHelper.produced(demand, 1) > 0) mutex.unlock()
                }catch (e:Throwable){
                    // A cancel while waiting for demand has already been disposed.
                    if (this@Rx2PublisherCoroutine.isActive) dispose(e)
                    throw e
                }
            }
        }catch (e:Throwable){
            cause = e
        }
        // Not after dispose, which has already cancelled this scope and signalled the subscriber.
        if (this@Rx2PublisherCoroutine.isActive) dispose(cause)
    }

    /**
     * The lock, if held, is released even if a subscriber callback throws, so a waiting sender or
     * consumer can resume.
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
            if (mutex.isLocked) mutex.unlock()
        }
    }

    override fun cancel() {
        dispose(null)
    }

    override fun request(n: Long) {
        // Locked with no demand; after dispose it is left unlocked.
        if (BackpressureHelper.add(demand, n) == 0L && mutex.isLocked) mutex.unlock()
    }

}
