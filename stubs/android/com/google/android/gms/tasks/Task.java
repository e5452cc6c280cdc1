// Stand-in for Google Play services' Task (not served by Maven Central): the already completed
// result of an operation, handed to its listeners as they are added.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public T getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        // Calls the listener at once; Play services posts it to the main thread.
        listener.onComplete(this);
        return this;
    }
}
