// Stand-in for the com.google.android.play.core.review ReviewInfo: a token handed from
// requestReviewFlow to launchReviewFlow. The real library cannot be had here.
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() {
    }
}
