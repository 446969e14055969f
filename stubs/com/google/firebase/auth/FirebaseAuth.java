// Stand-in for Firebase Auth: an in-memory sign-in service, one per FirebaseApp. It keeps the
// accounts (email, password, profile) and the signed-in user; anonymous users get a fresh uid.
// Failures come back as failed Tasks carrying the service's error codes and messages.
package com.google.firebase.auth;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseAuth {
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s.]+$");
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AuthResult RESULT = new AuthResult() {
    };

    private static FirebaseApp instanceApp;
    private static FirebaseAuth instance;

    /** Accounts with an email, by lower-case email. */
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp current = FirebaseApp.getInstance();
        if (instance == null || instanceApp != current) {
            instance = new FirebaseAuth();
            instanceApp = current;
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** The uid of the signed-in user, or null when nobody is signed in. */
    public synchronized String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    /** Signs in as a new anonymous user, or keeps the anonymous user already signed in. */
    public synchronized Task<AuthResult> signInAnonymously() {
        if (currentUser == null || !currentUser.isAnonymous()) {
            currentUser = new FirebaseUser(this, newUid(), null, null);
        }
        // Every Task here is complete when returned, unlike Firebase, whose calls go to the
        // service and complete later.
        return Tasks.forResult(RESULT);
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // An empty email here gives a failed Task (a null one throws from trim), unlike Firebase,
        // which throws IllegalArgumentException at the call for an empty email or password.
        Exception invalid = checkEmail(email);
        if (invalid == null) invalid = checkPassword(password);
        if (invalid != null) return Tasks.forException(invalid);
        if (accounts.containsKey(key(email))) {
            // Every failure here is a plain FirebaseAuthException, unlike Firebase, which uses
            // subclasses such as FirebaseAuthUserCollisionException for a taken email,
            // FirebaseAuthInvalidCredentialsException for a bad email or password and
            // FirebaseAuthWeakPasswordException for a short one.
            return Tasks.forException(new FirebaseAuthException("The email address is already in use by another account."));
        }
        FirebaseUser user = new FirebaseUser(this, newUid(), email, password);
        accounts.put(key(email), user);
        currentUser = user;
        return Tasks.forResult(RESULT);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user;
        try {
            user = checkAccount(email, password);
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
        currentUser = user;
        return Tasks.forResult(RESULT);
    }

    /** There is no mail here: the reset is written to the log for an existing account. */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        Exception invalid = checkEmail(email);
        if (invalid == null && !accounts.containsKey(key(email))) invalid = userNotFound();
        if (invalid != null) return Tasks.forException(invalid);
        Log.i("FirebaseAuth", "password reset email sent to " + email);
        return Tasks.forResult(null);
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    // ---- used by FirebaseUser ----

    /** The account of the email when the password is its own. */
    synchronized FirebaseUser checkAccount(String email, String password) throws FirebaseAuthException {
        FirebaseAuthException invalid = checkEmail(email);
        if (invalid != null) throw invalid;
        FirebaseUser user = accounts.get(key(email));
        if (user == null) throw userNotFound();
        if (!user.password.equals(password)) {
            throw new FirebaseAuthException("The password is invalid or the user does not have a password.");
        }
        return user;
    }

    synchronized void remove(FirebaseUser user) {
        if (user.email != null) accounts.remove(key(user.email));
        if (currentUser == user) currentUser = null;
    }

    static FirebaseAuthException checkPassword(String password) {
        if (password.length() < 6) {
            return new FirebaseAuthException("The given password is invalid. [ Password should be at least 6 characters ]");
        }
        return null;
    }

    static FirebaseAuthException userNotFound() {
        return new FirebaseAuthException("There is no user record corresponding to this identifier. The user may have been deleted.");
    }

    private static FirebaseAuthException checkEmail(String email) {
        if (!EMAIL.matcher(email.trim()).matches()) {
            return new FirebaseAuthException("The email address is badly formatted.");
        }
        return null;
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static String newUid() {
        StringBuilder uid = new StringBuilder(28);
        for (int i = 0; i < 28; i++) {
            uid.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
        }
        return uid.toString();
    }
}
