/*
 * Runs the online account dialog and Firebase email and anonymous sign-in, and keeps local
 * games-played and games-won counters in the "online" preferences file. showDialog builds the view
 * on first use through createDialogView, which caches every view in fields and wires the buttons.
 * The show*Mode methods then reuse those fields, toggle visibility and re-point okButton, so each
 * mode decides what OK does. Auth requests are asynchronous: static completion handlers get weak
 * references to the activity, listener and repository, return early if any is gone, then update
 * state and notify OnlineAuthListener. release() drops the views and references.
 */
package com.welnora.finddifference2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.auth.EmailAuthProvider;

import analytics.Analytics;
import app.ui.AppUtils;

import java.lang.ref.WeakReference;
import java.util.Objects;

public class UserRepository {

    /**
     * Keys for the counters in the "online" preferences file; the static helpers open that same
     * file by name, so they need no repository instance.
     */
    final static String GAMES_PLAYED_KEY = "onGamesPlayed";
    final static String GAMES_WON_KEY = "onGamesWon";
    /**
     * Set by createDialogView. Click handlers re-read both on every click and return early when a
     * reference is null or cleared, so the dialog does not keep the activity or listener alive.
     */
    WeakReference activityRef;
    WeakReference listenerRef;
    SharedPreferences prefs;
    FirebaseAuth auth;
    FrameLayout dialogView;
    AppCompatButton createButton;
    AppCompatButton loginButton;
    AppCompatButton recoveryButton;
    AppCompatButton logoutButton;
    AppCompatButton deleteButton;
    AppCompatButton editButton;
    AppCompatButton okButton;
    AppCompatTextView nameTextView;
    AppCompatTextView emailTextView;
    AppCompatTextView passwordTextView;
    /**
     * Written by showDialog, showEditMode, showCreateMode, signOut and the sign-in completion
     * handlers.
     */
    AuthState state;
    boolean isProcessing = false;
    boolean isShowing = false;
    AppCompatEditText nameEditText;
    AppCompatEditText emailEditText;
    AppCompatEditText passwordEditText;

    /**
     * Only stores auth and opens prefs. The view fields stay null until createDialogView runs, so
     * the mode methods depend on showDialog having been called first.
     */
    public UserRepository(FirebaseAuth auth, Context context) {
        this.auth = auth;
        this.prefs = context.getSharedPreferences("online", Context.MODE_PRIVATE);

    }

    /**
     * Returns 0 when the key has never been written.
     */
    public static int getGamesPlayed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("online", Context.MODE_PRIVATE);
        return prefs.getInt(GAMES_PLAYED_KEY, 0);
    }

    public static int getGamesWon(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("online", Context.MODE_PRIVATE);
        return prefs.getInt(GAMES_WON_KEY, 0);
    }

    public static Uri randomAvatarUri() {
        //avatars images
        int min = 0;
        int max = 21;
        // Math.random() is in [0, 1), so r runs from 0 to 20. For example, 0.999 * 21 = 20.98,
        // which truncates to 20, and 21 itself is never produced.
        int r = (int) ((Math.random() * (max - min)) + min);
        String url = OnlineMatch.serverUrl().concat("/avatars/").concat(String.valueOf(r)).concat(".png");
        return Uri.parse(url);
    }

    /**
     * Returns "none" for a null user or a null getDisplayName(), and "Unknown" when getDisplayName()
     * is empty. Otherwise it returns getDisplayName() unchanged.
     */
    public static String getUserName(FirebaseUser user) {
        String name="none";
        if(user==null){
            return name;
        }
        if(user.getDisplayName()==null){
            return name;
        }
        if(user.getDisplayName().equals("")){
            name = "Unknown";
        }else{
            name=user.getDisplayName();
        }
        return name;
    }

    /**
     * Hides the keyboard of the focused view and does nothing when no view has focus. An
     * exception, such as from a null activity taken from a cleared reference, is printed and
     * reported to Analytics instead of propagating.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            //Find the currently focused view, so we can grab the correct window token from it.
            View view = activity.getCurrentFocus();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Analytics.logException(e);
        }
    }

    /**
     * Read, add one, write with apply(). apply() updates the in-memory preferences at once, so a
     * stored 4 becomes 5 and a second call then sees 5.
     */
    public static void incrementGamesPlayed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("online", Context.MODE_PRIVATE);
        int gamesPlayed = prefs.getInt(GAMES_PLAYED_KEY, 0);
        int newGamesPlayed = gamesPlayed + 1;
        prefs.edit().putInt(GAMES_PLAYED_KEY, newGamesPlayed).apply();
    }

    public static void incrementGamesWon(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("online", Context.MODE_PRIVATE);
        int gamesWon = prefs.getInt(GAMES_WON_KEY, 0);
        int newGamesWon = gamesWon + 1;
        prefs.edit().putInt(GAMES_WON_KEY, newGamesWon).apply();
    }

    /**
     * Checks the email first and then a non-empty password. Only when both pass is the request
     * sent and the dialog hidden; a failed check shows a toast and keeps the form open. The result
     * arrives later in onCreateComplete.
     */
    private void createAccount(Activity activity, OnlineAuthListener listener, View view) {
        String emailString = emailEditText.getText().toString();
        String passwordString = passwordEditText.getText().toString();

        if (AppUtils.isValidEmail(emailString)) {
            if (AppUtils.isNotEmpty(passwordString)) {
                createUserWithEmail(activity, listener, emailString, passwordString);
                dialogView.setVisibility(View.GONE);
                hideKeyboard(activity);
                listener.setLoading(false);
            } else {
                AppUtils.showToastResource(activity, R.string.levels_online_auth_create_error_password);
            }

        } else {
            AppUtils.showToastResource(activity, R.string.levels_online_auth_create_error_mail);
        }
    }

    /**
     * Sends the reauthenticate() request and closes the dialog immediately. DeleteUserListener runs
     * when that task completes and follows it with delete() on the current user.
     */
    private void deleteAccount(Activity activity, OnlineAuthListener listener, View view) {
        String emailString = emailEditText.getText().toString();
        String passwordString = passwordEditText.getText().toString();
        AuthCredential credential = EmailAuthProvider.getCredential(emailString, passwordString);
        auth.getCurrentUser().reauthenticate(credential).addOnCompleteListener(new DeleteUserListener(this));
        // The dialog closes without waiting for the result. Success is reported only by the toast
        // in DeleteCompleteListener, and a failed reauthentication shows nothing.
        dialogView.setVisibility(View.GONE);
        hideKeyboard(activity);
        listener.setLoading(false);
    }

    /**
     * Bound to the close button. The local try/catch means the dialog is still hidden and loading
     * cleared even if hiding the keyboard throws.
     */
    private void closeDialog(Activity activity, OnlineAuthListener listener, View view) {
        try {
            hideKeyboard(activity);
        }catch (Exception e){
            e.printStackTrace();
        }
        dialogView.setVisibility(View.GONE);
        listener.setLoading(false);
    }

    /**
     * A tap on the dialog background only dismisses the keyboard. A null activity here is absorbed
     * by hideKeyboard's catch.
     */
    private void onDialogClicked(View view) {
        hideKeyboard((Activity) activityRef.get());
    }

    /**
     * Re-reads the weak references, so a click after the activity or listener is gone does
     * nothing.
     */
    private void onCreateClicked(View view) {
        if (listenerRef == null || activityRef == null) {
            return;
        }
        OnlineAuthListener listener = (OnlineAuthListener) listenerRef.get();
        Activity activity = (Activity) activityRef.get();
        if (listener != null && activity != null) {
            showCreateMode(activity, listener);
        }
    }

    /**
     * No validation here: signInWithEmail itself rejects an empty email or password with a toast.
     */
    private void loginUser(Activity activity, OnlineAuthListener listener, View view) {
        String emailString = emailEditText.getText().toString();
        String passwordString = passwordEditText.getText().toString();
        signInWithEmail(activity, listener, emailString, passwordString);
        dialogView.setVisibility(View.GONE);
        hideKeyboard(activity);
        listener.setLoading(false);
    }

    /**
     * Switches to the shared confirm form with an OK action that calls loginUser.
     */
    private void onLoginClicked(Activity activity, OnlineAuthListener listener, View view) {
        if (listenerRef == null || activityRef == null) {
            return;
        }
        OnlineAuthListener listener1 = (OnlineAuthListener) listenerRef.get();
        Activity activity1 = (Activity) activityRef.get();
        if (listener1 != null && activity1 != null) {
            showConfirmMode(activity1, listener1, view1 -> loginUser(activity, listener, view1));
        }
    }

    /**
     * Opens the email-only recovery form, which needs just the activity and not the listener.
     */
    private void onRecoveryClicked(View view) {
        if (activityRef == null) {
            return;
        }
        Context activity = (Activity) activityRef.get();
        if (activity == null) {
            return;
        }
        showRecoveryMode(activity);
    }

    private void onLogoutClicked(View view) {
        if (listenerRef == null || activityRef == null) {
            return;
        }
        OnlineAuthListener listener = (OnlineAuthListener) listenerRef.get();
        Activity activity = (Activity) activityRef.get();
        if (listener != null && activity != null) {
            logoutUser(activity, listener);
        }
    }

    /**
     * Shows the confirm form whose OK button runs deleteAccount instead of a login.
     */
    private void onDeleteClicked(View view) {
        if (listenerRef == null || activityRef == null) {
            return;
        }
        OnlineAuthListener listener = (OnlineAuthListener) listenerRef.get();
        Activity activity = (Activity) activityRef.get();
        if (listener != null && activity != null) {
            showDeleteMode(activity, listener);
        }
    }

    private void onEditClicked(View view) {
        if (listenerRef == null || activityRef == null) {
            return;
        }
        OnlineAuthListener listener = (OnlineAuthListener) listenerRef.get();
        Activity activity = (Activity) activityRef.get();
        if (listener != null && activity != null) {
            showEditMode(activity, listener);
        }
    }

    /**
     * The IME Go action submits through okButton, so it runs whatever handler the current mode
     * installed, then hides the keyboard. Returning false for other actions leaves the default
     * handling in place.
     */
    private boolean onPasswordEditorAction(Activity activity, TextView textView, int id, KeyEvent event) {
        if (id == EditorInfo.IME_ACTION_GO) {
            okButton.performClick();
            hideKeyboard(activity);
            return true;
        }
        return false;
    }

    /**
     * Hides the keyboard, sends the updates and hides the dialog. Results arrive later through
     * onPasswordUpdated and onProfileUpdated.
     */
    private void onSaveClicked(Activity activity, OnlineAuthListener listener, View view) {
        hideKeyboard(activity);
        saveProfile(activity, listener);
        dialogView.setVisibility(View.GONE);
        listener.setLoading(false);
    }

    /**
     * Same Go-to-OK mapping as the password field, but without hiding the keyboard.
     */
    private boolean onNameEditorAction(TextView textView, int id, KeyEvent event) {
        if (id == EditorInfo.IME_ACTION_GO) {
            okButton.performClick();
            return true;
        }
        return false;
    }

    /**
     * Sends the reset only for a well-formed email, and the form stays open either way. The
     * success toast or failure alert comes from onRecoveryComplete.
     */
    private void onRecoverClicked(Context context, View view1) {
        String emailString = emailEditText.getText().toString();
        if (AppUtils.isValidEmail(emailString)) {
            sendPasswordReset(context, emailString);
            if (activityRef == null) {
                return;
            }
            Activity activity = (Activity) activityRef.get();
            if (activity == null) {
                return;
            }
            hideKeyboard(activity);
        }else{
            AppUtils.showToastResource(context, R.string.levels_online_auth_create_error_mail);
        }
    }

    /**
     * Static, with weak references, so the pending task does not keep the activity or repository
     * alive, and a finishing or collected activity skips the result. Success sets state to
     * LoggingIn but does not notify the listener. Failure shows the exception message and resets
     * state to None.
     */
    private static void onCreateComplete(WeakReference activityRef, WeakReference instanceRef, Task task) {
        Activity activity = (Activity) activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        UserRepository instance = (UserRepository) instanceRef.get();
        if (instance == null) {
            return;
        }
        if (task.isSuccessful()) {
            Context appContext = activity.getApplicationContext();
            AppUtils.showToastResource(appContext, R.string.levels_online_auth_create);
            instance.state = AuthState.LoggingIn;
        } else {
            Context appContext = activity.getApplicationContext();
            // requireNonNull makes a failed task without an exception throw here, rather than
            // showing a null message.
            String message = Objects.requireNonNull(task.getException()).getMessage();
            AppUtils.showToast(appContext, message);
            instance.state = AuthState.None;
        }
    }

    /**
     * Only the context is checked. Success shows a toast on the application context; failure
     * builds an AlertDialog with the app's dialog theme on the context itself, which is the
     * activity passed from onRecoveryClicked.
     */
    private static void onRecoveryComplete(WeakReference contextRef, Task task) {
        Context context = (Context) contextRef.get();
        if (context == null) {
            return;
        }
        if (task.isSuccessful()) {
            Context appContext = context.getApplicationContext();
            AppUtils.showToastResource(appContext, R.string.levels_online_auth_recovery);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
            builder.setMessage(R.string.levels_online_auth_recovery_fail);
            builder.setTitle(R.string.error_generic);
            builder.setPositiveButton(R.string.button_ok, null);
            builder.setCancelable(true);
            builder.create().show();

        }
    }

    /**
     * Reports the password change on its own; the profile update reports separately, so one save
     * can produce two toasts.
     */
    private static void onPasswordUpdated(WeakReference activityRef, Task task) {
        Activity activity = (Activity) activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (task.isSuccessful()) {
            Context appContext = activity.getApplicationContext();
            AppUtils.showToastResource(appContext, R.string.levels_online_auth_updated_password);
        } else {
            Context appContext = activity.getApplicationContext();
            AppUtils.showToastResource(appContext, R.string.error_generic);
        }
    }

    /**
     * The user is the one captured when the save began, and it is passed to onUserUpdated on
     * success so the listener can refresh the shown name.
     */
    private static void onProfileUpdated(WeakReference activityRef, WeakReference listenerRef, FirebaseUser user, Task task) {
        Activity activity = (Activity) activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        OnlineAuthListener listener = (OnlineAuthListener) listenerRef.get();
        if (listener == null) {
            return;
        }
        if (task.isSuccessful()) {
            Context appContext = activity.getApplicationContext();
            AppUtils.showToastResource(appContext, R.string.levels_online_auth_updated_name);
            listener.onUserUpdated(user);
        } else {
            Context appContext = activity.getApplicationContext();
            String message = Objects.requireNonNull(task.getException()).getMessage();
            AppUtils.showToast(appContext, message);
        }
    }

    /**
     * The activity, listener and repository must all still resolve; if any is gone the result is
     * dropped and state is left as it was. On success the listener gets the user that is current
     * after sign-in.
     */
    private static void onLoginComplete(WeakReference activityRef, WeakReference listenerRef, WeakReference instanceRef, Task task) {
        Activity activity = (Activity) activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        OnlineAuthListener listener = (OnlineAuthListener) listenerRef.get();
        if (listener == null) {
            return;
        }
        UserRepository repository = (UserRepository) instanceRef.get();
        if (repository == null) {
            return;
        }
        if (task.isSuccessful()) {
            FirebaseUser firebaseUser = repository.auth.getCurrentUser();
            repository.state = AuthState.LoggingIn;
            listener.onUserUpdated(firebaseUser);
        } else {
            Context appContext = activity.getApplicationContext();
            AppUtils.showToastResource(appContext, R.string.levels_online_auth_failed);
            repository.state = AuthState.None;
        }
    }

    private static void onAnonymousSignInComplete(WeakReference activityRef, WeakReference listenerRef, WeakReference instanceRef, Task task) {
        Activity activity = (Activity) activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        OnlineAuthListener listener = (OnlineAuthListener) listenerRef.get();
        if (listener == null) {
            return;
        }
        UserRepository repository = (UserRepository) instanceRef.get();
        if (repository == null) {
            return;
        }
        // error starts true and is cleared only after the success path completes. A failed task,
        // or a NullPointerException inside the success path, therefore falls through to the
        // failure branch: toast, recovery button, state None and onSignInFailed.
        boolean error = true;
        try {
            if (task.isSuccessful()) {
                Log.d("SARAZA", "signInAnonymously:success");
                FirebaseUser firebaseUser = repository.auth.getCurrentUser();
                repository.state = AuthState.Anonymous;
                listener.onUserUpdated(firebaseUser);
                error = false;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (error) {
            Context appContext = activity.getApplicationContext();
            AppUtils.showToastResource(appContext, R.string.levels_online_auth_failed);
            // recoveryButton is null before createDialogView and after release, so it is checked
            // before use.
            if (repository.recoveryButton != null) {
                repository.recoveryButton.setVisibility(View.VISIBLE);
            }
            repository.state = AuthState.None;
            listener.onSignInFailed();
        }
    }

    /**
     * Fills every view field the mode methods use and replaces any earlier weak references. The
     * button lambdas capture activity and listener directly. The three text fields start
     * non-focusable until a mode enables them.
     */
    public void createDialogView(Activity activity, OnlineAuthListener listener) {
        activityRef = new WeakReference(activity);
        listenerRef = new WeakReference(listener);
        // The activity's layout must contain levels_fragment_online as a ConstraintLayout. The
        // dialog is attached there and brought in front of its siblings.
        ConstraintLayout parent = (ConstraintLayout) activity.findViewById(R.id.levels_fragment_online);
        LayoutInflater inflater = activity.getLayoutInflater();
        dialogView = (FrameLayout) inflater.inflate(R.layout.levels_online_dialog_user, parent, false);
        parent.addView(dialogView);
        dialogView.bringToFront();

        View button = dialogView.findViewById(R.id.levels_online_dialog_button_close);
        button.setOnClickListener(view -> closeDialog(activity, listener, view));
        dialogView.setOnClickListener(view -> onDialogClicked(view));

        createButton = dialogView.findViewById(R.id.levels_online_dialog_button_create);
        loginButton = dialogView.findViewById(R.id.levels_online_dialog_button_login);
        recoveryButton = dialogView.findViewById(R.id.levels_online_dialog_button_recovery);
        recoveryButton.setVisibility(View.GONE);
        logoutButton = dialogView.findViewById(R.id.levels_online_dialog_button_logout);
        deleteButton = dialogView.findViewById(R.id.levels_online_dialog_button_delete);
        deleteButton.setVisibility(View.GONE);
        okButton = dialogView.findViewById(R.id.levels_online_dialog_button_ok);
        // INVISIBLE keeps okButton's layout space while hidden, unlike the buttons set to GONE.
        okButton.setVisibility(View.INVISIBLE);
        editButton = dialogView.findViewById(R.id.levels_online_dialog_button_edit);
        editButton.setVisibility(View.VISIBLE);

        createButton.setOnClickListener(view -> onCreateClicked(view));
        loginButton.setOnClickListener(view -> onLoginClicked(activity, listener, view));
        recoveryButton.setOnClickListener(view -> onRecoveryClicked(view));
        logoutButton.setOnClickListener(view -> onLogoutClicked(view));
        deleteButton.setOnClickListener(view -> onDeleteClicked(view));
        editButton.setOnClickListener(view -> onEditClicked(view));

        nameTextView = dialogView.findViewById(R.id.levels_online_dialog_name_textView);
        emailTextView = dialogView.findViewById(R.id.levels_online_dialog_email_textView);
        passwordTextView = dialogView.findViewById(R.id.levels_online_dialog_password_textView);
        nameEditText = dialogView.findViewById(R.id.levels_online_dialog_name);
        nameEditText.setFocusable(false);
        emailEditText = dialogView.findViewById(R.id.levels_online_dialog_email);
        emailEditText.setFocusable(false);
        passwordEditText = dialogView.findViewById(R.id.levels_online_dialog_password);
        passwordEditText.setFocusable(false);
    }

    /**
     * Later calls reuse the view and restore the name row. They also make the fields read-only
     * again, since an earlier mode may have hidden or enabled them.
     */
    public void showDialog(Activity activity, OnlineAuthListener listener) {

        if (dialogView == null) {
            createDialogView(activity, listener);
        } else {
            nameTextView.setVisibility(View.VISIBLE);
            nameEditText.setVisibility(View.VISIBLE);
            dialogView.setVisibility(View.VISIBLE);
            nameEditText.setFocusable(false);
            emailEditText.setFocusable(false);
            passwordEditText.setFocusable(false);
        }
        FirebaseUser user = auth.getCurrentUser();
        String name = getUserName(user);
        nameEditText.setText(name);
        // With no user, or when isAnonymous() is true, the create and login entry points are shown.
        // Otherwise the email, logout and delete options are shown.
        if (user == null || user.isAnonymous()) {
            state = AuthState.Anonymous;
            createButton.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            recoveryButton.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
            emailTextView.setVisibility(View.GONE);
            emailEditText.setVisibility(View.GONE);
            passwordTextView.setVisibility(View.GONE);
            passwordEditText.setVisibility(View.GONE);
            logoutButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        } else {
            state = AuthState.LoggedIn;
            editButton.setVisibility(View.VISIBLE);
            emailEditText.setText(auth.getCurrentUser().getEmail());
            passwordTextView.setVisibility(View.GONE);
            passwordEditText.setVisibility(View.GONE);
            createButton.setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);
            recoveryButton.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing without a current user. The password fields are offered only when
     * isAnonymous() is false.
     */
    public void showEditMode(Activity activity, OnlineAuthListener listener) {
        FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
            return;
        }
        state = AuthState.Editing;
        createButton.setVisibility(View.GONE);
        loginButton.setVisibility(View.GONE);
        recoveryButton.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        nameTextView.setVisibility(View.VISIBLE);
        nameEditText.setVisibility(View.VISIBLE);
        nameEditText.setFocusable(true);
        nameEditText.setFocusableInTouchMode(true);
        // Each entry into edit mode registers the editor listeners again, replacing the earlier
        // ones rather than adding to them.
        nameEditText.setOnEditorActionListener((textView, id, event) -> onNameEditorAction(textView, id, event));
        if (!user.isAnonymous()) {
            passwordTextView.setVisibility(View.VISIBLE);
            passwordEditText.setVisibility(View.VISIBLE);
            passwordEditText.setOnEditorActionListener((textView, id, event) -> onPasswordEditorAction(activity, textView, id, event));
            passwordEditText.setFocusable(true);
            passwordEditText.setFocusableInTouchMode(true);
        }
        okButton.setVisibility(View.VISIBLE);
        // okButton is shared by every mode, and each mode replaces its click handler; here OK
        // means save.
        okButton.setOnClickListener(view -> onSaveClicked(activity, listener, view));
    }

    /**
     * Makes email and password editable and shows the recovery button. The caller's
     * onClickListener decides whether OK logs in or deletes, and state is left unchanged.
     */
    public void showConfirmMode(Activity activity, OnlineAuthListener listener, View.OnClickListener onClickListener) {
        createButton.setVisibility(View.GONE);
        loginButton.setVisibility(View.GONE);
        recoveryButton.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        nameTextView.setVisibility(View.GONE);
        nameEditText.setVisibility(View.GONE);
        emailTextView.setVisibility(View.VISIBLE);
        emailEditText.setVisibility(View.VISIBLE);
        emailEditText.setFocusable(true);
        emailEditText.setFocusableInTouchMode(true);
        passwordTextView.setVisibility(View.VISIBLE);
        passwordEditText.setVisibility(View.VISIBLE);
        passwordEditText.setFocusable(true);
        passwordEditText.setFocusableInTouchMode(true);
        okButton.setVisibility(View.VISIBLE);
        okButton.setOnClickListener(onClickListener);
    }

    /**
     * Sign-out is followed at once by anonymous sign-in, so the app returns to a guest user rather
     * than to no user. The result arrives in onAnonymousSignInComplete, and INVISIBLE keeps the
     * dialog in the layout.
     */
    public void logoutUser(Activity activity, OnlineAuthListener listener) {
        signOut();
        signInAnonymously(auth, activity, listener);
        dialogView.setVisibility(View.INVISIBLE);
        listener.setLoading(false);
    }

    /**
     * Email-only form. The context given here is captured by the OK handler and later used for the
     * failure alert.
     */
    public void showRecoveryMode(Context context) {
        createButton.setVisibility(View.GONE);
        loginButton.setVisibility(View.GONE);
        recoveryButton.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        nameTextView.setVisibility(View.GONE);
        nameEditText.setVisibility(View.GONE);
        emailTextView.setVisibility(View.VISIBLE);
        emailEditText.setVisibility(View.VISIBLE);
        passwordTextView.setVisibility(View.GONE);
        passwordEditText.setVisibility(View.GONE);
        okButton.setVisibility(View.VISIBLE);
        okButton.setOnClickListener(view -> onRecoverClicked(context, view));
    }

    /**
     * The activity-scoped addOnCompleteListener removes the callback when the activity stops, and
     * the weak references cover the rest.
     */
    public void createUserWithEmail(Activity activity, OnlineAuthListener listener, String email, String password) {
        WeakReference activityRef = new WeakReference(activity);
        WeakReference instanceRef = new WeakReference(this);
        auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(activity, task -> onCreateComplete(activityRef, instanceRef, task));
    }

    /**
     * Not activity-scoped, so the callback may run after the activity is gone; the contextRef
     * check in onRecoveryComplete covers that case.
     */
    public void sendPasswordReset(Context context, String email) {
        WeakReference contextRef = new WeakReference(context);
        auth.sendPasswordResetEmail(email).addOnCompleteListener(task -> onRecoveryComplete(contextRef, task));
    }

    /**
     * Locks the fields first, then sends up to two independent requests. A user with no photo gets
     * a random avatar URL, so a photo is set on the first save.
     */
    public void saveProfile(Activity activity, OnlineAuthListener listener) {

        nameEditText.setFocusable(false);
        passwordEditText.setFocusable(false);
        FirebaseUser user = auth.getCurrentUser();
        if (user != null) {
            WeakReference activityRef = new WeakReference(activity);
            WeakReference listenerRef = new WeakReference(listener);
            Uri imageUri = user.getPhotoUrl();
            if (imageUri == null) {
                imageUri = randomAvatarUri();
            }
            // The display name is taken as typed, so an empty field sets an empty name, which
            // getUserName then shows as "Unknown".
            UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder().setDisplayName(nameEditText.getText().toString()).setPhotoUri(imageUri).build();
            // A new password is sent only when isAnonymous() is false and the field is non-empty.
            // An empty field leaves the password unchanged.
            if (!user.isAnonymous()) {
                String passwordString = passwordEditText.getText().toString();
                if (!passwordString.equals("") && !passwordString.isEmpty()) {
                    user.updatePassword(passwordString).addOnCompleteListener(task -> onPasswordUpdated(activityRef, task));
                }
            }
            user.updateProfile(profileUpdates).addOnCompleteListener(task -> onProfileUpdated(activityRef, listenerRef, user, task));
        }
    }

    /**
     * An empty email or password skips the request, shows the generic failure toast and resets
     * state to None.
     */
    public void signInWithEmail(Activity activity, OnlineAuthListener listener, String email, String password) {
        if (!email.isEmpty() && !password.isEmpty()) {
            WeakReference activityRef = new WeakReference(activity);
            WeakReference listenerRef = new WeakReference(listener);
            WeakReference instanceRef = new WeakReference(this);
            auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(activity, task -> onLoginComplete(activityRef, listenerRef, instanceRef, task));
        } else {
            Context appContext = activity.getApplicationContext();
            AppUtils.showToastResource(appContext, R.string.levels_online_auth_failed);
            state = AuthState.None;
        }
    }

    public void signInAnonymously(FirebaseAuth auth, Activity activity, OnlineAuthListener listener) {

        WeakReference activityRef = new WeakReference(activity);
        WeakReference listenerRef = new WeakReference(listener);
        WeakReference instanceRef = new WeakReference(this);
        // The result goes to onAnonymousSignInComplete, which reads the current user from the
        // repository's own auth field, not from the auth parameter.
        auth.signInAnonymously().addOnCompleteListener(activity, task -> onAnonymousSignInComplete(activityRef, listenerRef, instanceRef, task));
    }

    /**
     * Only clears state to None and leaves the dialog alone, so callers such as logoutUser hide it
     * themselves.
     */
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
        state = AuthState.None;
    }

    /**
     * Detaches the view listeners and drops the references held to the activity and the views.
     * After this, auth is null, so showDeleteMode does nothing and the other mode methods
     * will fail.
     */
    public void release() {
        this.auth = null;

        if (dialogView != null) {
            dialogView.setOnClickListener(null);
            dialogView = null;
        }

        if (createButton != null) {
            createButton.setOnClickListener(null);
            createButton = null;
        }

        if (loginButton != null) {
            loginButton.setOnClickListener(null);
            loginButton = null;
        }

        if (logoutButton != null) {
            logoutButton.setOnClickListener(null);
            logoutButton = null;
        }

        if (recoveryButton != null) {
            recoveryButton.setOnClickListener(null);
            recoveryButton = null;
        }

        if (editButton != null) {
            editButton.setOnClickListener(null);
            editButton = null;
        }

        if (okButton != null) {
            okButton.setOnClickListener(null);
            okButton = null;
        }

        nameTextView = null;
        emailTextView = null;
        passwordTextView = null;

        nameEditText = null;
        emailEditText = null;
        passwordEditText = null;
        if (activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }

        if (listenerRef != null) {
            listenerRef.clear();
            listenerRef = null;
        }
        prefs = null;
    }

    /**
     * Create form: email and password are editable, the name row is hidden, and OK is bound to
     * createAccount.
     */
    public void showCreateMode(Activity activity, OnlineAuthListener listener) {
        state = AuthState.Creating;
        createButton.setVisibility(View.GONE);
        loginButton.setVisibility(View.GONE);
        recoveryButton.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        nameTextView.setVisibility(View.GONE);
        nameEditText.setVisibility(View.GONE);
        emailTextView.setVisibility(View.VISIBLE);
        emailEditText.setVisibility(View.VISIBLE);
        emailEditText.setFocusable(true);
        emailEditText.setFocusableInTouchMode(true);
        passwordTextView.setVisibility(View.VISIBLE);
        passwordEditText.setVisibility(View.VISIBLE);
        passwordEditText.setFocusable(true);
        passwordEditText.setFocusableInTouchMode(true);
        okButton.setVisibility(View.VISIBLE);
        okButton.setOnClickListener(view -> createAccount(activity, listener, view));
    }

    public void showDeleteMode(Activity activity, OnlineAuthListener listener) {
        if (auth != null) {
            showConfirmMode(activity, listener, view -> deleteAccount(activity, listener, view));
        }
    }

    enum AuthState {
        None, Anonymous, Creating, Editing, LoggingIn, LoggedIn, LoggedOut
    }

    /**
     * Implemented by the screen that hosts the dialog. onUserUpdated follows a login, an anonymous
     * sign-in or a profile save. onSignInFailed follows only a failed anonymous sign-in.
     * setLoading(false) is called by each path that hides the dialog.
     */
    public interface OnlineAuthListener {
        void onUserUpdated(FirebaseUser user);

        void onSignInFailed();

        void setLoading(boolean loading);
    }


}
