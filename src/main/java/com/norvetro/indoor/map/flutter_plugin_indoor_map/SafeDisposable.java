package com.norvetro.indoor.map.flutter_plugin_indoor_map;

import io.reactivex.disposables.Disposable;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Disposable whose onDispose runs once, on the first dispose, however often and from whichever
 * threads dispose is called.
 */
public abstract class SafeDisposable implements Disposable {
    private final AtomicBoolean mDisposed = new AtomicBoolean(false);

    @Override
    public final void dispose() {
        if (mDisposed.compareAndSet(false, true)) {
            onDispose();
        }
    }

    @Override
    public final boolean isDisposed() {
        return mDisposed.get();
    }

    public abstract void onDispose();
}
