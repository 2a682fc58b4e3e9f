/*
 * Declares the two-call contract that a job and its canceller share.
 */
package com.ixlerel.dev500880.app768176;

/**
 * A running job that another thread can ask to stop; the job polls isCancelled.
 */
interface Cancellable {

    void cancel();

    boolean isCancelled();
}
