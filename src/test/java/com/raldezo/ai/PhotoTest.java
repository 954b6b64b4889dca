package com.raldezo.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Photo analysis from the gallery and the camera, and the selfie guide. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoTest.PhoneGetBitmap.class)
public class PhotoTest {
    /** Robolectric's MediaStore gives a blank 100×100 bitmap; a phone decodes the picture's stream. */
    @Implements(MediaStore.Images.Media.class)
    public static class PhoneGetBitmap {
        @Implementation protected static Bitmap getBitmap(ContentResolver cr, Uri uri) throws IOException {
            try (InputStream in = cr.openInputStream(uri)) { return BitmapFactory.decodeStream(in); }
        }
    }

    private final PhotoAnalysisActivity photo = Robolectric.buildActivity(PhotoAnalysisActivity.class).setup().get();

    @Before public void setUp() throws Exception {
        T.appStart();
    }

    /** Picks the picture through btnGallery and analyses it; returns the result text. */
    private String pickAndAnalyze(Uri uri, byte[] picture) {
        shadowOf(photo.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(picture));
        photo.findViewById(R.id.btnGallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(photo).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(photo).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return analyze();
    }

    private String analyze() {
        photo.findViewById(R.id.btnAnalyze).performClick();
        T.await(() -> !T.text(photo, R.id.resultText).startsWith("جارِ"));
        return T.text(photo, R.id.resultText);
    }

    @Test public void galleryPictureIsAnalysedAndShared() {
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        String r = pickAndAnalyze(uri, T.jpeg(600, 800, Color.rgb(200, 200, 200), 200, 200, 400, 500));
        assertNotNull(((ImageView) photo.findViewById(R.id.imagePreview)).getDrawable());
        assertTrue(photo.findViewById(R.id.btnShare).isEnabled());
        assertTrue(r, r.contains("الوجوه المكتشفة: 1") && r.contains("يميل للطول") && r.contains("الإضاءة مناسبة") && r.contains("600×800") && r.contains("غير متاح"));
        photo.findViewById(R.id.btnShare).performClick();
        Intent share = shadowOf(photo).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        r = pickAndAnalyze(Uri.parse("content://com.android.providers.media.documents/document/image%3A8"), T.jpeg(300, 300, Color.WHITE));
        assertTrue(r.startsWith("لم يتم العثور على وجه واضح"));
    }

    @Test public void cameraPhotoIsAnalysed() throws Exception {
        photo.findViewById(R.id.btnCamera).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(photo).getNextStartedActivityForResult();
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals(photo.getPackageName() + ".fileprovider", out.getAuthority());
        try (OutputStream os = photo.getContentResolver().openOutputStream(out)) { os.write(T.jpeg(400, 400, Color.BLACK, 100, 100, 300, 300)); }
        shadowOf(photo).receiveResult(shot.intent, Activity.RESULT_OK, null);
        String r = analyze();
        assertTrue(r, r.contains("يميل للاستدارة") && r.contains("الإضاءة منخفضة"));
    }

    @Test public void balancedShapeAndStrongLightBands() {
        String r = pickAndAnalyze(Uri.parse("content://com.android.providers.media.documents/document/image%3A9"), T.jpeg(600, 800, Color.WHITE, 200, 200, 400, 450));
        assertTrue(r, r.contains("متوازن/بيضاوي تقريبًا") && r.contains("الإضاءة قوية جدًا"));
    }

    @Test public void selfieGuideAsksForTheCamera() {
        SelfieGuideActivity refused = Robolectric.buildActivity(SelfieGuideActivity.class).setup().get();
        refused.onRequestPermissionsResult(71, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("لن نفتح الكاميرا بدون إذنك.", T.text(refused, R.id.guideStatus));
        shadowOf(refused.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SelfieGuideActivity granted = Robolectric.buildActivity(SelfieGuideActivity.class).setup().get();
        T.await(() -> T.text(granted, R.id.guideStatus).equals("تعذر تشغيل الكاميرا على هذا الجهاز."));
        HomeTest.opens(granted, R.id.btnGoAnalyze, PhotoAnalysisActivity.class);
    }
}
