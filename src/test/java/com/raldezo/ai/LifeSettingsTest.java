package com.raldezo.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Life notes, and Settings' export and delete-all. */
@RunWith(RobolectricTestRunner.class)
public class LifeSettingsTest {
    private final AppDb db = new AppDb(RuntimeEnvironment.getApplication());

    @Test public void addNoteAndRefuseEmptyTitle() {
        LifeActivity life = Robolectric.buildActivity(LifeActivity.class).setup().get();
        ViewGroup notes = life.findViewById(R.id.notesList);
        life.findViewById(R.id.btnAddNote).performClick();
        T.fillDialog(" ", "نص بلا عنوان", "");
        T.confirm();
        assertEquals("اكتبي عنوانًا للملاحظة", ShadowToast.getTextOfLatestToast());
        assertEquals(0, notes.getChildCount());
        life.findViewById(R.id.btnAddNote).performClick();
        T.fillDialog("امتنان", "يوم جميل مع أمي", "يوميات");
        T.confirm();
        assertEquals("امتنان • يوميات\nيوم جميل مع أمي\n", T.texts(notes));
    }

    @Test public void exportSharesJsonBackup() throws Exception {
        T.appStart();
        db.addCloset("فستان", "فستان", "أسود", "", "", "content://photos/1");
        db.addNote("هدف", "المشي يوميًا", "هدف");
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        s.findViewById(R.id.btnExport).performClick();
        Intent share = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", uri.getScheme());
        JSONObject root;
        try (InputStream in = s.getContentResolver().openInputStream(uri)) { root = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
        assertEquals("RaldeZoAI-backup-v2", root.getString("format"));
        assertTrue(root.getString("mediaPolicy").startsWith("Media files are not included"));
        JSONObject item = root.getJSONArray("closet").getJSONObject(0);
        assertEquals("فستان", item.getString("name"));
        assertTrue(item.getBoolean("hasLocalMedia"));
        assertEquals("المشي يوميًا", root.getJSONArray("life").getJSONObject(0).getString("body"));
    }

    @Test public void deleteAllEmptiesClosetAndLife() {
        db.addCloset("حذاء", "حذاء", "", "", "", null);
        db.addNote("فكرة", "", "");
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        s.findViewById(R.id.btnDeleteAll).performClick();
        T.confirm();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("تم مسح المحتوى المحلي"));
        ClosetActivity closet = Robolectric.buildActivity(ClosetActivity.class).setup().get();
        assertEquals(0, ((ViewGroup) closet.findViewById(R.id.closetList)).getChildCount());
        LifeActivity life = Robolectric.buildActivity(LifeActivity.class).setup().get();
        assertEquals(0, ((ViewGroup) life.findViewById(R.id.notesList)).getChildCount());
    }
}
