// Stand-in for Play In-App Review: a review manager whose flow completes at once (as the real
// one does, it tells nothing of whether a review was written); the launch is logged.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                return Tasks.forResult(new ReviewInfo());
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                // Shows no dialog, unlike Play, which may show the review card over the activity.
                Log.i("ReviewManager", "review flow shown and closed for " + activity.getClass().getSimpleName());
                return Tasks.forResult(null);
            }
        };
    }
}
