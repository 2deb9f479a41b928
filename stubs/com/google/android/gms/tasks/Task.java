// Stand-in for Play services' Task (not reachable here): an already finished task holding a result
// or the exception it failed with.
package com.google.android.gms.tasks;

public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** Throws the failure if it is an X; any other failure is thrown wrapped. */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception)) {
            throw exceptionType.cast(exception);
        }
        if (exception != null) {
            // The real Task wraps other failures in RuntimeExecutionException, not
            // IllegalStateException.
            throw new IllegalStateException(exception);
        }
        return result;
    }
}
