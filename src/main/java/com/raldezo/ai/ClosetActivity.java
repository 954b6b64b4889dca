/*
 * Lists the closet items that the local database returns as cards built in code, each with an
 * optional image preview, item details and a delete button. The search field stores its text in
 * query and calls render on every change. onResume calls render too, so items added from the add
 * screen appear when the user returns. render clears the whole list and rebuilds it from a fresh
 * cursor each time, then updates the count line. Deleting goes through a confirmation dialog, then
 * removes the row, re-renders the list and starts a background sync.
 */
package com.raldezo.ai;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class ClosetActivity extends AppCompatActivity {
    /**
     * query starts empty and is passed unchanged to db.closet, so the first render uses the empty
     * string.
     */
    private LinearLayout list; private TextView count; private AppDb db; private String query="";
    @Override protected void onCreate(Bundle b){super.onCreate(b); setContentView(R.layout.activity_closet); db=new AppDb(this); list=findViewById(R.id.closetList); count=findViewById(R.id.closetCount);
        findViewById(R.id.btnAddCloset).setOnClickListener(v->startActivity(new Intent(this,AddClosetItemActivity.class)));
        findViewById(R.id.btnClosetTools).setOnClickListener(v->startActivity(new Intent(this,ClosetToolsActivity.class)));
        ((EditText)findViewById(R.id.searchCloset)).addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int st,int c,int a){} public void onTextChanged(CharSequence s,int st,int b,int c){query=s.toString(); render();} public void afterTextChanged(Editable s){}});
    }
    @Override protected void onResume(){super.onResume(); render();}
    /**
     * Converts density-independent units to pixels and rounds the result, e.g. 14 at density 2.0
     * gives 28 px and 14 at density 1.5 gives 21 px.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
    /**
     * The try-with-resources closes the cursor even if a getColumnIndexOrThrow lookup throws on a
     * missing column, and n counts only the rows actually turned into cards.
     */
    private void render(){list.removeAllViews(); int n=0; try(Cursor c=db.closet(query)){while(c.moveToNext()){n++;long id=c.getLong(c.getColumnIndexOrThrow("id")); String name=c.getString(c.getColumnIndexOrThrow("name")); String cat=c.getString(c.getColumnIndexOrThrow("category")); String col=c.getString(c.getColumnIndexOrThrow("color")); String loc=c.getString(c.getColumnIndexOrThrow("location")); String notes=c.getString(c.getColumnIndexOrThrow("notes")); String img=c.getString(c.getColumnIndexOrThrow("imagePath"));
                LinearLayout card=new LinearLayout(this); card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.CENTER_VERTICAL); card.setPadding(dp(14),dp(12),dp(14),dp(12)); card.setBackgroundResource(R.drawable.bg_card); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); lp.setMargins(0,0,0,dp(10)); card.setLayoutParams(lp);
                ImageView preview=makeMediaPreview(img);
                // A null preview means no media or an unusable path, so the card is built without
                // an image slot and the text column starts at the left edge.
                if(preview!=null) card.addView(preview,new LinearLayout.LayoutParams(dp(86),dp(86)));
                // Empty or null color and location are dropped together with their separator, e.g.
                // category A, color empty and location B gives "A • B". Width 0 with weight 1 lets
                // the text column fill whatever space the preview and the button leave.
                LinearLayout textCol=new LinearLayout(this); textCol.setOrientation(LinearLayout.VERTICAL); textCol.setPadding(dp(12),0,dp(12),0); TextView title=new TextView(this); title.setText(name); title.setTextSize(18); title.setTextColor(getColor(R.color.text_primary)); title.setTypeface(null,android.graphics.Typeface.BOLD); textCol.addView(title); TextView meta=new TextView(this); meta.setText((cat==null?"":cat)+(col==null||col.isEmpty()?"":" • "+col)+(loc==null||loc.isEmpty()?"":" • "+loc)); meta.setTextColor(getColor(R.color.text_secondary)); textCol.addView(meta); if(notes!=null&&!notes.isEmpty()){TextView note=new TextView(this); note.setText(notes); note.setTextColor(getColor(R.color.text_secondary)); textCol.addView(note);} card.addView(textCol,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
                // id is captured per card, so each delete button confirms the deletion of its own
                // row.
                Button del=new Button(this); del.setText("حذف"); del.setOnClickListener(v->confirmDelete(id)); card.addView(del,new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT)); list.addView(card); }}
        // The empty-state message shows whenever the current query matches nothing, not only when
        // the closet is empty.
        count.setText(n==0?"لا توجد قطع بعد. ابدئي بتصوير وترتيب أول قطعة.":"عدد القطع المعروضة: "+n); }
    private ImageView makeMediaPreview(String mediaUri){
        if(mediaUri==null||mediaUri.isEmpty()) return null;
        ImageView iv=new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        try{
            // Content and file URIs are passed to setImageURI as they are, while any other string
            // is treated as a plain filesystem path.
            if(mediaUri.startsWith("content://")||mediaUri.startsWith("file://")){
                iv.setImageURI(Uri.parse(mediaUri));
                return iv;
            }
            File f=new File(mediaUri);
            if(f.exists()){
                // Decodes the file through ImageUtils.decodeThumbnail with 220 as its size
                // argument.
                iv.setImageBitmap(ImageUtils.decodeThumbnail(mediaUri,220));
                return iv;
            }
        }catch(Exception ignored){}
        // Reached when the path names no existing file or when loading threw, so a broken image
        // never prevents the card from being built.
        return null;
    }

    /**
     * The negative button has no listener and only closes the dialog. On confirm, render runs
     * straight after deleteCloset so the card disappears before the sync is started.
     */
    private void confirmDelete(long id){new AlertDialog.Builder(this).setTitle("حذف القطعة من دولابي؟").setMessage("سيتم حذف بيانات القطعة من Beauty Lens AI فقط. الصورة الأصلية في الاستوديو لن تُحذف.").setNegativeButton("إلغاء",null).setPositiveButton("حذف", (d,w)->{db.deleteCloset(id); render(); SyncManager.syncInBackground(this,null);}).show();}
}
