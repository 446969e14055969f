/*
 * Turns each Java call into one binder transaction on the remote games service. A method takes a
 * parcel from newRequest and writes its arguments in a fixed order. It then passes the parcel and
 * a numeric code either to transactForReply, whose reply parcel yields one value, or to
 * transactNoReply. Methods taking an AbstractGamesCallbacks send it as a binder, so the service
 * can answer later through it; the callback classes here turn that answer into a task result or
 * failure. The order and types written must match what the service reads for that code, because
 * shifting one field misaligns every field after it.
 */
package games.service;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.drive.Contents;
import com.google.android.gms.games.PlayerEntity;

/**
 * Binder proxy for the games service interface. Each method marshals its
 * arguments into a parcel and runs one transaction on the remote service.
 */
public final class GamesServiceProxy extends BinderProxy {

    /**
     * The interface descriptor string is handed to BinderProxy together with the binder that every
     * transaction of this proxy goes through.
     */
    GamesServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.games.internal.IGamesService");
    }
    /**
     * Calls that expect an answer go through transactForReply and get back a reply parcel. The
     * value is read before recycle(), because a recycled parcel may be reused for another call.
     */
    public final android.content.Intent getAllLeaderboardsIntent() {
        // The request carries no arguments; the transaction code alone selects the call, and the
        // reply's first field is the Intent.
        Parcel reply = transactForReply(9010, newRequest());
        // readTypedObject first reads a presence int, so if the service wrote a null Intent this
        // returns null rather than failing; the same holds for every typed reply read in this
        // class.
        android.content.Intent intent = reply.readTypedObject(android.content.Intent.CREATOR);
        reply.recycle();
        return intent;
    }
    public final android.content.Intent getPlayerSelectIntent(String text, boolean flag, boolean flag2, int number) {
        Parcel data = newRequest();
        data.writeString(text);
        // Booleans travel as ints, 1 for true and 0 for false; for example text "a", flag true,
        // flag2 false and number 5 go out as "a", 1, 0, 5.
        data.writeInt(flag ? 1 : 0);
        data.writeInt(flag2 ? 1 : 0);
        data.writeInt(number);
        Parcel reply = transactForReply(12001, data);
        android.content.Intent intent = reply.readTypedObject(android.content.Intent.CREATOR);
        reply.recycle();
        return intent;
    }
    public final android.content.Intent getAchievementsIntent() {
        Parcel reply = transactForReply(9012, newRequest());
        android.content.Intent intent = reply.readTypedObject(android.content.Intent.CREATOR);
        reply.recycle();
        return intent;
    }
    public final android.content.Intent getSettingsIntent() {
        Parcel reply = transactForReply(19002, newRequest());
        android.content.Intent intent = reply.readTypedObject(android.content.Intent.CREATOR);
        reply.recycle();
        return intent;
    }
    public final com.google.android.gms.common.data.DataHolder getInvitationsBuffer() {
        Parcel reply = transactForReply(5502, newRequest());
        // The caller takes over the returned DataHolder and must close it, as the callbacks here
        // do with holders they receive.
        com.google.android.gms.common.data.DataHolder dataHolder = reply.readTypedObject(com.google.android.gms.common.data.DataHolder.CREATOR);
        reply.recycle();
        return dataHolder;
    }
    public final com.google.android.gms.common.data.DataHolder getSnapshotsBuffer() {
        Parcel reply = transactForReply(5013, newRequest());
        com.google.android.gms.common.data.DataHolder dataHolder = reply.readTypedObject(com.google.android.gms.common.data.DataHolder.CREATOR);
        reply.recycle();
        return dataHolder;
    }
    /**
     * Calls that return nothing go through transactNoReply. The caller reads or recycles no reply
     * parcel on this path.
     */
    public final void setGameplayTime(long value) {
        Parcel data = newRequest();
        // The long is the only field and goes out as eight bytes; zero or negative values are sent
        // as given, since nothing here checks the range.
        data.writeLong(value);
        transactNoReply(5001, data);
    }
    public final void transact12007(AbstractGamesCallbacks callbacks, String text, com.google.android.gms.games.snapshot.SnapshotMetadataChangeEntity snapshotMetadataChangeEntity, Contents contents) {
        Parcel data = newRequest();
        // writeStrongInterface sends callbacks.asBinder(), a reference the service can call back
        // on after this call returns; a null callbacks goes out as a null binder.
        data.writeStrongInterface(callbacks);
        data.writeString(text);
        // writeTypedObject writes a presence int before each object, so a null entity or contents
        // is sent as absent instead of throwing; flags 0 asks for a plain write.
        data.writeTypedObject(snapshotMetadataChangeEntity, 0);
        data.writeTypedObject(contents, 0);
        transactNoReply(12007, data);
    }
    public final void transact12020(AbstractGamesCallbacks callbacks, String text) {
        Parcel data = newRequest();
        data.writeStrongInterface(callbacks);
        data.writeString(text);
        transactNoReply(12020, data);
    }
    public final void transact12019(Contents contents) {
        Parcel data = newRequest();
        // Only the contents are sent; with no callbacks binder in the request, the service has no
        // callback object for this call to answer through.
        data.writeTypedObject(contents, 0);
        transactNoReply(12019, data);
    }
    public final void transact22028(AbstractGamesCallbacks callbacks) {
        Parcel data = newRequest();
        data.writeStrongInterface(callbacks);
        transactNoReply(22028, data);
    }
    public final void loadGameRooms(AbstractGamesCallbacks callbacks, String text, String text2, int number, int number2) {
        Parcel data = newRequest();
        data.writeStrongInterface(callbacks);
        // The first string argument is not sent; null is written in its place.
        data.writeString(null);
        data.writeString(text2);
        // The two ints follow the strings in this order; swapping number and number2 would reach
        // the service with their meanings exchanged.
        data.writeInt(number);
        data.writeInt(number2);
        transactNoReply(8001, data);
    }
    public final void transact21007(AbstractGamesCallbacks callbacks) {
        Parcel data = newRequest();
        data.writeStrongInterface(callbacks);
        transactNoReply(21007, data);
    }
    public final void transact5025(AbstractGamesCallbacks callbacks, String text, int number, IBinder binder, Bundle bundle) {
        Parcel data = newRequest();
        data.writeStrongInterface(callbacks);
        data.writeString(text);
        data.writeInt(number);
        // writeStrongBinder sends a live reference to this binder object, which the service can
        // keep and call; the bundle then follows as a typed object.
        data.writeStrongBinder(binder);
        data.writeTypedObject(bundle, 0);
        transactNoReply(5025, data);
    }
    public final void transact12017(String text, int number) {
        Parcel data = newRequest();
        data.writeString(text);
        data.writeInt(number);
        transactNoReply(12017, data);
    }
    public final void dismissNotification(AbstractGamesCallbacks callbacks, int number) {
        Parcel data = newRequest();
        data.writeStrongInterface(callbacks);
        data.writeInt(number);
        transactNoReply(22016, data);
    }
    public final void setPopupVisibility(AbstractGamesCallbacks callbacks, boolean flag) {
        Parcel data = newRequest();
        data.writeStrongInterface(callbacks);
        data.writeInt(flag ? 1 : 0);
        transactNoReply(6001, data);
    }
    public final void setMuteMode(AbstractGamesCallbacks callbacks, boolean flag) {
        Parcel data = newRequest();
        data.writeStrongInterface(callbacks);
        data.writeInt(flag ? 1 : 0);
        transactNoReply(8027, data);
    }
    public final void setReceiveInvites(AbstractGamesCallbacks callbacks, boolean flag) {
        Parcel data = newRequest();
        data.writeStrongInterface(callbacks);
        data.writeInt(flag ? 1 : 0);
        transactNoReply(12016, data);
    }
    public final void addPlayersToRoom(AbstractGamesCallbacks callbacks, boolean flag, String[] values) {
        Parcel data = newRequest();
        data.writeStrongInterface(callbacks);
        data.writeInt(flag ? 1 : 0);
        // writeStringArray writes the length and then each string, so a null array goes out as
        // length -1 and an empty one as 0, which the receiver can tell apart.
        data.writeStringArray(values);
        transactNoReply(12031, data);
    }
    public final void leaveRoom(AbstractGamesCallbacks callbacks) {
        Parcel data = newRequest();
        data.writeStrongInterface(callbacks);
        transactNoReply(5026, data);
    }
    public final void sendInvitationRequest(AbstractGamesCallbacks callbacks, int number, boolean flag, boolean flag2) {
        Parcel data = newRequest();
        data.writeStrongInterface(callbacks);
        data.writeInt(number);
        data.writeInt(flag ? 1 : 0);
        data.writeInt(flag2 ? 1 : 0);
        transactNoReply(5015, data);
    }
    public final void transact6504(AbstractGamesCallbacks callbacks, String text, boolean flag) {
        Parcel data = newRequest();
        data.writeStrongInterface(callbacks);
        data.writeString(text);
        data.writeInt(flag ? 1 : 0);
        // transact6504 and transact13006 write the same callbacks, string, boolean layout; only
        // the transaction code sent differs.
        transactNoReply(6504, data);
    }
    public final void setSignInRequired(AbstractGamesCallbacks callbacks, boolean flag) {
        Parcel data = newRequest();
        data.writeStrongInterface(callbacks);
        data.writeInt(flag ? 1 : 0);
        transactNoReply(6503, data);
    }
    public final void joinRoomWithOptions(AbstractGamesCallbacks callbacks, Bundle bundle, int number, int number2) {
        Parcel data = newRequest();
        data.writeStrongInterface(callbacks);
        data.writeTypedObject(bundle, 0);
        data.writeInt(number);
        data.writeInt(number2);
        transactNoReply(5021, data);
    }
    public final void createRoom(AbstractGamesCallbacks callbacks, String text, int number, int number2, int number3, boolean flag) {
        Parcel data = newRequest();
        data.writeStrongInterface(callbacks);
        data.writeString(text);
        data.writeInt(number);
        data.writeInt(number2);
        data.writeInt(number3);
        // createRoom and transact5019 write an identical layout (callbacks, string, three ints,
        // flag), so only the code decides which operation the service runs.
        data.writeInt(flag ? 1 : 0);
        transactNoReply(5020, data);
    }
    public final void transact17001(AbstractGamesCallbacks callbacks, boolean flag) {
        Parcel data = newRequest();
        data.writeStrongInterface(callbacks);
        data.writeInt(flag ? 1 : 0);
        transactNoReply(17001, data);
    }
    public final void transact13006(AbstractGamesCallbacks callbacks, String text, boolean flag) {
        Parcel data = newRequest();
        data.writeStrongInterface(callbacks);
        data.writeString(text);
        data.writeInt(flag ? 1 : 0);
        transactNoReply(13006, data);
    }
    public final void updateRoomStatus(AbstractGamesCallbacks callbacks, String text, int number, boolean flag, boolean flag2) {
        Parcel data = newRequest();
        data.writeStrongInterface(callbacks);
        data.writeString(text);
        data.writeInt(number);
        data.writeInt(flag ? 1 : 0);
        // The fields go string, int, then two booleans as ints; for example ("r", 2, true, true)
        // is sent as "r", 2, 1, 1.
        data.writeInt(flag2 ? 1 : 0);
        transactNoReply(9020, data);
    }
    public final void setProfileShared(AbstractGamesCallbacks callbacks, boolean flag) {
        Parcel data = newRequest();
        data.writeStrongInterface(callbacks);
        data.writeInt(flag ? 1 : 0);
        transactNoReply(12002, data);
    }
    public final void transact5019(AbstractGamesCallbacks callbacks, String text, int number, int number2, int number3, boolean flag) {
        Parcel data = newRequest();
        data.writeStrongInterface(callbacks);
        data.writeString(text);
        data.writeInt(number);
        data.writeInt(number2);
        data.writeInt(number3);
        data.writeInt(flag ? 1 : 0);
        transactNoReply(5019, data);
    }
    public final void transact15001(AbstractGamesCallbacks callbacks, String text, boolean flag, int number) {
        Parcel data = newRequest();
        data.writeStrongInterface(callbacks);
        data.writeString(text);
        data.writeInt(flag ? 1 : 0);
        // Here the boolean comes before the int; each code has its own layout, so one method's
        // field order cannot be copied to another.
        data.writeInt(number);
        transactNoReply(15001, data);
    }
    /**
     * This differs from transact22027 only in sending callbacks ahead of the long.
     */
    public final void transact22026(AbstractGamesCallbacks callbacks, long value) {
        Parcel data = newRequest();
        data.writeStrongInterface(callbacks);
        data.writeLong(value);
        transactNoReply(22026, data);
    }
    public final void transact15501(AbstractGamesCallbacks listener, long value) {
        Parcel data = newRequest();
        data.writeStrongInterface(listener);
        // The listener is sent in the same way as the callbacks of transact22026, with the long
        // after it; only the transaction code tells the two calls apart.
        data.writeLong(value);
        transactNoReply(15501, data);
    }
    public final void transact12033(AbstractGamesCallbacks callbacks, String text, String text2, com.google.android.gms.games.snapshot.SnapshotMetadataChangeEntity snapshotMetadataChangeEntity, Contents contents) {
        Parcel data = newRequest();
        data.writeStrongInterface(callbacks);
        data.writeString(text);
        // Two strings come before the entity and contents, one more than transact12007 sends ahead
        // of the same two typed objects.
        data.writeString(text2);
        data.writeTypedObject(snapshotMetadataChangeEntity, 0);
        data.writeTypedObject(contents, 0);
        transactNoReply(12033, data);
    }
    public final void startRoomSession(AbstractGamesCallbacks callbacks, String text, IBinder binder, Bundle bundle) {
        Parcel data = newRequest();
        data.writeStrongInterface(callbacks);
        data.writeString(text);
        data.writeStrongBinder(binder);
        data.writeTypedObject(bundle, 0);
        transactNoReply(5023, data);
    }
    public final void transact7003(AbstractGamesCallbacks callbacks, String text, int number, IBinder binder, Bundle bundle) {
        Parcel data = newRequest();
        data.writeStrongInterface(callbacks);
        data.writeString(text);
        data.writeInt(number);
        data.writeStrongBinder(binder);
        data.writeTypedObject(bundle, 0);
        // transact7003 writes the same callbacks, string, int, binder, bundle layout as
        // transact5025, differing only in its code.
        transactNoReply(7003, data);
    }
    public final void transact5005(IBinder binder, Bundle bundle) {
        Parcel data = newRequest();
        // No callbacks are sent; the request begins directly with the binder reference, followed
        // by the bundle.
        data.writeStrongBinder(binder);
        data.writeTypedObject(bundle, 0);
        transactNoReply(5005, data);
    }
    public final void transact5002(AbstractGamesCallbacks callbacks) {
        Parcel data = newRequest();
        data.writeStrongInterface(callbacks);
        transactNoReply(5002, data);
    }
    public final void transact7002(AbstractGamesCallbacks callbacks, String text, long value, String text2) {
        Parcel data = newRequest();
        data.writeStrongInterface(callbacks);
        data.writeString(text);
        // The long sits between the two strings; writing it in another place would misalign every
        // field the service reads after it.
        data.writeLong(value);
        data.writeString(text2);
        transactNoReply(7002, data);
    }
    public final void startSession(AbstractGamesCallbacks callbacks, String text, IBinder binder, Bundle bundle) {
        Parcel data = newRequest();
        data.writeStrongInterface(callbacks);
        data.writeString(text);
        data.writeStrongBinder(binder);
        data.writeTypedObject(bundle, 0);
        // startRoomSession and startSession write the same callbacks, string, binder, bundle
        // layout and differ only in transaction code.
        transactNoReply(5024, data);
    }
    public final void transact22027(long value) {
        Parcel data = newRequest();
        data.writeLong(value);
        transactNoReply(22027, data);
    }
    public final boolean isVisible() {
        Parcel reply = transactForReply(22030, newRequest());
        // Any nonzero int reads as true; for example a reply of 1 or 2 gives true, and 0 gives
        // false.
        boolean visible = reply.readInt() != 0;
        reply.recycle();
        return visible;
    }
    public final PendingIntent getPendingIntent() {
        Parcel reply = transactForReply(25015, newRequest());
        PendingIntent pendingIntent = reply.readTypedObject(PendingIntent.CREATOR);
        reply.recycle();
        return pendingIntent;
    }
    public final android.content.Intent getRoomIntent() {
        Parcel reply = transactForReply(9005, newRequest());
        android.content.Intent intent = reply.readTypedObject(android.content.Intent.CREATOR);
        reply.recycle();
        return intent;
    }
    public final android.content.Intent getInboxIntent() {
        Parcel reply = transactForReply(9003, newRequest());
        android.content.Intent intent = reply.readTypedObject(android.content.Intent.CREATOR);
        reply.recycle();
        return intent;
    }
    public final android.content.Intent getPlayerIntent(PlayerEntity playerEntity) {
        Parcel data = newRequest();
        // The player entity is the only argument and goes as a typed object, so a null entity
        // sends the absent marker and still makes the call.
        data.writeTypedObject(playerEntity, 0);
        Parcel reply = transactForReply(15503, data);
        android.content.Intent intent = reply.readTypedObject(android.content.Intent.CREATOR);
        reply.recycle();
        return intent;
    }
    public final android.content.Intent getGameIntent(String text, String text2, String text3) {
        Parcel data = newRequest();
        // The three strings are written in order; writeString encodes a null as length -1, so any
        // of them may be null.
        data.writeString(text);
        data.writeString(text2);
        data.writeString(text3);
        Parcel reply = transactForReply(25016, data);
        android.content.Intent intent = reply.readTypedObject(android.content.Intent.CREATOR);
        reply.recycle();
        return intent;
    }
    public final android.content.Intent getQuestIntent(String text, int number, int number2) {
        Parcel data = newRequest();
        data.writeString(text);
        data.writeInt(number);
        data.writeInt(number2);
        Parcel reply = transactForReply(18001, data);
        android.content.Intent intent = reply.readTypedObject(android.content.Intent.CREATOR);
        reply.recycle();
        return intent;
    }
    public final int getMaxConcurrentRooms() {
        Parcel reply = transactForReply(12036, newRequest());
        // The int is returned exactly as read, with no check of its range or sign.
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }
    public final int getMinRoomSize() {
        Parcel reply = transactForReply(12035, newRequest());
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }
    public final String getCurrentAccountName() {
        Parcel reply = transactForReply(5003, newRequest());
        // readString gives null when the service wrote a null string; getCurrentGameId and
        // getAppId pass such a null on in the same way.
        String readString = reply.readString();
        reply.recycle();
        return readString;
    }
    public final String getCurrentGameId() {
        Parcel reply = transactForReply(5007, newRequest());
        String readString = reply.readString();
        reply.recycle();
        return readString;
    }
    public final String getAppId() {
        Parcel reply = transactForReply(5012, newRequest());
        String readString = reply.readString();
        reply.recycle();
        return readString;
    }
    public final void disconnect() {
        // Nothing is written beyond the empty request and nothing is read back; the call is only
        // this no-reply transaction.
        transactNoReply(5006, newRequest());
    }
}
