/*
 * A view model whose only state is a publish processor that emits a single marker string when the
 * model is cleared.
 */
package com.zenmeria.sands.activity

import androidx.lifecycle.ViewModel

import io.reactivex.processors.FlowableProcessor
import io.reactivex.processors.PublishProcessor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class POIDetailsViewModel : ViewModel(), CoroutineScope by MainScope() {

    private val killSwitcher: FlowableProcessor<String> = PublishProcessor.create()

    override fun onCleared() {
        super.onCleared()
        // Subscribed listeners receive the string once, at clearing.
        killSwitcher.onNext("POIDetailsViewModel#onCleared")
    }

}
