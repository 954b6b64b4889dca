/*
 * Lists the notes that are not deleted as cards in newest-first order, and adds notes through a
 * three-field dialog. After every save the whole list is rebuilt from AppDb, so the screen always
 * matches the stored rows.
 */
package com.raldezo.ai;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Life notes: each note is a card with its title, body and type; the add dialog stores a new one.
 */
public class LifeActivity extends AppCompatActivity {
    private LinearLayout list; private AppDb db;
    @Override protected void onCreate(Bundle b){super.onCreate(b); setContentView(R.layout.activity_life); db=new AppDb(this); list=findViewById(R.id.notesList);
        findViewById(R.id.btnAddNote).setOnClickListener(v->addDialog()); render();}
    /**
     * Converts 14dp to pixels (density 2 gives 28) for padding and bottom margin. The cursor
     * closes when rendering ends.
     */
    private void render(){list.removeAllViews(); int p=Math.round(14*getResources().getDisplayMetrics().density); try(Cursor c=db.notes()){while(c.moveToNext()){
        // The type follows a bullet only when it is non-empty, e.g. "title • type" then the body
        // on the next line.
        String type=c.getString(c.getColumnIndexOrThrow("type")); TextView t=new TextView(this); t.setText(c.getString(c.getColumnIndexOrThrow("title"))+(type==null||type.isEmpty()?"":" • "+type)+"\n"+c.getString(c.getColumnIndexOrThrow("body")));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each card spans the width.
        t.setTextColor(getColor(R.color.text_primary)); t.setBackgroundResource(R.drawable.bg_card); t.setPadding(p,p,p,p); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.setMargins(0,0,0,p); list.addView(t,lp);}}}
    private void addDialog(){LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); int p=Math.round(18*getResources().getDisplayMetrics().density); box.setPadding(p,0,p,0);
        EditText title=new EditText(this); title.setHint("العنوان"); box.addView(title); EditText body=new EditText(this); body.setHint("الملاحظة"); box.addView(body); EditText type=new EditText(this); type.setHint("النوع، مثال: هدف أو امتنان"); box.addView(type);
        // A blank or whitespace-only title shows a toast and saves nothing; the dialog still
        // closes.
        new AlertDialog.Builder(this).setTitle("ملاحظة جديدة").setView(box).setNegativeButton("إلغاء",null).setPositiveButton("حفظ",(d,x)->{String t=title.getText().toString().trim(); if(t.isEmpty()){Toast.makeText(this,"اكتبي عنوانًا للملاحظة",Toast.LENGTH_SHORT).show(); return;}
            db.addNote(t,body.getText().toString().trim(),type.getText().toString().trim()); render();}).show();}
}
