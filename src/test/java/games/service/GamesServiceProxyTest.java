/*
 * Tests GamesServiceProxy against an in-process Binder that plays the games service. The proxy
 * writes the interface token and arguments into a Parcel and transacts with a code per method. The
 * fake checks the token, records the code and the arguments in the order it reads them, and writes
 * a reply that the proxy decodes. Each test calls one proxy method and checks the code, the
 * arguments, or the decoded reply, including an exception sent back in the reply.
 */
package games.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;

import com.google.android.gms.games.PlayerEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GamesServiceProxyTest {

    /**
     * The service side, in process: checks the interface token, keeps what it reads and answers.
     */
    static final class FakeGamesService extends Binder {
        /**
         * Holds the code of the last transaction; the tests read it after the call, which in
         * process runs synchronously on the same thread.
         */
        int code;
        final List<Object> read = new ArrayList<>();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Throws SecurityException when the proxy did not write this token first, which fails
            // whichever test made the call.
            data.enforceInterface("com.google.android.gms.games.internal.IGamesService");
            this.code = code;
            // Code 5012 is answered with an exception only; Parcel.readException on the proxy side
            // rethrows it as a SecurityException with the same message.
            if (code == 5012) {
                reply.writeException(new SecurityException("denied"));
                return true;
            }
            // Every other reply starts with the no-exception marker so that the proxy's
            // readException passes before it reads the payload.
            reply.writeNoException();
            switch (code) {
                case 5003:
                    reply.writeString("player@example.com");
                    break;
                case 5001:
                    // The reads must follow the order in which the proxy wrote the arguments; a
                    // mismatch gives wrong values here rather than an error.
                    read.add(data.readLong());
                    break;
                case 8027:
                    // In process, readStrongBinder returns the same Binder object the proxy wrote,
                    // which is why the test can use assertSame; the boolean that follows arrives
                    // as an int.
                    read.add(data.readStrongBinder());
                    read.add(data.readInt());
                    break;
                case 15503:
                    // A Parcelable argument arrives as a presence flag (1) followed by its own
                    // parcel, which for PlayerEntity is the id string alone.
                    read.add(data.readInt());
                    read.add(data.readString());
                    // A null typed object is written as a single 0, which the proxy decodes as a
                    // null Intent.
                    reply.writeTypedObject(null, 0);
                    break;
                case 19002:
                    // A non-null typed object is written as 1 followed by the Intent, so the proxy
                    // rebuilds an Intent with action "settings".
                    reply.writeTypedObject(new Intent("settings"), 0);
                    break;
                case 22030:
                    // A reply int of 1 is decoded as true.
                    reply.writeInt(1);
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    private final FakeGamesService service = new FakeGamesService();
    /**
     * The proxy wraps the fake directly, so each transact call runs onTransact synchronously in
     * the test thread.
     */
    private final GamesServiceProxy proxy = new GamesServiceProxy(service);

    // Jobs

    @Test
    public void getterReadsTheReply() {
        assertEquals("player@example.com", proxy.getCurrentAccountName());
        assertEquals(5003, service.code);
    }

    @Test
    public void voidCallSendsItsArguments() {
        proxy.setGameplayTime(42L);
        assertEquals(5001, service.code);
        assertEquals(Arrays.asList(42L), service.read);
    }

    // Rules

    @Test
    public void argumentAndReplyEncodings() {
        // An empty anonymous subclass is enough, because the proxy only passes it on as a binder.
        AbstractGamesCallbacks callbacks = new AbstractGamesCallbacks() { };
        proxy.setMuteMode(callbacks, true);
        assertSame(callbacks, service.read.get(0));
        assertEquals(1, service.read.get(1));

        service.read.clear();
        assertNull(proxy.getPlayerIntent(new PlayerEntity("p1")));
        // The player is sent as the presence flag 1 followed by its id "p1".
        assertEquals(Arrays.asList(1, "p1"), service.read);

        assertEquals("settings", proxy.getSettingsIntent().getAction());
        assertTrue(proxy.isVisible());
    }

    @Test
    public void remoteExceptionReachesTheCaller() {
        try {
            // getAppId uses code 5012, so the exception the fake writes must reach the caller
            // instead of a return value.
            proxy.getAppId();
            fail();
        } catch (SecurityException e) {
            assertEquals("denied", e.getMessage());
        }
    }
}
