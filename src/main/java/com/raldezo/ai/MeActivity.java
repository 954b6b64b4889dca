/*
 * Menu screen that starts one analysis or practice activity per button.
 */
package com.raldezo.ai;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The on-device tools about the user herself: photo, selfie guide, video, voice and care.
 */
public class MeActivity extends AppCompatActivity {
    /**
     * Plain explicit Intents without extras, so each target screen must start with no input.
     */
    @Override protected void onCreate(Bundle b){super.onCreate(b); setContentView(R.layout.activity_me);
        findViewById(R.id.btnPhoto).setOnClickListener(v->startActivity(new Intent(this,PhotoAnalysisActivity.class)));
        findViewById(R.id.btnSelfieGuide).setOnClickListener(v->startActivity(new Intent(this,SelfieGuideActivity.class)));
        findViewById(R.id.btnVideo).setOnClickListener(v->startActivity(new Intent(this,VideoAnalysisActivity.class)));
        findViewById(R.id.btnVoice).setOnClickListener(v->startActivity(new Intent(this,VoicePracticeActivity.class)));
        findViewById(R.id.btnCare).setOnClickListener(v->startActivity(new Intent(this,CareActivity.class)));
    }
}
