// Stand-in for Google Play services: they are not on this host.
// Listeners run when the task completes, or at once when it already has.
package com.google.android.gms.tasks;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private boolean complete;
    private T result;
    private Exception exception;
    private final List<Object> pending = new ArrayList<>(); // success and failure listeners

    public static <T> Task<T> forResult(T result) {
        Task<T> task = new Task<>();
        task.complete(result, null);
        return task;
    }

    public void complete(T result, Exception e) {
        this.result = result;
        exception = e;
        complete = true;
        for (Object l : pending) {
            deliver(l);
        }
        pending.clear();
    }

    /**
     * Runs the listener at once on the caller's thread; Play services posts it to the main thread.
     */
    private Task<T> listen(Object l) {
        if (complete) {
            deliver(l);
        } else {
            pending.add(l);
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    private void deliver(Object l) {
        if (exception == null && l instanceof OnSuccessListener) {
            ((OnSuccessListener<? super T>) l).onSuccess(result);
        } else if (exception != null && l instanceof OnFailureListener) {
            ((OnFailureListener) l).onFailure(exception);
        }
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return listen(listener);
    }

    // The activity-scoped variants do not drop the listener when the activity stops.
    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        return listen(listener);
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return listen(listener);
    }

    public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return listen(listener);
    }
}
