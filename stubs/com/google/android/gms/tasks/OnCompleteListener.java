package com.google.android.gms.tasks;

/**
 * Stand-in for the listener told when a {@link Task} is done.
 */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
