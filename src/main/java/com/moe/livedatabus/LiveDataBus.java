/*
 * Keeps one BusLiveData per key for the whole app, created on first use. Each setValue bumps a
 * version counter, and every observer is wrapped so it fires only once the counter has passed its
 * value at subscription; the wrapper map lets removeObserver find the wrapped form.
 */
package com.moe.livedatabus;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Named channels of LiveData. Not sticky: an observer gets only the values posted after it
 * started observing. postValue may be called from any thread.
 */
public class LiveDataBus {
    private static final LiveDataBus INSTANCE = new LiveDataBus();

    private final Map<String, BusLiveData<Object>> channels = new HashMap<>();

    public static LiveDataBus get() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> MutableLiveData<T> with(String key, Class<T> type) {
        BusLiveData<Object> channel = channels.get(key);
        if (channel == null) {
            channel = new BusLiveData<>();
            channels.put(key, channel);
        }
        // Every channel is stored as Object; the type argument only changes the static type
        // returned.
        return (MutableLiveData<T>) channel;
    }

    public MutableLiveData<Object> with(String key) {
        return with(key, Object.class);
    }

    private static class BusLiveData<T> extends MutableLiveData<T> {
        private int version;
        private final Map<Observer<T>, Observer<T>> wrappers = new HashMap<>();

        @Override
        public void setValue(T value) {
            // postValue ends in setValue on the main thread, so posted values bump the version as
            // well.
            version++;
            super.setValue(value);
        }

        @Override
        public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<T> observer) {
            super.observe(owner, wrap(observer));
        }

        @Override
        public void observeForever(@NonNull Observer<T> observer) {
            super.observeForever(wrap(observer));
        }

        @Override
        public void removeObserver(@NonNull Observer<T> observer) {
            Observer<T> wrapper = wrappers.remove(observer);
            // An observer that was never wrapped is passed through unchanged.
            super.removeObserver(wrapper != null ? wrapper : observer);
        }

        private Observer<T> wrap(Observer<T> observer) {
            final int since = version;
            Observer<T> wrapper = value -> {
                // If three values were set before observe, since is 3. LiveData redelivers the
                // last value at once, but the wrapper drops it because 3 is not above 3; the next
                // set makes the version 4 and passes.
                if (version > since) {
                    observer.onChanged(value);
                }
            };
            wrappers.put(observer, wrapper);
            return wrapper;
        }
    }
}
