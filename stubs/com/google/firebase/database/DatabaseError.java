// Stand-in for Firebase Realtime Database: the reason a listener was cancelled.
package com.google.firebase.database;

/**
 * Empty, unlike Firebase's class with getCode(), getMessage() and toException().
 */
public class DatabaseError {
}
