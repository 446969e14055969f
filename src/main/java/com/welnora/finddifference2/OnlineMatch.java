/*
 * Builds the URLs of online level files and runs one matchmaking search in a Firebase Realtime
 * Database. The server base comes from Remote Config, with a built-in default. startMatchmaking
 * writes a placeholder under matchmaking/ plus the room key and listens until another value
 * replaces it. It then detaches, deletes the node and reports the level number and room key to the
 * MatchListener. removeValueListener detaches and deletes the node; after clear it does nothing,
 * so it must be called first.
 */
package com.welnora.finddifference2;

import android.content.Context;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.xmlpull.v1.XmlPullParserException;

import app.ui.PreferenceKeys;
import store.StoreLoader;

public class OnlineMatch {
    private static final String matchmakingPath = "matchmaking/";
    private static final String placeHolder = "placeholder";
    private static final String defaultFinddiferenceUrl = "https://www.studio.example/finddifference2/online";
    com.google.firebase.database.FirebaseDatabase dbRoot;
    String roomKey;
    com.google.firebase.database.ValueEventListener valueListener;
    boolean searching;

    public OnlineMatch(com.google.firebase.database.FirebaseDatabase dbRoot, String roomKey) {
        this.searching = false;
        this.dbRoot = dbRoot;
        this.roomKey = roomKey;

    }

    /**
     * Game 12 gives the base URL followed by /level_12.dat; the context is not read.
     */
    public static String levelFilePath(final Context context, final int gameNumber) {
        return serverUrl() + "/level_" + gameNumber + ".dat";
    }

    public static String levelImagePath(final Context context, final int gameNumber, String image) {
        // Image "a" is a JPEG and every other name a PNG. Game 12 with image "b" gives
        // level_12b.png, and with "a" gives level_12a.jpg.
        String fileName = image.equals("a") ? String.format("level_%1$s%2$s.jpg", gameNumber, image) : String.format("level_%1$s%2$s.png", gameNumber, image);

        return serverUrl() + "/" + fileName;
    }


    public static String serverUrl() {

        String serverUrl = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getString(PreferenceKeys.onlineUrlKey);
        // An empty Remote Config value falls back to the built-in default.
        if (serverUrl.isEmpty()) {
            serverUrl = defaultFinddiferenceUrl;
        }
        return serverUrl;
    }

    public static GameModel fetchOnlineLevel(Context context, int gameNumber) throws IOException, KeyManagementException, NoSuchAlgorithmException, XmlPullParserException {
        // Marking the level Online makes LevelFlow's save methods return without storing it.
        GameModel level = StoreLoader.loadLevel(context, gameNumber, levelFilePath(context.getApplicationContext(), gameNumber));
        level.setMode(GameModel.GameMode.Online);
        return level;
    }


    public void removeValueListener() {
        if (dbRoot == null) return;

        com.google.firebase.database.DatabaseReference matchmakingRef = dbRoot.getReference(matchmakingPath + roomKey);

        if (valueListener != null) {
            matchmakingRef.removeEventListener(valueListener);
        }

        // The node is deleted even when no listener was attached.
        matchmakingRef.removeValue();
    }

    public void clear() {
        valueListener = null;
        dbRoot = null;
    }

    public void startMatchmaking(final MatchListener matchListener) {
        matchListener.onSearchChanged(true);
        // dbRoot must still be set, so this must not follow clear().
        com.google.firebase.database.DatabaseReference matchmakingRef = dbRoot.getReference(matchmakingPath + roomKey);
        // The placeholder is written before the listener is attached, and the check below ignores
        // it when it comes back.
        matchmakingRef.setValue(placeHolder);
        final com.google.firebase.database.Query ref = matchmakingRef;
        valueListener = new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                // A database error detaches the listener and tells the caller searching stopped.
                removeValueListener();
                matchListener.onSearchChanged(false);
            }

            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {

                String data = (String) snapshot.getValue();
                // Null and the placeholder mean no match yet. For "7-abc" the level is 7 and the
                // room key passed on is "abc". A non-numeric first part makes parseInt throw.
                if (data != null && !data.equals(placeHolder)) {
                    // Data has the form "<levelNumber>-<roomKey>"
                    String[] items = data.split("-");
                    int gameNumber = Integer.parseInt(items[0]);
                    // The node is deleted and this listener detached before the caller is told,
                    // and onSearchChanged(false) is sent before onMatchFound.
                    snapshot.getRef().removeValue();


                    if (valueListener != null && ref != null) {
                        ref.removeEventListener(valueListener);
                    }

                    matchListener.onSearchChanged(false);
                    matchListener.onMatchFound(items[1], gameNumber);

                }
            }
        };
        matchmakingRef.addValueEventListener(valueListener);
    }

    public void setSearching(boolean searching) {
        this.searching = searching;
    }

    public void setRoomKey(String key) {
        this.roomKey = key;
    }

    public interface MatchListener {
        void onSearchChanged(boolean searching);

        void onMatchFound(final String roomKey, final int levelNumber);
    }
}
