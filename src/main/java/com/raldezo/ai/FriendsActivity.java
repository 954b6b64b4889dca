/*
 * Lets the user invite friends through a share sheet with a fixed message, or open a chat link
 * addressed to a typed phone number.
 */
package com.raldezo.ai;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class FriendsActivity extends AppCompatActivity { @Override protected void onCreate(Bundle b){super.onCreate(b); setContentView(R.layout.activity_friends);
 findViewById(R.id.btnInvite).setOnClickListener(v->ShareUtils.shareText(this,"جربي معي Beauty Lens AI — تطبيق مجاني للملابس والعناية وتنظيم دولابي والخصوصية أولًا."));
 findViewById(R.id.btnWhatsApp).setOnClickListener(v->openWhatsApp());
}
/**
 * Keeps only digits, so "+20 100-123-4567" becomes "201001234567". Fewer than 8 digits is rejected
 * with a toast. The message is URL-encoded, and a toast is shown if no app can handle the view
 * intent.
 */
private void openWhatsApp(){String n=((EditText)findViewById(R.id.phoneInput)).getText().toString().replaceAll("[^0-9]",""); if(n.length()<8){Toast.makeText(this,"اكتبي رقمًا صحيحًا مع رمز الدولة",Toast.LENGTH_SHORT).show();return;} String msg="أهلاً، أرسلت لك من Beauty Lens AI 💗"; Uri u=Uri.parse("https://wa.me/"+n+"?text="+Uri.encode(msg)); try{startActivity(new Intent(Intent.ACTION_VIEW,u));}catch(ActivityNotFoundException e){Toast.makeText(this,"لم أجد تطبيقًا يفتح الرابط",Toast.LENGTH_SHORT).show();}}}
