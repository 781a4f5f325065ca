package org.tellerex.rakkyo;

/**
 * Called on the main thread with a query's result; the result is null if the task failed.
 */
public interface TorController$Callback<T> {
    void onResult(T result);
}
