// Stand-in for Firebase Auth: the result of a sign-in or account creation.
package com.google.firebase.auth;

/**
 * Has no getUser, unlike Firebase's AuthResult, which gives the signed-in user.
 */
public interface AuthResult {
}
