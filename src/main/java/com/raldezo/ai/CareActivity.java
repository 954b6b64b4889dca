/*
 * Shows a care-routine screen where each of four buttons replaces the text of a single result view
 * with a fixed routine or home-remedy text, so only the last choice pressed is visible.
 */
package com.raldezo.ai;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class CareActivity extends AppCompatActivity {
    private TextView out;
    /**
     * The result view is looked up before any listener is attached, because every listener calls
     * show, which writes to it.
     */
    @Override protected void onCreate(Bundle b){ super.onCreate(b); setContentView(R.layout.activity_care); out=findViewById(R.id.careResult);
        findViewById(R.id.care5).setOnClickListener(v->show("روتين 5 دقائق\n\n1) اغسلي الوجه بلطف أو اشطفيه بالماء حسب احتياج بشرتك.\n2) استخدمي مرطبًا تعرفين أنه يناسبك.\n3) رتبي الشعر أو الحجاب بسرعة.\n4) مرطب شفاه.\n5) اختاري ملابس منزلية نظيفة ومريحة."));
        findViewById(R.id.care15).setOnClickListener(v->show("روتين 15 دقيقة\n\n• تنظيف لطيف للوجه.\n• ترطيب الوجه واليدين.\n• ترتيب الشعر.\n• عناية سريعة بالأظافر.\n• اختيار لبس مرتب من دولابي.\n• دقيقة تنفس وهدوء قبل الخروج أو بدء اليوم."));
        findViewById(R.id.care30).setOnClickListener(v->show("روتين 30 دقيقة\n\n• استحمام أو عناية بالجسم حسب الحاجة.\n• ترطيب.\n• شعر أو حجاب.\n• ترتيب بسيط للأظافر.\n• اختيار لوك كامل من دولابي.\n• تجهيز الشنطة والحذاء قبل الخروج."));
        findViewById(R.id.careHome).setOnClickListener(v->show("وصفة منزلية منخفضة المخاطر\n\nكمادة شوفان بسيطة: اطحني قليلًا من الشوفان العادي واخلطيه بماء فاتر حتى يصبح قوامه لينًا، ضعيه مدة قصيرة ثم اشطفيه.\n\nاختبري كمية صغيرة أولًا وتوقفي عند أي تهيج. لا نوصي بالليمون المركز أو بيكربونات الصوديوم أو الخلطات الحارقة على البشرة."));
    }
    /**
     * Replaces rather than appends, so pressing a second button discards the text of the first
     * one.
     */
    private void show(String s){out.setText(s);}
}
