/*
 * Checks two rules of the online mode under Robolectric. OnlineMatch reads its matchmaking entry
 * in the Firebase database once and parses it into a level and a room. LifeTimer refills the
 * energy stored in the "online" preferences, one life per interval, up to three. Both listeners
 * append to the shared events list, and onCountdown also keeps the last countdown and counts
 * ticks, so each test can assert the exact order of callbacks. Posted callbacks only run when the
 * test drives the main looper through OnlineModeTest.idle or idleFor, so every assertion follows
 * such a step.
 */
package com.welnora.finddifference2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the online screen rests on: the matchmaking entry's value, and the energy refill. */
@RunWith(RobolectricTestRunner.class)
public class OnlineRulesTest {
    private Application app;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = TestHost.start(Map.of());
        OnlineModeTest.resetLives();
    }

    @Test
    public void matchmakingSkipsThePlaceholderThenParsesLevelAndRoomOnce() {
        new OnlineMatch(FirebaseDatabase.getInstance(), "me").startMatchmaking(new OnlineMatch.MatchListener() {
            public void onSearchChanged(boolean searching) {
                events.add("searching " + searching);
            }

            public void onMatchFound(String roomKey, int levelNumber) {
                events.add(levelNumber + " in " + roomKey);
            }
        });
        OnlineModeTest.idle();
        // Starting only reports the search; nothing is found until an entry is written.
        assertEquals(List.of("searching true"), events);

        DatabaseReference entry = FirebaseDatabase.getInstance().getReference("matchmaking/me");
        entry.setValue("12-abc");
        OnlineModeTest.idle();
        // The value "12-abc" splits at the dash into level 12 and room "abc". The search ends
        // before the match is reported, and the entry is then removed from the database.
        assertEquals(List.of("searching true", "searching false", "12 in abc"), events);
        assertNull(OnlineModeTest.read("matchmaking/me"));
        entry.setValue("3-xyz");
        OnlineModeTest.idle();
        // A second value on the same path adds no event, so a search reports only one match.
        assertEquals(3, events.size());
    }

    private final LifeTimer.LifeListener listener = new LifeTimer.LifeListener() {
        public void onLivesChanged(int lives) {
            events.add("lives " + lives);
        }

        public void onStateChanged(int state) {
            events.add("state " + state);
        }

        public void onCountdown(int ms) {
            countdown = ms;
            countdowns++;
        }
    };
    private int countdown, countdowns;

    private SharedPreferences energy(int lives, long msAgo) {
        SharedPreferences prefs = app.getSharedPreferences("online", Context.MODE_PRIVATE);
        // Stores the life count and a refill time msAgo milliseconds in the past. apply() writes
        // to disk later, but reads through the same SharedPreferences see the values at once, and
        // the assertions rely on that.
        prefs.edit().putInt("rm_matches", lives).putLong("rm_time", System.currentTimeMillis() - msAgo).apply();
        return prefs;
    }

    /** 400 s away at one life per 180 s: two lives back and 40 s towards the third. */
    @Test
    public void energyRefillsOnePerIntervalUpToThreeAndCountsFromTheFirstLifeUsed() {
        SharedPreferences prefs = energy(0, 400_000);
        LifeTimer timer = new LifeTimer(app, listener);
        timer.start();
        // The stored count is reported first, then the refilled one.
        assertEquals(List.of("lives 0", "lives 2"), events);
        // The next life is 180 − 40 = 140 s away; the lower bound allows for the milliseconds
        // spent since energy() read the clock.
        assertTrue(countdown > 139_000 && countdown <= 140_000);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(141));
        // Passing the 140 s mark brings the third life, after which the timer reports the state
        // and the full count again.
        assertEquals(List.of("lives 0", "lives 2", "lives 3", "state 4", "lives 3"), events);
        timer.stop();
        assertEquals(3, prefs.getInt("rm_matches", -1));

        long before = System.currentTimeMillis();
        LifeTimer.consumeLife(app);
        long refillFrom = prefs.getLong("rm_time", 0);
        // Using the first life from full energy restarts the refill clock at the moment of use.
        assertTrue(refillFrom >= before);
        LifeTimer.consumeLife(app);
        assertEquals(1, prefs.getInt("rm_matches", -1));
        // A second life used while the refill is already running leaves that clock alone, so
        // refills still count from the first life used.
        assertEquals(refillFrom, prefs.getLong("rm_time", 0));
    }

    /** The online screen's timer takes over from the finish screen's, which is released when that screen goes. */
    @Test
    public void aTimerStartedOnAnotherScreenTakesOverTheRefill() throws Exception {
        energy(0, 359_000);
        new LifeTimer(app, listener).start();
        LifeTimer onlineScreen = new LifeTimer(app, listener);
        onlineScreen.start();
        // Two timers running over the same stored values report one life, not one per timer: 359 s
        // at 180 s per life gives one life, with 179 s towards the next.
        assertEquals(1, onlineScreen.getLives());

        OnlineModeTest.resetLives();
        // 170 s ago leaves 10 s to the first refill, so the 11 s idle below passes it while only
        // the finish screen's timer runs.
        energy(0, 170_000);
        LifeTimer finishScreen = new LifeTimer(app, listener);
        finishScreen.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        onlineScreen = new LifeTimer(app, listener);
        onlineScreen.start();
        finishScreen.cleanUp();
        // The refill earned under the finish screen's timer stays with the online screen's timer
        // after the other is cleaned up.
        assertEquals(1, onlineScreen.getLives());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
        // The next interval is still counted, now by the remaining timer.
        assertEquals(2, onlineScreen.getLives());
    }

    /** A life used while the timer runs at full energy refills from then on, also after a restart. */
    @Test
    public void aLifeUsedAtFullEnergyCountsFromThenAfterARestart() {
        energy(3, 400_000);
        LifeTimer timer = new LifeTimer(app, listener);
        timer.start();
        // Uses a life from full energy while the timer runs; counted from the old 400 s refill
        // time, the life would come straight back.
        LifeTimer.consumeLife(app);
        timer.stop();
        timer.start();
        // After the restart the count stays at 2, because the refill clock now starts at the use
        // and not 400 s back.
        assertEquals(2, timer.getLives());
    }

    /** Leaving the online screen and coming back within a second keeps one tick a second. */
    @Test
    public void stopAndStartWithinASecondTicksOnceASecond() {
        energy(0, 0);
        LifeTimer timer = new LifeTimer(app, listener);
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        timer.stop();
        // Restarting half a second into a tick must not leave the earlier tick chain running
        // beside the new one.
        timer.start();
        countdowns = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds give three countdown calls, one per second.
        assertEquals(3, countdowns);
    }
}
