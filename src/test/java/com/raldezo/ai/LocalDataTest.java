/*
 * Runs the local-data screens and AppDb against one Robolectric database. Items are added through
 * the UI with gallery and camera photos, searched and deleted. The closet tools are tried on empty
 * and filled closets, notes are added, and Settings' export and delete-all are checked. Together
 * the tests prove the rules of the search query, the tombstones and the dirty flag.
 */
package com.raldezo.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.raldezo.ai.T.count;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The closet, its tools, life notes, Settings' export and delete-all, and AppDb's rules. */
@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {
    /**
     * Opens the same database file as the activities, so rows added here show up on their screens.
     */
    private final AppDb db = new AppDb(RuntimeEnvironment.getApplication());

    @Before public void setUp() throws Exception { T.appStart(); }

    private static void type(Activity a, int id, String s) { ((EditText) a.findViewById(id)).setText(s); }

    /**
     * Saves one item with a picked photo and one with a camera photo, then checks the list's
     * count, search and delete.
     */
    @Test public void addSearchAndDeleteItems() throws Exception {
        ActivityController<ClosetActivity> list = Robolectric.buildActivity(ClosetActivity.class).setup();
        ClosetActivity closet = list.get();
        AddClosetItemActivity add = HomeTest.opens(closet, R.id.btnAddCloset, AddClosetItemActivity.class);
        // Saving with an empty name must show the toast and leave the activity open.
        add.findViewById(R.id.btnSaveCloset).performClick();
        assertEquals("اكتبي اسم القطعة أولًا", ShadowToast.getTextOfLatestToast());
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A1");
        // The picked Uri is given readable JPEG bytes, so the preview's setImageURI has something
        // to read.
        shadowOf(add.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(T.jpeg(40, 30, Color.RED)));
        add.findViewById(R.id.btnClosetGallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        // Hands the picker's result back with the picked Uri as data.
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        type(add, R.id.itemName, "فستان سهرة");
        type(add, R.id.itemCategory, "فستان");
        add.findViewById(R.id.btnSaveCloset).performClick();
        assertTrue(add.isFinishing());

        // A fresh activity is used, so the camera item's photo is not mixed with the first item's.
        add = Robolectric.buildActivity(AddClosetItemActivity.class).setup().get();
        add.findViewById(R.id.btnClosetCamera).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(add).getNextStartedActivityForResult();
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // Writes through the FileProvider Uri that the activity passed as EXTRA_OUTPUT, standing
        // in for the camera app.
        try (OutputStream os = add.getContentResolver().openOutputStream(out)) { os.write(T.jpeg(40, 30, Color.BLUE)); }
        // Null data is enough, because the camera branch reads only cameraFile.
        shadowOf(add).receiveResult(shot.intent, Activity.RESULT_OK, null);
        type(add, R.id.itemName, "بلوزة");
        type(add, R.id.itemColor, "أبيض");
        type(add, R.id.itemLocation, "الرف العلوي");
        add.findViewById(R.id.btnSaveCloset).performClick();

        // Pausing and resuming makes the list show the two newly saved rows.
        list.pause().resume();
        ViewGroup cards = closet.findViewById(R.id.closetList);
        assertEquals("عدد القطع المعروضة: 2", T.text(closet, R.id.closetCount));
        // Both items have a photo, so each card begins with an ImageView.
        for (int i = 0; i < 2; i++) assertTrue(((ViewGroup) cards.getChildAt(i)).getChildAt(0) instanceof ImageView);
        assertTrue(T.texts(cards).contains("أبيض • الرف العلوي"));
        // Only the camera item has a location containing the query, so one card remains.
        type(closet, R.id.searchCloset, "الرف");
        assertEquals("عدد القطع المعروضة: 1", T.text(closet, R.id.closetCount));
        type(closet, R.id.searchCloset, "");
        // Rows are shown newest first, so the first card is the camera item and its last child is
        // clicked to delete it.
        ViewGroup first = (ViewGroup) cards.getChildAt(0);
        first.getChildAt(first.getChildCount() - 1).performClick();
        T.confirm();
        assertEquals("عدد القطع المعروضة: 1", T.text(closet, R.id.closetCount));
        // The gallery item survives the deletion.
        assertTrue(T.texts(cards).contains("فستان سهرة"));
    }

    /**
     * Runs organize, outfit and should-buy on an empty closet, then on four and five items added
     * straight into AppDb.
     */
    @Test public void toolsOnEmptyAndSavedCloset() {
        ClosetToolsActivity t = Robolectric.buildActivity(ClosetToolsActivity.class).setup().get();
        t.findViewById(R.id.btnOrganize).performClick();
        assertEquals("دولابك فارغ. أضيفي القطع أولًا.", T.text(t, R.id.toolsResult));
        t.findViewById(R.id.btnOutfit).performClick();
        assertEquals("أضيفي ملابسك أولًا.", T.text(t, R.id.toolsResult));
        t.findViewById(R.id.btnShouldBuy).performClick();
        T.fillDialog("معطف", "");
        T.confirm();
        assertTrue(T.text(t, R.id.toolsResult).contains("قطع من نفس النوع: 0\n• من نفس النوع واللون: 0\n\nلا توجد قطعة مطابقة"));
        db.addCloset("بلوزة حرير", "بلوزة", "وردي", "شماعة", "", null);
        db.addCloset("بنطلون قماش", "بنطلون", "رمادي", "", "", null);
        db.addCloset("تنورة", "تنورة", "أحمر", "", "", null);
        // Two of these four rows have an empty location, which the expected plan text counts.
        db.addCloset("صندل", "حذاء", "بيج", "درج", "", null);
        t.findViewById(R.id.btnOrganize).performClick();
        String plan = T.text(t, R.id.toolsResult);
        assertTrue(plan.contains("• بلوزة: 1 قطعة") && plan.contains("لديك 2 قطعة بدون مكان محدد"));
        t.findViewById(R.id.btnOutfit).performClick();
        String look = T.text(t, R.id.toolsResult);
        assertTrue(look, look.contains("• أعلى: بلوزة حرير (وردي)\n• أسفل: بنطلون قماش (رمادي)\n• حذاء: صندل (بيج)"));
        // A fifth row of another category changes the suggested outfit.
        db.addCloset("فستان", "فستان", "أسود", "", "", null);
        t.findViewById(R.id.btnOutfit).performClick();
        assertTrue(T.text(t, R.id.toolsResult).contains("• القطعة الرئيسية: فستان (أسود)"));
        t.findViewById(R.id.btnShouldBuy).performClick();
        T.fillDialog("بلوزة", "وردي");
        T.confirm();
        String verdict = T.text(t, R.id.toolsResult);
        assertTrue(verdict.contains("قطع من نفس النوع: 1\n• من نفس النوع واللون: 1") && verdict.contains("اشتريها فقط لو"));
    }

    /**
     * Each of the five queries matches the dress through a different column: name, part of
     * category, color, location and notes.
     */
    @Test public void searchMatchesEachTextFieldAndHidesDeletions() {
        long dress = db.addCloset("فستان", "سهرة", "كحلي", "الدرج", "هدية", null);
        db.addCloset("حذاء", "رياضي", "", "", "", null);
        for (String q : new String[]{"فستان", "سهر", "كحلي", "الدرج", "هدية"}) assertEquals(q, 1, count(db.closet(q)));
        // An empty query skips every LIKE test and returns both rows.
        assertEquals(2, count(db.closet("")));
        assertEquals(0, count(db.closet("معطف")));
        db.deleteCloset(dress);
        assertEquals(0, count(db.closet("فستان")));
        // The deleted row is hidden from search but is still dirty, so both rows wait for sync.
        assertEquals(2, count(db.dirtyCloset()));
    }

    @Test public void addNoteAndRefuseEmptyTitle() {
        LifeActivity life = Robolectric.buildActivity(LifeActivity.class).setup().get();
        ViewGroup notes = life.findViewById(R.id.notesList);
        life.findViewById(R.id.btnAddNote).performClick();
        // A title of one space trims to empty, so nothing is saved and no card appears.
        T.fillDialog(" ", "نص بلا عنوان", "");
        T.confirm();
        assertEquals("اكتبي عنوانًا للملاحظة", ShadowToast.getTextOfLatestToast());
        assertEquals(0, notes.getChildCount());
        life.findViewById(R.id.btnAddNote).performClick();
        T.fillDialog("امتنان", "يوم جميل مع أمي", "يوميات");
        T.confirm();
        // The card shows the title, the type after a bullet, and the body on the next line.
        assertEquals("امتنان • يوميات\nيوم جميل مع أمي\n", T.texts(notes));
    }

    @Test public void exportSharesJsonBackup() throws Exception {
        db.addCloset("فستان", "فستان", "أسود", "", "", "content://photos/1");
        db.addNote("هدف", "المشي يوميًا", "هدف");
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        s.findViewById(R.id.btnExport).performClick();
        // The share sheet wraps the send Intent in EXTRA_INTENT; the backup file is read back
        // through its stream Uri.
        Intent share = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        JSONObject root;
        try (InputStream in = s.getContentResolver().openInputStream(uri)) { root = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
        assertEquals("RaldeZoAI-backup-v2", root.getString("format"));
        assertTrue(root.getString("mediaPolicy").startsWith("Media files are not included"));
        JSONObject item = root.getJSONArray("closet").getJSONObject(0);
        assertEquals("فستان", item.getString("name"));
        // The item was stored with an image path, so the export flags local media for it.
        assertTrue(item.getBoolean("hasLocalMedia"));
        assertEquals("المشي يوميًا", root.getJSONArray("life").getJSONObject(0).getString("body"));
    }

    /**
     * clearAll marks every live row deleted, and both lists skip deleted rows, so freshly built
     * screens show no cards.
     */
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
