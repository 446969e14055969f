// Stand-in for Firebase Auth: a user of the in-memory sign-in service (anonymous, or an account
// with email and password), with its profile and the account calls.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    String email;
    String password;
    private String displayName;
    private Uri photoUrl;

    FirebaseUser(FirebaseAuth auth, String uid, String email, String password) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public synchronized String getEmail() {
        return email;
    }

    public synchronized String getDisplayName() {
        return displayName;
    }

    public synchronized Uri getPhotoUrl() {
        return photoUrl;
    }

    /** True for a user signed in anonymously that has no email account. */
    public synchronized boolean isAnonymous() {
        return email == null;
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        synchronized (this) {
            displayName = request.displayName;
            photoUrl = request.photoUri;
        }
        return Tasks.forResult(null);
    }

    public Task<Void> updatePassword(String password) {
        // Never asks for a recent sign-in, unlike Firebase, which can fail here with
        // FirebaseAuthRecentLoginRequiredException.
        FirebaseAuthException weak = FirebaseAuth.checkPassword(password);
        if (weak != null) return Tasks.forException(weak);
        synchronized (this) {
            this.password = password;
        }
        return Tasks.forResult(null);
    }

    /** Succeeds when the credential is this user's own email and password. */
    public Task<Void> reauthenticate(AuthCredential credential) {
        try {
            FirebaseUser owner = auth.checkAccount(credential.email, credential.password);
            if (owner != this) {
                throw new FirebaseAuthException("The supplied credentials do not correspond to the previously signed in user.");
            }
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }

    /** Deletes the account; if it is the signed-in user, nobody is signed in afterwards. */
    public Task<Void> delete() {
        // Like updatePassword, this never fails for an old sign-in.
        auth.remove(this);
        return Tasks.forResult(null);
    }
}
