/*
 * Last step of account deletion: when the delete() task succeeds, it reaches the repository
 * through its DeleteUserListener owner, shows a toast on the still-live activity, and then logs
 * out, which signs back in anonymously. A failed task does nothing.
 */
package com.welnora.finddifference2;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.ui.AppUtils;

class DeleteCompleteListener implements OnCompleteListener {

        final DeleteUserListener owner;

        DeleteCompleteListener(DeleteUserListener owner) {
            this.owner = owner;
        }

        @Override
        public void onComplete(Task task) {
            if (task.isSuccessful()) {
                UserRepository repository = owner.repository;
                // The repository itself is held strongly through the owner, but the activity is
                // weak and may already be collected, so the steps are skipped then.
                if (repository.activityRef == null) {
                    return;
                }
                Activity activity = (Activity) repository.activityRef.get();
                if (activity == null) {
                    return;
                }
                AppUtils.showToastResource(activity, R.string.levels_online_auth_deleted);

                repository.logoutUser(activity,
                        (UserRepository.OnlineAuthListener) repository.listenerRef.get()
                );
            }
        }


    }
