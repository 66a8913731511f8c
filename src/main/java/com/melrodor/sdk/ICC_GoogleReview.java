/*
 * Shows the Google Play in-app review dialog from a held Activity. show() creates a ReviewManager
 * and asks it for a ReviewInfo asynchronously, and the first completion listener logs the outcome.
 * When the request succeeds, the listener launches the review flow with the same manager and
 * activity. A failed request is only logged, and the outcome of the flow is not used.
 */
package com.melrodor.sdk;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.melrodor.sdk.util.ICC_Logger;

public class ICC_GoogleReview {

    private Activity mActivity;

    /**
     * The single instance, created by the Activity overload of getInstance.
     */
    protected static ICC_GoogleReview _instance;

    public static synchronized ICC_GoogleReview getInstance() {
        return _instance;
    }

    /**
     * Creates the instance only on the first call; later calls keep the first activity.
     */
    public static synchronized ICC_GoogleReview getInstance(Activity activity) {
        if (_instance == null) {
            ICC_Logger.info(String.format("ICC_GoogleReview Initialization(Activity:%s)", activity));
            _instance = new ICC_GoogleReview(activity);
        }
        return getInstance();
    }

    protected ICC_GoogleReview(Activity activity) {
        this.mActivity = activity;
    }

    public void show() {
        // A new manager is created on every call to show().
        final ReviewManager  manager = ReviewManagerFactory.create(mActivity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                // getResult() throws on a failed task, so only read it when successful
                String result = task.isSuccessful() ? task.getResult().toString() : String.valueOf(task.getException());
                ICC_Logger.debug(String.format("                 ICC_GoogleReview1  status(%s)  result(%s)",task.isSuccessful(), result));
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    // Launched from the activity held since the instance was created, not from
                    // whichever activity is current now.
                    Task<Void> flow = manager.launchReviewFlow(mActivity, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // The flow has finished; the result is not used.
                        }
                    });
                }
            }
        });
    }
}
