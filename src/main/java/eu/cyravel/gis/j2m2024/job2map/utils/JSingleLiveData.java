/*
 * LiveData that delivers each set or posted value at most once. setValue and postValue raise a
 * shared pending flag, and the wrapped observer clears it atomically before forwarding. Because
 * one flag serves all observers, only the first observer to receive a value gets it.
 */
package eu.cyravel.gis.j2m2024.job2map.utils;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

public class JSingleLiveData<T> extends MutableLiveData<T> {

    private final AtomicBoolean pendig = new AtomicBoolean(false);

    @Override
    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        hasActiveObservers();
        // Only forwards a value once, right after it has been set or posted
        super.observe(owner, t -> {
            if (pendig.compareAndSet(true, false)) {
                observer.onChanged(t);
            }
        });
    }

    @Override
    public void setValue(T t) {
        pendig.set(true);
        super.setValue(t);
    }

    @Override
    public void postValue(T t) {
        pendig.set(true);
        super.postValue(t);
    }


}
