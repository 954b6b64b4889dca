package com.raldezo.ai;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The closet and the life notes on the phone. A deleted row stays as a deletion (deletedAt set)
 * until the server has it; dirty marks a row changed since its last sync.
 */
public class AppDb extends SQLiteOpenHelper {
    private static final String[] CLOSET_FIELDS={"name","category","color","location","notes"}, NOTE_FIELDS={"title","body","type"};

    public AppDb(Context c){super(c,"raldezo.db",null,1);}

    @Override public void onCreate(SQLiteDatabase db){
        db.execSQL("CREATE TABLE closet(id INTEGER PRIMARY KEY AUTOINCREMENT, syncId TEXT UNIQUE NOT NULL, name TEXT, category TEXT, color TEXT, location TEXT, notes TEXT, imagePath TEXT, updatedAt INTEGER NOT NULL, deletedAt INTEGER, dirty INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE notes(id INTEGER PRIMARY KEY AUTOINCREMENT, syncId TEXT UNIQUE NOT NULL, title TEXT, body TEXT, type TEXT, updatedAt INTEGER NOT NULL, deletedAt INTEGER, dirty INTEGER NOT NULL DEFAULT 1)");
    }
    @Override public void onUpgrade(SQLiteDatabase db,int from,int to){}

    /**
     * Items not deleted whose text fields contain the query; "" matches every item.
     */
    public Cursor closet(String query){String q="%"+query+"%"; return getReadableDatabase().rawQuery("SELECT * FROM closet WHERE deletedAt IS NULL AND (?='' OR name LIKE ? OR category LIKE ? OR color LIKE ? OR location LIKE ? OR notes LIKE ?) ORDER BY id DESC",new String[]{query,q,q,q,q,q});}
    public Cursor notes(){return getReadableDatabase().rawQuery("SELECT * FROM notes WHERE deletedAt IS NULL ORDER BY id DESC",null);}
    public Cursor dirtyCloset(){return getReadableDatabase().rawQuery("SELECT * FROM closet WHERE dirty=1",null);}
    public Cursor dirtyNotes(){return getReadableDatabase().rawQuery("SELECT * FROM notes WHERE dirty=1",null);}

    public long addCloset(String name,String category,String color,String location,String notes,String imagePath){ContentValues v=values(CLOSET_FIELDS,name,category,color,location,notes); v.put("imagePath",imagePath); return insert("closet",v);}
    public long addNote(String title,String body,String type){return insert("notes",values(NOTE_FIELDS,title,body,type));}
    private long insert(String table,ContentValues v){v.put("syncId",UUID.randomUUID().toString()); v.put("updatedAt",System.currentTimeMillis()); v.put("dirty",1); return getWritableDatabase().insert(table,null,v);}
    private static ContentValues values(String[] fields,String... xs){ContentValues v=new ContentValues(); for(int i=0;i<fields.length;i++) v.put(fields[i],xs[i]); return v;}

    public void deleteCloset(long id){long now=System.currentTimeMillis(); getWritableDatabase().execSQL("UPDATE closet SET deletedAt=?, updatedAt=?, dirty=1 WHERE id=?",new Object[]{now,now,id});}
    public void clearAll(){long now=System.currentTimeMillis(); for(String t:new String[]{"closet","notes"}) getWritableDatabase().execSQL("UPDATE "+t+" SET deletedAt=?, updatedAt=?, dirty=1 WHERE deletedAt IS NULL",new Object[]{now,now});}

    /**
     * The text fields only: photos stay on the phone.
     */
    public JSONObject closetPayload(Cursor c) throws JSONException {return payload(c,CLOSET_FIELDS);}
    public JSONObject notePayload(Cursor c) throws JSONException {return payload(c,NOTE_FIELDS);}
    private static JSONObject payload(Cursor c,String[] fields) throws JSONException {JSONObject o=new JSONObject(); for(String f:fields) o.put(f,c.isNull(c.getColumnIndexOrThrow(f))?JSONObject.NULL:c.getString(c.getColumnIndexOrThrow(f))); return o;}

    /**
     * Clears the mark only when the row still has the updatedAt that was sent, so a change made
     * during the sync goes with the next one.
     */
    public void markClean(String table,String syncId,long updatedAt){getWritableDatabase().execSQL("UPDATE "+table+" SET dirty=0 WHERE syncId=? AND updatedAt=?",new Object[]{syncId,updatedAt});}

    /**
     * Takes a server row ("closet" or "note") when it is newer than the local one, unmarked;
     * the local photo path is kept.
     */
    public void mergeRemote(String kind,String syncId,JSONObject payload,long updatedAt,Long deletedAt){
        String table="closet".equals(kind)?"closet":"note".equals(kind)?"notes":null; if(table==null||syncId.isEmpty()) return;
        SQLiteDatabase db=getWritableDatabase();
        try(Cursor c=db.rawQuery("SELECT updatedAt FROM "+table+" WHERE syncId=?",new String[]{syncId})){ if(c.moveToFirst()&&c.getLong(0)>=updatedAt) return; }
        ContentValues v=new ContentValues(); for(String f:table.equals("closet")?CLOSET_FIELDS:NOTE_FIELDS) v.put(f,payload.isNull(f)?null:payload.optString(f));
        v.put("updatedAt",updatedAt); v.put("deletedAt",deletedAt); v.put("dirty",0);
        if(db.update(table,v,"syncId=?",new String[]{syncId})==0){v.put("syncId",syncId); db.insert(table,null,v);}
    }

    /**
     * Removes deletions that the server has, i.e. those no longer marked changed.
     */
    public void purgeSyncedTombstones(){SQLiteDatabase db=getWritableDatabase(); db.execSQL("DELETE FROM closet WHERE deletedAt IS NOT NULL AND dirty=0"); db.execSQL("DELETE FROM notes WHERE deletedAt IS NOT NULL AND dirty=0");}
}
