// Stand-in for the com.google.android.play.core.review ReviewManagerFactory. The real library
// cannot be had here.
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {

    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
