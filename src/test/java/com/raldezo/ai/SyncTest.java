/*
 * Exercises cloud sync between the local AppDb and a SupabaseStandIn server that is created fresh
 * before each test. Rows are added locally, a sync is started from SettingsActivity or
 * ClosetActivity, and T.await runs the main looper until the status text, a toast or the local
 * tables show the outcome. The server rows are then read back to check what arrived. The last test
 * calls SupabaseClient's session handling and AppDb's dirty, clean and merge rules directly,
 * without any activity.
 */
package com.raldezo.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static com.raldezo.ai.T.count;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import supabase.SupabaseStandIn;

/** Sync against the Supabase stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private SupabaseStandIn server;
    private final Context app = RuntimeEnvironment.getApplication();
    private final AppDb db = new AppDb(app);

    @Before public void start() throws Exception {
        // The server's URL and key are published as system properties before any SupabaseClient is
        // built in a test, because every client in this class is created after this point.
        server = new SupabaseStandIn(0, "target/localhost.p12");
        System.setProperty("SUPABASE_URL", server.url());
        System.setProperty("SUPABASE_PUBLISHABLE_KEY", SupabaseStandIn.KEY);
    }

    /**
     * Closes the server, then replaces the URL with a local port-1 address, so nothing built after
     * this test keeps the closed server's URL.
     */
    @After public void stop() { server.close(); System.setProperty("SUPABASE_URL", "https://localhost:1"); }

    /**
     * Server rows are kept per user, so the user id comes from a new SupabaseClient for this app,
     * which shares the stored session.
     */
    private List<JSONObject> serverRows() { return server.rows(new SupabaseClient(app).userId()); }

    /**
     * Builds a new settings screen, taps sync now, and blocks until the sync status contains the
     * expected text. The activity is returned so that callers can check its status line and
     * toasts.
     */
    private SettingsActivity syncFromSettings(String expected) {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        a.findViewById(R.id.btnSyncNow).performClick();
        T.await(() -> T.text(a, R.id.syncStatus).contains(expected));
        return a;
    }

    /**
     * Two closet items and one note must arrive as three server rows, and afterwards neither dirty
     * query may return a row.
     */
    @Test public void settingsSyncPushesChangedRowsAndMarksThemClean() {
        db.addCloset("فستان", "فستان", "أسود", "رف", "", null);
        db.addCloset("بلوزة", "بلوزة", "أبيض", "", "", null);
        db.addNote("هدف", "المشي", "هدف");
        SettingsActivity a = syncFromSettings("تمت المزامنة");
        assertEquals("تمت المزامنة", ShadowToast.getTextOfLatestToast());
        assertTrue(T.text(a, R.id.syncStatus).contains("المزامنة مفعلة"));
        assertEquals(3, serverRows().size());
        assertEquals(0, count(db.dirtyCloset()) + count(db.dirtyNotes()));
    }

    /**
     * The closet's first card has its last child clicked as the delete action, and the dialog is
     * confirmed. The local table becoming empty is the end condition. The server must still hold
     * the row with a positive deleted_at_ms, so the deletion reaches it as a soft delete.
     */
    @Test public void closetDeletionReachesServerAndIsPurged() {
        db.addCloset("حذاء", "حذاء", "", "", "", null);
        ClosetActivity a = Robolectric.buildActivity(ClosetActivity.class).setup().get();
        ViewGroup card = (ViewGroup) ((ViewGroup) a.findViewById(R.id.closetList)).getChildAt(0);
        card.getChildAt(card.getChildCount() - 1).performClick();
        T.confirm();
        // Polls a raw query of the whole table rather than the list view, so the purge of the
        // local row is seen directly.
        T.await(() -> count(db.getReadableDatabase().rawQuery("SELECT * FROM closet", null)) == 0);
        assertTrue(serverRows().get(0).optLong("deleted_at_ms") > 0);
    }

    /**
     * Both rows are synced first, so that delete-all has a server copy to remove. The server then
     * still lists both rows, and each of them carries a deletion time.
     */
    @Test public void deleteAllDeletesTheSyncedCopy() {
        db.addCloset("جاكيت", "جاكيت", "", "", "", null);
        db.addNote("فكرة", "", "");
        syncFromSettings("تمت المزامنة");
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        a.findViewById(R.id.btnDeleteAll).performClick();
        T.confirm();
        T.await(() -> "تم حذف النسخة المتزامنة من السيرفر أيضًا".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, serverRows().size());
        for (JSONObject r : serverRows()) assertTrue(r.optLong("deleted_at_ms") > 0);
    }

    /**
     * The synced row's client_updated_at is moved 1000 ms later and given a new payload name, then
     * written straight to the server. The next sync must take this newer copy into the local
     * closet, where the list shows the new name.
     */
    @Test public void newerServerRowComesBackIntoTheCloset() throws Exception {
        db.addCloset("معطف", "جاكيت", "", "", "", null);
        syncFromSettings("تمت المزامنة");
        JSONObject row = serverRows().get(0);
        row.put("client_updated_at", row.getLong("client_updated_at") + 1000).put("payload", new JSONObject().put("name", "معطف شتوي").put("category", "جاكيت"));
        server.put(new SupabaseClient(app).userId(), row);
        syncFromSettings("تمت المزامنة");
        ClosetActivity c = Robolectric.buildActivity(ClosetActivity.class).setup().get();
        assertTrue(T.texts(c.findViewById(R.id.closetList)).contains("معطف شتوي"));
    }

    /**
     * server.hold is a latch of one, so the first sync waits inside the server and the second tap
     * lands while it is still running. That tap must show the already-running status. Closing the
     * server and then releasing the latch makes the held sync fail with the connection error, and
     * the row stays dirty.
     */
    @Test public void failedAndOverlappingSyncsTellTheUser() {
        db.addCloset("شنطة", "شنطة", "", "", "", null);
        server.hold = new CountDownLatch(1);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        a.findViewById(R.id.btnSyncNow).performClick();
        a.findViewById(R.id.btnSyncNow).performClick();
        T.await(() -> T.text(a, R.id.syncStatus).contains("المزامنة تعمل بالفعل"));
        server.close();
        server.hold.countDown();
        T.await(() -> T.text(a, R.id.syncStatus).contains("تعذر الاتصال بالسيرفر"));
        assertEquals(1, count(db.dirtyCloset()));
    }

    /**
     * An expires_at of 0 forces the next ensureSession to refresh. The refresh must keep the same
     * user and store a new access token. A client built after the URL points at port 1 must throw,
     * while the older client keeps its user id. With a refresh token the server doesn't know,
     * ensureSession succeeds with a different user, not an error.
     */
    @Test public void sessionRefreshAndSyncRules() throws Exception {
        SupabaseClient client = new SupabaseClient(app);
        client.ensureSession();
        String user = client.userId();
        SharedPreferences prefs = app.getSharedPreferences("raldezo_server", 0);
        String token = prefs.getString("access_token", "");
        prefs.edit().putLong("expires_at", 0).commit();
        client.ensureSession();
        assertEquals(user, client.userId());
        assertNotEquals(token, prefs.getString("access_token", ""));
        client.fetchAll();
        prefs.edit().putLong("expires_at", 0).commit();
        System.setProperty("SUPABASE_URL", "https://localhost:1");
        assertThrows(Exception.class, new SupabaseClient(app)::ensureSession);
        assertEquals(user, client.userId());
        prefs.edit().putLong("expires_at", 0).putString("refresh_token", "unknown").commit();
        client.ensureSession();
        assertNotEquals(user, client.userId());

        long id = db.addCloset("تنورة", "تنورة", "", "", "", null);
        String syncId; long sent;
        // Reads the dirty row's syncId and its updatedAt at the moment of sending. Call this stamp
        // sent.
        try (Cursor c = db.dirtyCloset()) { c.moveToFirst(); syncId = c.getString(c.getColumnIndexOrThrow("syncId")); sent = c.getLong(c.getColumnIndexOrThrow("updatedAt")); }
        // Simulates an edit made while the push was in flight: the local updatedAt becomes sent+5.
        db.getWritableDatabase().execSQL("UPDATE closet SET updatedAt=updatedAt+5 WHERE id=" + id);
        // markClean with the old stamp must leave the row dirty, because the row changed after
        // sent.
        db.markClean("closet", syncId, sent);
        assertEquals(1, count(db.dirtyCloset()));
        // A remote copy stamped sent+1 is older than the local sent+5, so the local name is kept.
        // A copy stamped sent+10 is newer, so its name replaces the local one and the row becomes
        // clean.
        db.mergeRemote("closet", syncId, new JSONObject().put("name", "قديمة"), sent + 1, null);
        assertEquals(1, count(db.closet("تنورة")));
        db.mergeRemote("closet", syncId, new JSONObject().put("name", "جديدة"), sent + 10, null);
        assertEquals(1, count(db.closet("جديدة")));
        assertEquals(0, count(db.dirtyCloset()));
    }
}
