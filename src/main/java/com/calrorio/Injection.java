/*
 * Helpers that hand out RxJava schedulers and RxLifecycle transformers. Callers can bind a stream
 * to a component's lifecycle without knowing which concrete component class they hold.
 */
package com.calrorio;

import com.trello.rxlifecycle.LifecycleTransformer;
import com.trello.rxlifecycle.components.RxFragment;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle.components.support.RxDialogFragment;

import rx.Observable;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class Injection {

    /**
     * Tries five RxLifecycle base classes in turn: the support activity, the support and framework
     * dialog fragments, and the framework and support fragments. It returns that component's
     * bindToLifecycle transformer. Any other object throws IllegalArgumentException. The raw
     * transformer is returned through an unchecked conversion to Transformer<T, T>.
     */
    public static <T> Observable.Transformer<T, T> injectBindLifecycle(Object o) {
        LifecycleTransformer bindLifecycle;
        if (o instanceof RxAppCompatActivity) {
            bindLifecycle = ((RxAppCompatActivity) o).bindToLifecycle();
        } else if (o instanceof RxDialogFragment) {
            bindLifecycle = ((RxDialogFragment) o).bindToLifecycle();
        } else if (o instanceof com.trello.rxlifecycle.components.RxDialogFragment) {
            bindLifecycle = ((com.trello.rxlifecycle.components.RxDialogFragment)o).bindToLifecycle();
        } else if (o instanceof RxFragment) {
            bindLifecycle = ((RxFragment) o).bindToLifecycle();
        } else if(o instanceof com.trello.rxlifecycle.components.support.RxFragment) {
            bindLifecycle = ((com.trello.rxlifecycle.components.support.RxFragment) o).bindToLifecycle();
        } else {
            throw new IllegalArgumentException("not support this bind object, only support fragment v4 and dialogFragment v4");
        }
        return bindLifecycle;
    }

    /**
     * Emits on the Android main thread, for touching views.
     */
    public static Scheduler mainThread() {
        return AndroidSchedulers.mainThread();
    }

    /**
     * Each worker from this scheduler runs on a fresh thread.
     */
    public static Scheduler newThread() {
        return Schedulers.newThread();
    }
}
