package com.welnora.finddifference2;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Holds the repository strongly until the V1() task completes.
 */
class DeleteUserListener implements OnCompleteListener {

        final UserRepository repository;

        DeleteUserListener(UserRepository instance) {
            this.repository = instance;
        }

        /**
         * Runs on every completion of the V1() task and then calls N1().
         */
        @Override
        public void onComplete(Task task) {
            repository.auth.getCurrentUser().N1().addOnCompleteListener(new DeleteCompleteListener(this));
        }

    }
