/*
 * Talks to the sync server over HTTPS using an anonymous account created per installation. The
 * access token, refresh token, user id and expiry time are kept in one private preferences file,
 * and every authenticated request reads the token from there. Callers must call ensureSession
 * before authenticated calls; applyBatch and fetchAll already do this. Any non-2xx reply becomes a
 * ServerException that carries the status code and response body.
 */
package com.raldezo.ai;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Minimal REST client for the Supabase auth and sync endpoints, using an anonymous
 * per-installation session stored in shared preferences.
 */
public class SupabaseClient {
    private static final String PREFS = "raldezo_server";
    private final Context app;
    private final SharedPreferences prefs;
    private final String baseUrl; private final String key;

    public SupabaseClient(Context context) {
        app=context.getApplicationContext(); prefs=app.getSharedPreferences(PREFS,Context.MODE_PRIVATE);
        // The server URL and key come from JVM system properties with fixed fallbacks, and
        // trailing slashes are stripped so the paths joined later start with exactly one slash.
        baseUrl=trimSlash(System.getProperty("SUPABASE_URL","https://sync.example")); key=System.getProperty("SUPABASE_PUBLISHABLE_KEY","YOUR_SUPABASE_PUBLISHABLE_KEY").trim();
    }

    /**
     * Only the https prefix and a non-empty key are checked; the URL is not contacted here.
     */
    public boolean isConfigured() { return baseUrl.startsWith("https://") && !key.isEmpty(); }
    public String userId() { return prefs.getString("user_id",""); }

    /**
     * A stored token is reused until two minutes before it expires; otherwise it is refreshed, and
     * if that fails with a 4xx status the session is cleared and a brand-new anonymous user is
     * signed up, which gives a new user id. A 5xx failure is rethrown so a temporary outage does
     * not discard the account.
     */
    public void ensureSession() throws Exception {
        if(!isConfigured()) throw new IllegalStateException("SERVER_NOT_CONFIGURED");
        long expires=prefs.getLong("expires_at",0); String access=prefs.getString("access_token","");
        if(!access.isEmpty() && System.currentTimeMillis()<expires-120_000) return;
        String refresh=prefs.getString("refresh_token","");
        if(!refresh.isEmpty()) {
            try { saveSession(postAuth("/auth/v1/token?grant_type=refresh_token",new JSONObject().put("refresh_token",refresh))); return; }
                catch(ServerException e) { if(e.statusCode>=500) throw e; clearSession(); }
        }
        saveSession(postAuth("/auth/v1/signup",new JSONObject()));
    }

    public void applyBatch(JSONArray items) throws Exception {
        // A null or empty batch returns before any session or network work.
        if(items==null || items.length()==0) return; ensureSession();
        JSONObject body=new JSONObject().put("items",items);
        request("POST","/rest/v1/rpc/apply_sync_batch",body.toString(),true,"return=minimal");
    }

    public JSONArray fetchAll() throws Exception {
        ensureSession();
        // Rows come back oldest first by client_updated_at, so callers that merge in order apply
        // newer rows last.
        String path="/rest/v1/sync_items?select=item_id,kind,payload,client_updated_at,deleted_at_ms&order=client_updated_at.asc";
        String res=request("GET",path,null,true,null);
        return res==null || res.trim().isEmpty() ? new JSONArray() : new JSONArray(res);
    }

    private JSONObject postAuth(String path,JSONObject body) throws Exception {
        String res=request("POST",path,body.toString(),false,null);
        return new JSONObject(res);
    }

    private void saveSession(JSONObject session) throws Exception {
        String access=session.optString("access_token",""); String refresh=session.optString("refresh_token","");
        String uid=""; JSONObject user=session.optJSONObject("user"); if(user!=null) uid=user.optString("id","");
        // A reply missing any of the token, refresh token or user id is rejected before anything
        // is written, so the stored session is never left half-updated.
        if(access.isEmpty() || refresh.isEmpty() || uid.isEmpty()) throw new IllegalStateException("AUTH_SESSION_MISSING");
        // The expiry is at least 60 seconds: an expires_in of 3600 stores now + 3,600,000 ms,
        // while an expires_in of 10 stores now + 60,000 ms, which is already inside the two-minute
        // margin, so the next ensureSession refreshes again.
        long expiresIn=session.optLong("expires_in",3600);
        prefs.edit().putString("access_token",access).putString("refresh_token",refresh).putString("user_id",uid)
            .putLong("expires_at",System.currentTimeMillis()+Math.max(60,expiresIn)*1000).apply();
    }

    /**
     * clear() empties the whole preferences file, including the saved user id.
     */
    private void clearSession() { prefs.edit().clear().apply(); }

    private String request(String method,String path,String body,boolean authenticated,String prefer) throws Exception {
        HttpURLConnection conn=null;
        try {
            conn=(HttpURLConnection)new URL(baseUrl+path).openConnection();
            conn.setRequestMethod(method); conn.setConnectTimeout(12_000); conn.setReadTimeout(20_000); conn.setUseCaches(false);
            conn.setRequestProperty("apikey",key); conn.setRequestProperty("Accept","application/json");
            // When no token is stored, the request is still sent with only the apikey header.
            if(authenticated) { String token=prefs.getString("access_token",""); if(!token.isEmpty()) conn.setRequestProperty("Authorization","Bearer "+token); }
            if(prefer!=null) conn.setRequestProperty("Prefer",prefer);
            if(body!=null) {
                conn.setDoOutput(true); conn.setRequestProperty("Content-Type","application/json; charset=utf-8");
                // Fixed-length streaming sends the exact UTF-8 byte count, not the character
                // count, so the body is not buffered and Content-Length matches the bytes written.
                byte[] bytes=body.getBytes(StandardCharsets.UTF_8); conn.setFixedLengthStreamingMode(bytes.length);
                try(OutputStream os=conn.getOutputStream()) { os.write(bytes); }
            }
            // Error replies are read from the error stream, which can be null; read turns null
            // into an empty string.
            int code=conn.getResponseCode(); String text=read(code>=200 && code<300 ? conn.getInputStream() : conn.getErrorStream());
            if(code<200 || code>=300) throw new ServerException(code,text);
            return text;
        } finally { if(conn!=null) conn.disconnect(); }
    }

    private String read(InputStream in) throws Exception {
        if(in==null) return ""; StringBuilder sb=new StringBuilder();
        try(BufferedReader reader=new BufferedReader(new InputStreamReader(in,StandardCharsets.UTF_8))) {
            // readLine drops line breaks, so a multi-line reply is joined into one line; JSON
            // content is unaffected.
            String line; while((line=reader.readLine())!=null) sb.append(line);
        }
        return sb.toString();
    }

    private static String trimSlash(String s) { if(s==null) return ""; String result=s.trim(); while(result.endsWith("/")) result=result.substring(0,result.length()-1); return result; }

    public static class ServerException extends Exception {
        public final int statusCode; public final String response;
        public ServerException(int code,String response) { super("HTTP "+code+": "+response); statusCode=code; this.response=response; }
    }
}
