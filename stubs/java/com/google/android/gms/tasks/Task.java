// Stand-in for Google Play services: in memory and synchronous (see README.md).
package com.google.android.gms.tasks;

/**
 * A task that is complete when returned: listeners and continuations run at once.
 */
public final class Task<T>
{
    private final T         result;
    private final Exception exception;

    private Task(T result, Exception exception)
    {
        this.result    = result;
        this.exception = exception;
    }

    public static <T> Task<T> success(T result)
    {
        return new Task<>(result, null);
    }

    public static <T> Task<T> failure(Exception exception)
    {
        return new Task<>(null, exception);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener)
    {
        if(exception == null)
            listener.onSuccess(result);

        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener)
    {
        if(exception != null)
            listener.onFailure(exception);

        return this;
    }

    // A throw from the continuation fails the task it would have returned
    public <R> Task<R> continueWithTask(Continuation<T, Task<R>> continuation)
    {
        try
        {
            return continuation.then(this);
        }
        catch(Exception e)
        {
            return failure(e);
        }
    }

    public boolean isSuccessful()
    {
        return exception == null;
    }

    // Nothing is ever cancelled: every task completes when it is made
    public boolean isCanceled()
    {
        return false;
    }

    public T getResult()
    {
        // A failed task gives null here, while Play services throw a RuntimeExecutionException
        // that wraps its exception.
        return result;
    }

    public Exception getException()
    {
        return exception;
    }
}
