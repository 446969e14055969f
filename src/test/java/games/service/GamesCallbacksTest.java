/*
 * Robolectric tests for the games service callback classes. Each callback turns a status code and
 * payload from the service into the outcome of a Task or a ResultHolder. The holder() helper
 * builds a DataHolder with one "unique_name" column, and a test passes it to a callback and then
 * reads the task. The tests expect status 0 to complete the task, status 3 to give data marked
 * stale, and any other code to fail with an ApiException that carries the code. They also check
 * which holders are closed once the result has been delivered.
 */
package games.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.Bundle;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GamesCallbacksTest {

    /**
     * Builds a holder with one row per name and the given status code, which the callbacks read as
     * the service's answer; with no names the holder has zero rows, as the empty-metadata case
     * needs.
     */
    private static DataHolder holder(int status, String... uniqueNames) {
        DataHolder.Builder builder = DataHolder.builder(new String[] {"unique_name"});
        for (String name : uniqueNames) {
            ContentValues row = new ContentValues();
            row.put("unique_name", name);
            builder.withRow(row);
        }
        return builder.build(status);
    }

    /**
     * Assumes the callback failed the task with an ApiException: another exception type fails the
     * test with a ClassCastException, and a successful task gives a null exception and so a
     * NullPointerException.
     */
    private static int failedStatus(Task<?> task) {
        return ((ApiException) task.getException()).getStatusCode();
    }

    // Job

    @Test
    public void resultCallbackCompletesOnStatusZeroAndFailsOtherwise() {
        TaskCompletionSource<Boolean> ok = new TaskCompletionSource<>();
        new BooleanResultCallback(ok).onBooleanResult(0, true);
        assertTrue(ok.getTask().getResult());

        TaskCompletionSource<Boolean> failed = new TaskCompletionSource<>();
        // A nonzero status fails the task even though the value is true: the value is dropped and
        // code 7 travels in the ApiException.
        new BooleanResultCallback(failed).onBooleanResult(7, true);
        assertEquals(7, failedStatus(failed.getTask()));
    }

    // Rules

    @Test
    public void stringAndBundleRelays() {
        TaskCompletionSource<String> string = new TaskCompletionSource<>();
        // Status 0 with a null payload still counts as success, so code that reads this task must
        // accept a null string.
        new StringResultCallback(string).onStringResult(0, null);
        assertTrue(string.getTask().isSuccessful());
        assertNull(string.getTask().getResult());

        Bundle bundle = new Bundle();
        TaskCompletionSource<Bundle> bundled = new TaskCompletionSource<>();
        new BundleResultCallback(bundled).onBundleResult(0, bundle);
        // assertSame shows that the Bundle is passed through as the same object, not copied.
        assertSame(bundle, bundled.getTask().getResult());
    }

    @Test
    public void dataResultIsStaleOnStatusThreeAndFailsOnOthers() {
        TaskCompletionSource<AnnotatedData<com.google.android.gms.games.snapshot.SnapshotMetadataBuffer>> stale =
                new TaskCompletionSource<>();
        // Status 3 is neither success nor failure here: the task succeeds and isStale is true,
        // while the row "a" can still be read through the buffer.
        new DataResultCallback(stale).onDataHolderResult(holder(3, "a"));
        AnnotatedData<com.google.android.gms.games.snapshot.SnapshotMetadataBuffer> data = stale.getTask().getResult();
        assertTrue(data.isStale());
        assertEquals("a", data.get().get(0).getUniqueName());
        // The buffer keeps its holder open, so the receiver of a successful result must release
        // it.
        data.get().release();

        // Status 4 is neither 0 nor 3, so it takes the failure path.
        DataHolder failing = holder(4, "a");
        TaskCompletionSource<Object> failed = new TaskCompletionSource<>();
        new DataResultCallback(failed).onDataHolderResult(failing);
        assertEquals(4, failedStatus(failed.getTask()));
        // On failure no buffer reaches the caller, and the test expects the callback itself to
        // close the holder.
        assertTrue(failing.isClosed());
    }

    @Test
    public void firstRowIsCopiedBeforeTheHolderCloses() {
        // Two rows; the callback keeps only the first.
        DataHolder rows = holder(0, "first", "second");
        TaskCompletionSource<SnapshotMetadata> loaded = new TaskCompletionSource<>();
        new SnapshotMetadataCallback(loaded).onSnapshotMetadataLoaded(rows);
        // The holder is already closed, yet the name can still be read, so the result must be a
        // frozen copy and not a reference into the holder.
        assertTrue(rows.isClosed());
        assertEquals("first", loaded.getTask().getResult().getUniqueName());

        TaskCompletionSource<SnapshotMetadata> empty = new TaskCompletionSource<>();
        // A holder with no rows gives a successful task with a null result, not a failure.
        new SnapshotMetadataCallback(empty).onSnapshotMetadataLoaded(holder(0));
        assertTrue(empty.getTask().isSuccessful());
        assertNull(empty.getTask().getResult());

        DataHolder contents = holder(0, "saved");
        DataHolder metadata = holder(2, "saved");
        // The test expects the constructor to close the contents holder at once but leave the
        // metadata holder open, and to take the metadata holder's status (2) as the pair's status;
        // release() then frees what the pair kept.
        SnapshotBufferPair pair = new SnapshotBufferPair(contents, metadata);
        assertTrue(contents.isClosed());
        assertFalse(metadata.isClosed());
        assertEquals(2, pair.getStatus().getStatusCode());
        pair.release();
    }

    @Test
    public void forwarderDeliversTheHolderWhateverItsStatus() {
        Result[] delivered = new Result[1];
        // A minimal ResultHolder that records whatever setResult receives; setFailedResult does
        // nothing, so a failure path would leave delivered[0] null and the instanceof check would
        // fail.
        BaseImplementation.ResultHolder<Result> holder = new BaseImplementation.ResultHolder<Result>() {
            @Override
            public void setResult(Result result) {
                delivered[0] = result;
            }

            @Override
            public void setFailedResult(Status status) {
            }
        };
        // Status 5 would count as a failure in the other callbacks, but the forwarder still calls
        // setResult with a PassthroughResult that carries it, leaving the status check to the
        // receiver.
        new DataHolderForwarder(holder).onDataHolder(holder(5));
        assertTrue(delivered[0] instanceof PassthroughResult);
        assertEquals(5, delivered[0].getStatus().getStatusCode());
        ((PassthroughResult) delivered[0]).release();
    }
}
