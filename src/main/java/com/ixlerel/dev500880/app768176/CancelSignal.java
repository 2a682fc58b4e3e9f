/*
 * Holds a one-way cancel flag: once cancel sets it, nothing here clears it.
 */
package com.ixlerel.dev500880.app768176;

/**
 * The Cancellable handed to a load or save: a flag set on the main thread and read by the worker.
 */
final class CancelSignal implements Cancellable {

    /**
     * Volatile makes the main thread's write visible to the worker's next read without locking.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
