/*
 * Tests voice practice, care routines and the friends screen. Recording uses a synthetic
 * ShadowAudioRecord source whose silent blocks set the pause share. Word counting is fed a
 * transcript through ShadowSpeechRecognizer, whose result text is read right away. The care
 * buttons are checked to replace each other's text. The friends tests cover the chooser-wrapped
 * invite and the WhatsApp link built from a typed number.
 */
package com.raldezo.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

/** Voice practice, care routines and friends. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCareFriendsTest {
    private VoicePracticeActivity voice() {
        // RECORD_AUDIO is granted on the application before the activity is built, so recording
        // can start without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(VoicePracticeActivity.class).setup().get();
    }

    /** Records blocks of loud speech, every quietEvery-th block silent (0: none); returns the result. */
    private String record(int quietEvery) throws Exception {
        // A one-element array, so the anonymous source can count the blocks it has served.
        int[] block = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] a, int off, int len, boolean blocking) {
                // Every quietEvery-th block read is silent and the rest have amplitude 3000. With
                // 4, blocks 4, 8, 12 … are silent, a quarter of them. With 2 half are silent,
                // which the test expects as 50% pauses. With 0 none are silent.
                short v = (short) (quietEvery > 0 && ++block[0] % quietEvery == 0 ? 0 : 3000);
                // Samples alternate between +v and -v by their index in the array, so a loud block
                // is a square wave, not a constant level.
                for (int i = off; i < off + len; i++) a[i] = (i % 2 == 0) ? v : (short) -v;
                return len;
            }
        });
        VoicePracticeActivity a = voice();
        a.findViewById(R.id.btnRecord).performClick();
        // The recording runs for 200 ms of real time between the two taps.
        Thread.sleep(200);
        a.findViewById(R.id.btnRecord).performClick();
        T.await(() -> T.text(a, R.id.voiceResult).startsWith("نتيجة التمرين"));
        return T.text(a, R.id.voiceResult);
    }

    private String words(String transcript) {
        VoicePracticeActivity a = voice();
        a.findViewById(R.id.btnSpeechWords).performClick();
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(transcript)));
        // The bundle holds one transcript, and it is delivered to the recognizer that the tap
        // created. The result is read without waiting, so it must be written on this thread.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(b);
        return T.text(a, R.id.voiceResult);
    }

    @Test public void recordingGivesSilenceShareAndStability() throws Exception {
        String r = record(4);
        assertTrue(r, r.contains("% — متوازن") && r.contains("استقرار مستوى الصوت: متنوع طبيعيًا"));
        VoicePracticeActivity refused = Robolectric.buildActivity(VoicePracticeActivity.class).setup().get();
        refused.findViewById(R.id.btnRecord).performClick();
        // Refusing RECORD_AUDIO is delivered with request code 40 after the tap, and the result
        // must say the microphone won't be used.
        refused.onRequestPermissionsResult(40, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("لن نستخدم الميكروفون بدون إذنك.", T.text(refused, R.id.voiceResult));
    }

    @Test public void speechWordsPaceAndFillers() {
        // Six words give 360 words a minute, fast, and "يعني" twice plus "بصراحة" make 3 fillers.
        // The pace scales as words×60: one word gives 60 and two give 120.
        String r = words("يعني أنا بصراحة أحب التمرين يعني");
        assertTrue(r, r.contains("الكلمات: 6") && r.contains("360 كلمة/دقيقة — سريع") && r.contains("كلمات حشو مرصودة: 3"));
        VoicePracticeActivity a = voice();
        a.findViewById(R.id.btnSpeechWords).performClick();
        // A no-match error must show the incomplete on-device recognition message.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertTrue(T.text(a, R.id.voiceResult).startsWith("لم يكتمل التعرف المحلي"));
        // With on-device recognition reported unavailable, the next tap must say the phone doesn't
        // offer it.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        a.findViewById(R.id.btnSpeechWords).performClick();
        assertTrue(T.text(a, R.id.voiceResult).startsWith("هذا الهاتف لا يوفّر التعرف على الكلام محليًا"));
    }

    @Test public void paceAndPauseBands() throws Exception {
        assertTrue(words("مرحبا").contains("60 كلمة/دقيقة — هادئ/بطيء"));
        assertTrue(words("مرحبا بكم").contains("120 كلمة/دقيقة — مناسب غالبًا"));
        assertTrue(record(0).contains("0% — قليل جدًا"));
        assertTrue(record(2).contains("50% — الوقفات كثيرة نسبيًا"));
    }

    @Test public void careRoutinesReplaceEachOther() {
        CareActivity care = Robolectric.buildActivity(CareActivity.class).setup().get();
        // Each title ends in a newline, so the result must start with the whole title line. The
        // buttons are pressed in the same order as the titles.
        String[] titles = {"روتين 5 دقائق\n", "روتين 15 دقيقة\n", "روتين 30 دقيقة\n", "وصفة منزلية منخفضة المخاطر\n"};
        int i = 0;
        for (int button : new int[]{R.id.care5, R.id.care15, R.id.care30, R.id.careHome}) {
            care.findViewById(button).performClick();
            assertTrue(T.text(care, R.id.careResult).startsWith(titles[i++]));
        }
    }

    @Test public void friendsInviteAndWhatsApp() {
        FriendsActivity f = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        f.findViewById(R.id.btnInvite).performClick();
        // The invite is wrapped in a chooser, and its text must start with the invite line.
        Intent invite = shadowOf(f).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).startsWith("جربي معي Beauty Lens AI"));
        ((EditText) f.findViewById(R.id.phoneInput)).setText("+966 50-123 4567");
        f.findViewById(R.id.btnWhatsApp).performClick();
        Intent wa = shadowOf(f).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wa.getAction());
        // The spaces, dashes and plus sign must be dropped from the number, leaving only digits,
        // and the message must be URI-encoded into the link's text parameter.
        assertEquals(Uri.parse("https://wa.me/966501234567?text=" + Uri.encode("أهلاً، أرسلت لك من Beauty Lens AI 💗")), wa.getData());
        ((EditText) f.findViewById(R.id.phoneInput)).setText("123-4567");
        // A number this short must be refused with a toast, and no activity may be started.
        f.findViewById(R.id.btnWhatsApp).performClick();
        assertEquals("اكتبي رقمًا صحيحًا مع رمز الدولة", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(f).getNextStartedActivity());
    }
}
