package com.google.mlkit.vision;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.ImageConvertUtils;

import java.util.function.Function;

/**
 * Stand-in shared by the face and pose detection stand-ins (ML Kit's detectors are not served
 * here). Not a model: the subject is the box of pixels that differ clearly from the picture's
 * corner colour.
 */
public final class SubjectBox {
    private SubjectBox() {}

    /** Runs on the caller's thread; the Task's listeners run on the main thread. */
    public static <T> Task<T> detect(InputImage image, Function<Rect, T> result) {
        try { return Tasks.forResult(result.apply(find(ImageConvertUtils.getInstance().getUpRightBitmap(image)))); }
        catch (Exception e) { return Tasks.forException(e); }
    }

    /** The box, or null for a uniform picture; sampled on a grid of about 400 points a side. */
    public static Rect find(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight(), step = Math.max(1, Math.max(w, h) / 400), corner = b.getPixel(0, 0);
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y += step)
            for (int x = 0; x < w; x += step) {
                int p = b.getPixel(x, y);
                if (Math.abs(Color.red(p) - Color.red(corner)) + Math.abs(Color.green(p) - Color.green(corner)) + Math.abs(Color.blue(p) - Color.blue(corner)) < 90) continue;
                left = Math.min(left, x); top = Math.min(top, y); right = Math.max(right, x + 1); bottom = Math.max(bottom, y + 1);
            }
        return right < 0 ? null : new Rect(left, top, right, bottom);
    }
}
