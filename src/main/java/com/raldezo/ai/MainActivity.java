/*
 * Launcher screen that starts one activity per button, with no data passed in the Intents.
 */
package com.raldezo.ai;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher screen: the privacy banner from the layout and one button per part of the app.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Each button's click starts its screen directly, with no result expected back.
     */
    @Override protected void onCreate(Bundle b){super.onCreate(b); setContentView(R.layout.activity_main);
        findViewById(R.id.btnMe).setOnClickListener(v->startActivity(new Intent(this,MeActivity.class)));
        findViewById(R.id.btnCloset).setOnClickListener(v->startActivity(new Intent(this,ClosetActivity.class)));
        findViewById(R.id.btnLife).setOnClickListener(v->startActivity(new Intent(this,LifeActivity.class)));
        findViewById(R.id.btnFriends).setOnClickListener(v->startActivity(new Intent(this,FriendsActivity.class)));
        findViewById(R.id.btnSettings).setOnClickListener(v->startActivity(new Intent(this,SettingsActivity.class)));
    }
}
