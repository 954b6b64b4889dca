/*
 * Helpers shared by the Robolectric tests. await polls a condition while draining the main looper,
 * so results that background threads post there get applied. Other helpers read text from views,
 * count a cursor's rows and close it, draw test pictures with a dark box, and fill in or confirm
 * the latest dialog. appStart resets the process-wide state that tests expect to find fresh.
 */
package com.raldezo.ai;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.mlkit.common.sdkinternal.MlKitContext;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Test helpers. */
final class T {
    private T() {}

    /** Runs the main looper until the condition holds (background work posts its results there). */
    static void await(BooleanSupplier done) {
        // Each round drains the main looper before checking the condition, then sleeps 20 ms.
        // After 20 s of wall time, fail throws an AssertionError.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out");
    }

    /**
     * Collects the text of every TextView depth-first, each followed by a newline. Other leaf
     * views add nothing, so callers test the result with contains.
     */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    /**
     * The try-with-resources on the parameter closes the cursor, so callers can pass a fresh query
     * straight in.
     */
    static int count(Cursor c) { try (c) { return c.getCount(); } }

    /**
     * The view must exist and be a TextView, otherwise the cast or the getText call throws.
     */
    static String text(android.app.Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * What a phone's app start does and Robolectric doesn't: ML Kit's context (MlKitInitProvider),
     * and FileProvider's roots read anew (they stay in a static map while each test has a new data folder).
     */
    static void appStart() throws Exception {
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication());
        // FileProvider keeps its roots in the private static sCache. Clearing it by reflection
        // makes the next lookup read the roots for this test's data folder.
        Field f = FileProvider.class.getDeclaredField("sCache");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
    }

    /** A picture of one colour with an optional darker box (left, top, right, bottom). */
    static Bitmap picture(int w, int h, int background, int... box) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(background);
        Paint dark = new Paint();
        // The box colour is fixed. Against white its channel differences sum to 165+205+215=585,
        // against black to 180, and against grey 200 to 420. Each of these is well above
        // SubjectBox.find's threshold of 90.
        dark.setColor(Color.rgb(90, 50, 40));
        // The box is drawn only when exactly four values are given, in the order left, top, right,
        // bottom. Any other count gives a plain picture.
        if (box.length == 4) new Canvas(b).drawRect(box[0], box[1], box[2], box[3], dark);
        return b;
    }

    static byte[] jpeg(int w, int h, int background, int... box) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compressed as a JPEG at quality 95, so the bytes decode like a real photo.
        picture(w, h, background, box).compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** Types into the dialog's fields, in order. */
    static void fillDialog(String... values) {
        List<EditText> fields = new ArrayList<>();
        collect(dialog().getWindow().getDecorView(), fields);
        // Fields are taken in depth-first view order. Extra values throw
        // IndexOutOfBoundsException, and fields beyond the values are left unchanged.
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
    }

    private static void collect(View v, List<EditText> into) {
        if (v instanceof EditText) into.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), into);
    }

    /**
     * The latest dialog shown must be an androidx AlertDialog, or the cast fails.
     */
    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the main looper so that work the button posts runs before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
