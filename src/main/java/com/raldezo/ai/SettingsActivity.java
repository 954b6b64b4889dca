/*
 * Settings screen that shows the server sync state, runs a manual sync, exports closet items and
 * notes as a JSON backup shared through a chooser, and wipes local data after a confirmation. Each
 * button calls one private method, and refreshStatus rebuilds the status text from a new
 * SupabaseClient each time it runs. Sync work goes through SyncManager, whose callback arrives on
 * the main thread, so these handlers can update views directly.
 */
package com.raldezo.ai;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {
    /**
     * The database helper is opened once in onCreate and used by both export and delete; the
     * status view is rewritten by refreshStatus and by the sync callback.
     */
    private AppDb db; private TextView syncStatus;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_settings);
        db=new AppDb(this); syncStatus=findViewById(R.id.syncStatus);
        findViewById(R.id.btnExport).setOnClickListener(v->exportData());
        findViewById(R.id.btnDeleteAll).setOnClickListener(v->confirmDelete());
        findViewById(R.id.btnSyncNow).setOnClickListener(v->syncNow());
        refreshStatus();
    }

    /**
     * Picks one of three messages: server not configured, configured but with no stored user id
     * yet, or a user id already saved by an earlier sync.
     */
    private void refreshStatus() {
        SupabaseClient client=new SupabaseClient(this);
        if(!client.isConfigured()) syncStatus.setText("السيرفر جاهز في الكود لكنه يحتاج SUPABASE_URL وSUPABASE_PUBLISHABLE_KEY قبل البناء.");
        else if(client.userId().isEmpty()) syncStatus.setText("السيرفر مُعد. عند أول مزامنة سيُنشأ معرف مجهول تلقائيًا بدون بريد أو رقم هاتف.");
        else syncStatus.setText("المزامنة مفعلة • معرف خاص موجود على هذا الجهاز • الصور والفيديو غير مرفوعة للسيرفر.");
    }

    private void syncNow() {
        syncStatus.setText("جارِ المزامنة...");
        // refreshStatus runs first, so getText then returns the fresh status, and the sync result
        // line is placed above it after a blank line; the toast appears only on success.
        SyncManager.syncInBackground(this, (ok,msg)->{refreshStatus();syncStatus.setText(msg+(ok?" • الصور والفيديو بقيت محلية":"")+"\n\n"+syncStatus.getText());if(ok)Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();});
    }

    private void exportData() {
        try {
            JSONObject root=new JSONObject(); JSONArray closet=new JSONArray(), notes=new JSONArray();
            // A closet row becomes a flag instead of a path: hasLocalMedia is true only when
            // imagePath is non-null and non-empty, so an empty string counts as no media.
            try(Cursor c=db.closet("")) { while(c.moveToNext()) {
                JSONObject o=new JSONObject(); o.put("name",c.getString(c.getColumnIndexOrThrow("name"))); o.put("category",c.getString(c.getColumnIndexOrThrow("category"))); o.put("color",c.getString(c.getColumnIndexOrThrow("color"))); o.put("location",c.getString(c.getColumnIndexOrThrow("location"))); o.put("notes",c.getString(c.getColumnIndexOrThrow("notes"))); o.put("hasLocalMedia",!c.isNull(c.getColumnIndexOrThrow("imagePath"))&&!c.getString(c.getColumnIndexOrThrow("imagePath")).isEmpty()); closet.put(o);
            }}
            try(Cursor c=db.notes()) { while(c.moveToNext()) { JSONObject o=new JSONObject(); o.put("title",c.getString(c.getColumnIndexOrThrow("title"))); o.put("body",c.getString(c.getColumnIndexOrThrow("body"))); o.put("type",c.getString(c.getColumnIndexOrThrow("type"))); notes.put(o); } }
            root.put("format","RaldeZoAI-backup-v2"); root.put("closet",closet); root.put("life",notes); root.put("mediaPolicy","Media files are not included; they remain in the phone gallery or original provider.");
            // The backup always uses the same name in the cache directory, so each export
            // overwrites the previous file.
            File out=new File(getCacheDir(),"RaldeZoAI-backup.json"); try(FileOutputStream fos=new FileOutputStream(out)) { fos.write(root.toString(2).getBytes(StandardCharsets.UTF_8)); }
            // The authority string must match a FileProvider declared for this package, or
            // getUriForFile throws and the catch below shows the failure toast.
            Uri uri=FileProvider.getUriForFile(this,getPackageName()+".fileprovider",out);
            // The read-permission flag lets whichever app the user picks open the content URI
            // without holding storage access itself.
            Intent share=new Intent(Intent.ACTION_SEND); share.setType("application/json"); share.putExtra(Intent.EXTRA_STREAM,uri); share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share,"حفظ أو مشاركة النسخة الاحتياطية"));
        } catch(Exception e) { Toast.makeText(this,"تعذر إنشاء النسخة الاحتياطية",Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Nothing is deleted until the positive button is pressed; cancelling does nothing.
     */
    private void confirmDelete() {
        new AlertDialog.Builder(this).setTitle("حذف بيانات Beauty Lens AI؟")
            .setMessage("سيتم مسح محتوى دولابي والملاحظات من التطبيق فورًا. الصور والفيديوهات الأصلية في الاستوديو لن تُحذف. وإذا كان السيرفر مفعّلًا، سيرسل التطبيق أوامر حذف البيانات المتزامنة أيضًا.")
            .setNegativeButton("إلغاء",null).setPositiveButton("حذف",(d,w)->{
                // Local data is cleared before any server call, so a later sync failure still
                // leaves the device empty.
                db.clearAll(); Toast.makeText(this,"تم مسح المحتوى المحلي. الصور والفيديوهات الأصلية لم تُحذف.",Toast.LENGTH_LONG).show();
                // The sync runs only when a server is configured, and only success gives a
                // message; a failed sync shows nothing.
                if(SyncManager.isConfigured(this)) SyncManager.syncInBackground(this,(ok,msg)->{ if(ok) Toast.makeText(this,"تم حذف النسخة المتزامنة من السيرفر أيضًا",Toast.LENGTH_SHORT).show(); });
            }).show();
    }
}
