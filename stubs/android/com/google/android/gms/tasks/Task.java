/*
 * Stand-in for Google Play services' Task (not served by any registry): a result that is already
 * known when the task is handed out, passed to listeners on the main thread.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    public interface OnSuccessListener<T> { void onSuccess(T result); }
    public interface OnFailureListener { void onFailure(Exception e); }

    final T result;
    final Exception error;

    Task(T result, Exception error) { this.result = result; this.error = error; }

    public static <T> Task<T> done(T result) { return new Task<>(result, null); }

    public static <T> Task<T> failed(Exception e) { return new Task<>(null, e); }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> l) {
        if (error == null) new Handler(Looper.getMainLooper()).post(() -> l.onSuccess(result));
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener l) {
        if (error != null) new Handler(Looper.getMainLooper()).post(() -> l.onFailure(error));
        return this;
    }
}
