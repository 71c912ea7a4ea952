/*
 * Exercises the app's local capture store through the main activity's store: a pending video
 * record finished from a camera-supplied URI when the record's own file is empty, a pending record
 * kept when no camera file arrives, and snapshot ordering by savedAt.
 */
package com.garvidex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class LocalStoreRulesTest extends Harness {
    /**
     * Creates an avatar video record, marks it pending and returns the URI the store gave it;
     * nothing is written to that URI here, so its file stays empty.
     */
    Uri pendingVideo() throws Exception {
        JSONObject record = main.store.create("avatar", "video", "training", "portrait", null);
        main.store.pending(record);
        return Uri.parse(record.getString("uri"));
    }

    @Test public void finishPendingCopiesCameraUriWhenOriginalIsEmpty() throws Exception {
        pendingVideo();
        // A second media URI, as a camera app might supply; the 2000 zero bytes written to it are
        // what finishPending has to carry over.
        Uri provided = main.store.mediaUri("video", "camera-own.mp4", "video/mp4");
        try (OutputStream output = main.getContentResolver().openOutputStream(provided)) {
            output.write(new byte[2000]);
        }
        // The record's own file was left empty, so both sizes of 2000 can only come from copying
        // the provided URI into the store's file.
        JSONObject done = main.store.finishPending(provided, true);
        assertEquals(2000, done.getLong("bytes"));
        assertEquals(2000, main.store.size(Uri.parse(done.getString("uri"))));
        assertEquals("local", done.getString("state"));
    }

    @Test public void pendingRecordSurvivesEmptyOriginal() throws Exception {
        Uri original = pendingVideo();
        try {
            // With no camera URI and an empty original, the call has to fail with an IOException,
            // and the check after the catch confirms the pending record was not cleared.
            main.store.finishPending(null, true);
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().startsWith("未收到相机原片"));
        }
        assertEquals(original.toString(), main.store.pending().getString("uri"));
    }

    @Test public void snapshotComesNewestFirst() throws Exception {
        // Saved out of order (1, 3, 2), so insertion order alone cannot pass the test.
        for (long savedAt : new long[] {1, 3, 2}) main.store.put(new JSONObject().put("id", "item-" + savedAt).put("savedAt", savedAt));
        JSONArray items = main.store.snapshot();
        assertEquals("item-3", items.getJSONObject(0).getString("id"));
        assertEquals("item-2", items.getJSONObject(1).getString("id"));
        assertEquals("item-1", items.getJSONObject(2).getString("id"));
    }
}
