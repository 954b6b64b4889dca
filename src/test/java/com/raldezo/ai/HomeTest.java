/*
 * Drives the launcher and Me screens through Robolectric, clicking each button and checking which
 * activity was requested. Each requested activity is then set up from that same Intent, so a
 * screen that fails in onCreate also fails the test.
 */
package com.raldezo.ai;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start: MainActivity, and through Me every screen; each button opens its activity. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test public void homeButtonsOpenEveryScreen() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Me screen built here is reused below to click its own buttons.
        Activity me = opens(main, R.id.btnMe, MeActivity.class);
        opens(main, R.id.btnCloset, ClosetActivity.class);
        opens(main, R.id.btnLife, LifeActivity.class);
        opens(main, R.id.btnFriends, FriendsActivity.class);
        opens(main, R.id.btnSettings, SettingsActivity.class);
        opens(me, R.id.btnPhoto, PhotoAnalysisActivity.class);
        opens(me, R.id.btnSelfieGuide, SelfieGuideActivity.class);
        opens(me, R.id.btnVideo, VideoAnalysisActivity.class);
        opens(me, R.id.btnVoice, VoicePracticeActivity.class);
        opens(me, R.id.btnCare, CareActivity.class);
    }

    /** Clicks the button and starts the activity it asks for. */
    static <T extends Activity> T opens(Activity from, int button, Class<T> type) {
        from.findViewById(button).performClick();
        // Taking the next started Intent removes it from the queue, so each click is checked
        // against its own Intent.
        android.content.Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Builds the target with the captured Intent, so any extras reach it as in a real launch.
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
