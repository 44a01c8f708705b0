/* Stand-in for Google Play services' Tasks (not served by any registry): waits on a Task. */
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public final class Tasks {
    private Tasks() { }

    public static <T> T await(Task<T> task, long timeout, TimeUnit unit) throws ExecutionException {
        if (task.error != null) throw new ExecutionException(task.error);
        return task.result;
    }
}
