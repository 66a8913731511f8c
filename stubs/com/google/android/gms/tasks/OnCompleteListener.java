// Stand-in for the com.google.android.gms.tasks OnCompleteListener. The real library cannot be
// had here.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
