// Stand-in for Google Play services: in memory and synchronous (see README.md).
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks
{
    private Tasks()
    {

    }

    // Tasks are complete when returned, so there is nothing to wait for
    public static <T> T await(Task<T> task) throws ExecutionException, InterruptedException
    {
        // Unlike Play services, awaiting on the main thread is allowed.
        if(task.isSuccessful() == false)
            throw new ExecutionException(task.getException());

        return task.getResult();
    }
}
