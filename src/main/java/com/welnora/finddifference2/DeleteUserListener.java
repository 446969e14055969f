package com.welnora.finddifference2;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Holds the repository strongly until the reauthenticate() task completes.
 */
class DeleteUserListener implements OnCompleteListener {

        final UserRepository repository;

        DeleteUserListener(UserRepository instance) {
            this.repository = instance;
        }

        /**
         * Runs on the completion of the reauthenticate() task; only a confirmed password goes on to
         * delete().
         */
        @Override
        public void onComplete(Task task) {
            if (task.isSuccessful()) repository.auth.getCurrentUser().delete().addOnCompleteListener(new DeleteCompleteListener(this));
        }

    }
