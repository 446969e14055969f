package games.service;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.drive.Contents;
import com.google.android.gms.games.PlayerEntity;
import com.google.android.gms.internal.games.zza;
import com.google.android.gms.internal.games.zzc;

/**
 * Binder proxy for the games service interface. Each method marshals its
 * arguments into a parcel and runs one transaction on the remote service.
 */
public final class GamesServiceProxy extends zza {

    /**
     * The descriptor passed to the base class names the remote interface. It must match the
     * service's own descriptor exactly, or no call below reaches the right interface.
     */
    GamesServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.games.internal.IGamesService");
    }
    /**
     * Calls that expect an answer go through zzb and get back a reply parcel. The value is read
     * before recycle(), because a recycled parcel may be reused for another call.
     */
    public final android.content.Intent getAllLeaderboardsIntent() {
        Parcel reply = zzb(9010, zza());
        android.content.Intent intent = (android.content.Intent) zzc.zza(reply, android.content.Intent.CREATOR);
        reply.recycle();
        return intent;
    }
    /**
     * Fields go out in the order the remote side reads them: string, two booleans, then the int.
     * Reordering or dropping one shifts every later field.
     */
    public final android.content.Intent getPlayerSelectIntent(String text, boolean flag, boolean flag2, int number) {
        Parcel data = zza();
        data.writeString(text);
        zzc.zzc(data, flag);
        zzc.zzc(data, flag2);
        data.writeInt(number);
        Parcel reply = zzb(12001, data);
        android.content.Intent intent = (android.content.Intent) zzc.zza(reply, android.content.Intent.CREATOR);
        reply.recycle();
        return intent;
    }
    public final android.content.Intent getAchievementsIntent() {
        Parcel reply = zzb(9012, zza());
        android.content.Intent intent = (android.content.Intent) zzc.zza(reply, android.content.Intent.CREATOR);
        reply.recycle();
        return intent;
    }
    public final android.content.Intent getSettingsIntent() {
        Parcel reply = zzb(19002, zza());
        android.content.Intent intent = (android.content.Intent) zzc.zza(reply, android.content.Intent.CREATOR);
        reply.recycle();
        return intent;
    }
    public final com.google.android.gms.common.data.DataHolder getInvitationsBuffer() {
        Parcel reply = zzb(5502, zza());
        com.google.android.gms.common.data.DataHolder dataHolder = (com.google.android.gms.common.data.DataHolder) zzc.zza(reply, com.google.android.gms.common.data.DataHolder.CREATOR);
        reply.recycle();
        return dataHolder;
    }
    public final com.google.android.gms.common.data.DataHolder getSnapshotsBuffer() {
        Parcel reply = zzb(5013, zza());
        com.google.android.gms.common.data.DataHolder dataHolder = (com.google.android.gms.common.data.DataHolder) zzc.zza(reply, com.google.android.gms.common.data.DataHolder.CREATOR);
        reply.recycle();
        return dataHolder;
    }
    /**
     * Calls that return nothing go through zzc. No reply parcel is read or recycled on this path.
     */
    public final void setGameplayTime(long value) {
        Parcel data = zza();
        data.writeLong(value);
        zzc(5001, data);
    }
    /**
     * The order is listener, string, metadata change, then contents. The remote side depends on
     * this order, not on argument names.
     */
    public final void transact12007(UserRepository userRepository, String text, com.google.android.gms.games.snapshot.SnapshotMetadataChangeEntity snapshotMetadataChangeEntity, Contents contents) {
        Parcel data = zza();
        zzc.zzf(data, userRepository);
        data.writeString(text);
        zzc.zzd(data, snapshotMetadataChangeEntity);
        zzc.zzd(data, contents);
        zzc(12007, data);
    }
    public final void transact12020(UserRepository userRepository, String text) {
        Parcel data = zza();
        zzc.zzf(data, userRepository);
        data.writeString(text);
        zzc(12020, data);
    }
    public final void transact12019(Contents contents) {
        Parcel data = zza();
        zzc.zzd(data, contents);
        zzc(12019, data);
    }
    public final void transact22028(UserRepository userRepository) {
        Parcel data = zza();
        zzc.zzf(data, userRepository);
        zzc(22028, data);
    }
    /**
     * text is accepted but never sent. Writing a null in its slot keeps text2 and both ints at the
     * positions the remote side expects.
     */
    public final void loadGameRooms(UserRepository userRepository, String text, String text2, int number, int number2) {
        Parcel data = zza();
        zzc.zzf(data, userRepository);
        // The first string argument is not sent; null is written in its place.
        data.writeString((String) null);
        data.writeString(text2);
        data.writeInt(number);
        data.writeInt(number2);
        zzc(8001, data);
    }
    public final void transact21007(UserRepository userRepository) {
        Parcel data = zza();
        zzc.zzf(data, userRepository);
        zzc(21007, data);
    }
    /**
     * The binder is sent as a strong reference so the remote side can call back through it. The
     * bundle follows it and must stay last.
     */
    public final void transact5025(UserRepository userRepository, String text, int number, IBinder binder, Bundle bundle) {
        Parcel data = zza();
        zzc.zzf(data, userRepository);
        data.writeString(text);
        data.writeInt(number);
        data.writeStrongBinder(binder);
        zzc.zzd(data, bundle);
        zzc(5025, data);
    }
    public final void transact12017(String text, int number) {
        Parcel data = zza();
        data.writeString(text);
        data.writeInt(number);
        zzc(12017, data);
    }
    public final void dismissNotification(UserRepository userRepository, int number) {
        Parcel data = zza();
        zzc.zzf(data, userRepository);
        data.writeInt(number);
        zzc(22016, data);
    }
    public final void setPopupVisibility(UserRepository userRepository, boolean flag) {
        Parcel data = zza();
        zzc.zzf(data, userRepository);
        zzc.zzc(data, flag);
        zzc(6001, data);
    }
    public final void setMuteMode(UserRepository userRepository, boolean flag) {
        Parcel data = zza();
        zzc.zzf(data, userRepository);
        zzc.zzc(data, flag);
        zzc(8027, data);
    }
    public final void setReceiveInvites(UserRepository userRepository, boolean flag) {
        Parcel data = zza();
        zzc.zzf(data, userRepository);
        zzc.zzc(data, flag);
        zzc(12016, data);
    }
    /**
     * writeStringArray writes the length before the elements, and a null array goes out as length
     * -1. The remote side must read it as an array, not field by field.
     */
    public final void addPlayersToRoom(UserRepository userRepository, boolean flag, String[] values) {
        Parcel data = zza();
        zzc.zzf(data, userRepository);
        zzc.zzc(data, flag);
        data.writeStringArray(values);
        zzc(12031, data);
    }
    public final void leaveRoom(UserRepository userRepository) {
        Parcel data = zza();
        zzc.zzf(data, userRepository);
        zzc(5026, data);
    }
    public final void sendInvitationRequest(UserRepository userRepository, int number, boolean flag, boolean flag2) {
        Parcel data = zza();
        zzc.zzf(data, userRepository);
        data.writeInt(number);
        zzc.zzc(data, flag);
        zzc.zzc(data, flag2);
        zzc(5015, data);
    }
    public final void transact6504(UserRepository userRepository, String text, boolean flag) {
        Parcel data = zza();
        zzc.zzf(data, userRepository);
        data.writeString(text);
        zzc.zzc(data, flag);
        zzc(6504, data);
    }
    public final void setSignInRequired(UserRepository userRepository, boolean flag) {
        Parcel data = zza();
        zzc.zzf(data, userRepository);
        zzc.zzc(data, flag);
        zzc(6503, data);
    }
    public final void joinRoomWithOptions(UserRepository userRepository, Bundle bundle, int number, int number2) {
        Parcel data = zza();
        zzc.zzf(data, userRepository);
        zzc.zzd(data, bundle);
        data.writeInt(number);
        data.writeInt(number2);
        zzc(5021, data);
    }
    public final void createRoom(UserRepository userRepository, String text, int number, int number2, int number3, boolean flag) {
        Parcel data = zza();
        zzc.zzf(data, userRepository);
        data.writeString(text);
        data.writeInt(number);
        data.writeInt(number2);
        data.writeInt(number3);
        zzc.zzc(data, flag);
        zzc(5020, data);
    }
    public final void transact17001(UserRepository userRepository, boolean flag) {
        Parcel data = zza();
        zzc.zzf(data, userRepository);
        zzc.zzc(data, flag);
        zzc(17001, data);
    }
    public final void transact13006(UserRepository userRepository, String text, boolean flag) {
        Parcel data = zza();
        zzc.zzf(data, userRepository);
        data.writeString(text);
        zzc.zzc(data, flag);
        zzc(13006, data);
    }
    public final void updateRoomStatus(UserRepository userRepository, String text, int number, boolean flag, boolean flag2) {
        Parcel data = zza();
        zzc.zzf(data, userRepository);
        data.writeString(text);
        data.writeInt(number);
        zzc.zzc(data, flag);
        zzc.zzc(data, flag2);
        zzc(9020, data);
    }
    public final void setProfileShared(UserRepository userRepository, boolean flag) {
        Parcel data = zza();
        zzc.zzf(data, userRepository);
        zzc.zzc(data, flag);
        zzc(12002, data);
    }
    /**
     * This has the same argument layout as createRoom but is sent under code 5019. The transaction
     * code alone picks the remote operation, so the two must not be swapped.
     */
    public final void transact5019(UserRepository userRepository, String text, int number, int number2, int number3, boolean flag) {
        Parcel data = zza();
        zzc.zzf(data, userRepository);
        data.writeString(text);
        data.writeInt(number);
        data.writeInt(number2);
        data.writeInt(number3);
        zzc.zzc(data, flag);
        zzc(5019, data);
    }
    public final void transact15001(UserRepository userRepository, String text, boolean flag, int number) {
        Parcel data = zza();
        zzc.zzf(data, userRepository);
        data.writeString(text);
        zzc.zzc(data, flag);
        data.writeInt(number);
        zzc(15001, data);
    }
    /**
     * This differs from transact22027 only in sending userRepository ahead of the long.
     */
    public final void transact22026(UserRepository userRepository, long value) {
        Parcel data = zza();
        zzc.zzf(data, userRepository);
        data.writeLong(value);
        zzc(22026, data);
    }
    public final void transact15501(ServiceListener listener, long value) {
        Parcel data = zza();
        zzc.zzf(data, listener);
        data.writeLong(value);
        zzc(15501, data);
    }
    /**
     * This matches transact12007 except for a second string written right after the first.
     */
    public final void transact12033(UserRepository userRepository, String text, String text2, com.google.android.gms.games.snapshot.SnapshotMetadataChangeEntity snapshotMetadataChangeEntity, Contents contents) {
        Parcel data = zza();
        zzc.zzf(data, userRepository);
        data.writeString(text);
        data.writeString(text2);
        zzc.zzd(data, snapshotMetadataChangeEntity);
        zzc.zzd(data, contents);
        zzc(12033, data);
    }
    public final void startRoomSession(UserRepository userRepository, String text, IBinder binder, Bundle bundle) {
        Parcel data = zza();
        zzc.zzf(data, userRepository);
        data.writeString(text);
        data.writeStrongBinder(binder);
        zzc.zzd(data, bundle);
        zzc(5023, data);
    }
    /**
     * This has the same layout as transact5025; only the code 7003 tells the two apart.
     */
    public final void transact7003(UserRepository userRepository, String text, int number, IBinder binder, Bundle bundle) {
        Parcel data = zza();
        zzc.zzf(data, userRepository);
        data.writeString(text);
        data.writeInt(number);
        data.writeStrongBinder(binder);
        zzc.zzd(data, bundle);
        zzc(7003, data);
    }
    public final void transact5005(IBinder binder, Bundle bundle) {
        Parcel data = zza();
        data.writeStrongBinder(binder);
        zzc.zzd(data, bundle);
        zzc(5005, data);
    }
    public final void transact5002(UserRepository userRepository) {
        Parcel data = zza();
        zzc.zzf(data, userRepository);
        zzc(5002, data);
    }
    /**
     * The long sits between the two strings. Swapping the strings still parcels fine but corrupts
     * the meaning on the remote side.
     */
    public final void transact7002(UserRepository userRepository, String text, long value, String text2) {
        Parcel data = zza();
        zzc.zzf(data, userRepository);
        data.writeString(text);
        data.writeLong(value);
        data.writeString(text2);
        zzc(7002, data);
    }
    /**
     * This has the same layout as startRoomSession; only the code 5024 tells the two apart.
     */
    public final void startSession(UserRepository userRepository, String text, IBinder binder, Bundle bundle) {
        Parcel data = zza();
        zzc.zzf(data, userRepository);
        data.writeString(text);
        data.writeStrongBinder(binder);
        zzc.zzd(data, bundle);
        zzc(5024, data);
    }
    public final void transact22027(long value) {
        Parcel data = zza();
        data.writeLong(value);
        zzc(22027, data);
    }
    /**
     * A single boolean is read from the reply before the reply is recycled.
     */
    public final boolean isVisible() {
        Parcel reply = zzb(22030, zza());
        boolean visible = zzc.zzg(reply);
        reply.recycle();
        return visible;
    }
    public final PendingIntent getPendingIntent() {
        Parcel reply = zzb(25015, zza());
        PendingIntent pendingIntent = (PendingIntent) zzc.zza(reply, PendingIntent.CREATOR);
        reply.recycle();
        return pendingIntent;
    }
    public final android.content.Intent getRoomIntent() {
        Parcel reply = zzb(9005, zza());
        android.content.Intent intent = (android.content.Intent) zzc.zza(reply, android.content.Intent.CREATOR);
        reply.recycle();
        return intent;
    }
    public final android.content.Intent getInboxIntent() {
        Parcel reply = zzb(9003, zza());
        android.content.Intent intent = (android.content.Intent) zzc.zza(reply, android.content.Intent.CREATOR);
        reply.recycle();
        return intent;
    }
    /**
     * The player entity is the only argument. The reply is read the same way as the argument-free
     * intent getters.
     */
    public final android.content.Intent getPlayerIntent(PlayerEntity playerEntity) {
        Parcel data = zza();
        zzc.zzd(data, playerEntity);
        Parcel reply = zzb(15503, data);
        android.content.Intent intent = (android.content.Intent) zzc.zza(reply, android.content.Intent.CREATOR);
        reply.recycle();
        return intent;
    }
    public final android.content.Intent getGameIntent(String text, String text2, String text3) {
        Parcel data = zza();
        data.writeString(text);
        data.writeString(text2);
        data.writeString(text3);
        Parcel reply = zzb(25016, data);
        android.content.Intent intent = (android.content.Intent) zzc.zza(reply, android.content.Intent.CREATOR);
        reply.recycle();
        return intent;
    }
    /**
     * The string comes first, then number and number2 in that order.
     */
    public final android.content.Intent getQuestIntent(String text, int number, int number2) {
        Parcel data = zza();
        data.writeString(text);
        data.writeInt(number);
        data.writeInt(number2);
        Parcel reply = zzb(18001, data);
        android.content.Intent intent = (android.content.Intent) zzc.zza(reply, android.content.Intent.CREATOR);
        reply.recycle();
        return intent;
    }
    /**
     * The int is returned as the remote side sent it. No range check is made, so zero or negative
     * values reach the caller unchanged.
     */
    public final int getMaxConcurrentRooms() {
        Parcel reply = zzb(12036, zza());
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }
    public final int getMinRoomSize() {
        Parcel reply = zzb(12035, zza());
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }
    /**
     * readString yields null when the remote side wrote a null string, so callers must allow a
     * null account name.
     */
    public final String getCurrentAccountName() {
        Parcel reply = zzb(5003, zza());
        String readString = reply.readString();
        reply.recycle();
        return readString;
    }
    public final String getCurrentGameId() {
        Parcel reply = zzb(5007, zza());
        String readString = reply.readString();
        reply.recycle();
        return readString;
    }
    public final String getAppId() {
        Parcel reply = zzb(5012, zza());
        String readString = reply.readString();
        reply.recycle();
        return readString;
    }
    /**
     * This sends an empty request and reads no reply.
     */
    public final void disconnect() {
        zzc(5006, zza());
    }
}
