/*
 * Runs one sync pass at a time on a background thread: it pushes locally changed closet items and
 * notes, then pulls every server row and merges it into the local database. A static running flag,
 * checked and set under the class lock, refuses overlapping requests, and the single-thread
 * executor runs the passes in order. Results reach callers on the main thread through Callback.
 */
package com.raldezo.ai;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SyncManager {
    private static final ExecutorService EXEC=Executors.newSingleThreadExecutor(); private static volatile boolean running=false;
    public interface Callback { void done(boolean ok,String msg); }
    private SyncManager() {}
    public static boolean isConfigured(Context c) { return new SupabaseClient(c).isConfigured(); }

    public static void syncInBackground(Context context,Callback callback) {
        Context app=context.getApplicationContext();
        // A second request while a pass is running fails at once with a busy message and queues no
        // work.
        synchronized(SyncManager.class) { if(running) { post(callback,false,"المزامنة تعمل بالفعل"); return; } running=true; }
        EXEC.execute(()->{
            boolean ok=false; String msg;
            // ok becomes true only if the whole pass finishes; an IllegalStateException carrying
            // SERVER_NOT_CONFIGURED maps to its own message, and any other failure gives a
            // retry-later message.
            try { syncNow(app); ok=true; msg="تمت المزامنة"; }
            catch(IllegalStateException e) { msg="SERVER_NOT_CONFIGURED".equals(e.getMessage()) ? "السيرفر غير مُعد بعد" : "تعذر بدء المزامنة"; }
            catch(Exception ignored) { msg="تعذر الاتصال بالسيرفر. ستظل التغييرات محفوظة على الهاتف للمحاولة لاحقًا."; }
            finally { synchronized(SyncManager.class) { running=false; } }
            // The running flag is already reset when the callback runs, so a callback can start a
            // new sync.
            post(callback,ok,msg);
        });
    }

    /**
     * Records each pushed row together with the updatedAt value read at send time, for marking it
     * clean after the batch succeeds.
     */
    private static class Sent { final String table,id; final long updated; Sent(String table,String id,long updated){this.table=table;this.id=id;this.updated=updated;} }

    private static void syncNow(Context context) throws Exception {
        SupabaseClient client=new SupabaseClient(context); client.ensureSession(); AppDb db=new AppDb(context);
        try {
            JSONArray batch=new JSONArray(); List<Sent> sent=new ArrayList<>();
            try(Cursor c=db.dirtyCloset()) { while(c.moveToNext()) {
                String id=c.getString(c.getColumnIndexOrThrow("syncId")); long updated=c.getLong(c.getColumnIndexOrThrow("updatedAt"));
                JSONObject row=new JSONObject().put("item_id",id).put("kind","closet").put("payload",db.closetPayload(c)).put("client_updated_at",updated);
                // A null deletedAt is sent as JSON null, so the server can tell a live row from a
                // deletion timestamp.
                int di=c.getColumnIndexOrThrow("deletedAt"); if(c.isNull(di)) row.put("deleted_at_ms",JSONObject.NULL); else row.put("deleted_at_ms",c.getLong(di));
                batch.put(row); sent.add(new Sent("closet",id,updated));
            } }
            try(Cursor c=db.dirtyNotes()) { while(c.moveToNext()) {
                String id=c.getString(c.getColumnIndexOrThrow("syncId")); long updated=c.getLong(c.getColumnIndexOrThrow("updatedAt"));
                JSONObject row=new JSONObject().put("item_id",id).put("kind","note").put("payload",db.notePayload(c)).put("client_updated_at",updated);
                int di=c.getColumnIndexOrThrow("deletedAt"); if(c.isNull(di)) row.put("deleted_at_ms",JSONObject.NULL); else row.put("deleted_at_ms",c.getLong(di));
                batch.put(row); sent.add(new Sent("notes",id,updated));
            } }
            // Rows are marked clean only after applyBatch returns, so a failed push leaves them
            // dirty for the next pass.
            if(batch.length()>0) { client.applyBatch(batch); for(Sent s:sent) db.markClean(s.table,s.id,s.updated); }
            JSONArray remote=client.fetchAll();
            for(int i=0;i<remote.length();i++) {
                JSONObject row=remote.getJSONObject(i); String kind=row.optString("kind",""); String id=row.optString("item_id","");
                long updated=row.optLong("client_updated_at",0); JSONObject payload=row.optJSONObject("payload"); if(payload==null) payload=new JSONObject();
                // isNull is true both for a missing key and for JSON null, so either case reaches
                // mergeRemote as a live row.
                Long deleted=row.isNull("deleted_at_ms")? null : row.optLong("deleted_at_ms");
                db.mergeRemote(kind,id,payload,updated,deleted);
            }
            // Runs after both the push and the merge, and the finally block closes the database
            // even when a step throws.
            db.purgeSyncedTombstones();
        } finally { db.close(); }
    }

    private static void post(Callback cb,boolean ok,String msg) {
        // Posting through the main looper lets callbacks touch views; a null callback is skipped.
        if(cb==null) return; new Handler(Looper.getMainLooper()).post(()->cb.done(ok,msg));
    }
}
