/*
 * Tests photo analysis, the selfie guide and video analysis against synthetic pictures and frames,
 * with native graphics so that bitmaps hold real pixels. Pictures are served through content URIs
 * registered on the content resolver, and video metadata and frames through
 * ShadowMediaMetadataRetriever. The PhoneGetBitmap shadow makes MediaStore decode those bytes.
 * Each picture is one background colour with a dark box, and the box's width-to-height ratio
 * drives the shape results. A 200×300 box expects the long band, 200×250 the balanced band and
 * 200×200 the round band. The background drives the lighting band: grey for suitable, black for
 * low and white for very strong.
 */
package com.raldezo.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.ByteArrayInputStream;
import java.io.File;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Photo analysis, the selfie guide and video analysis, with the ML Kit stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = VisionTest.PhoneGetBitmap.class)
public class VisionTest {
    /** Robolectric's MediaStore gives a blank 100×100 bitmap; a phone decodes the picture's stream. */
    @Implements(MediaStore.Images.Media.class)
    public static class PhoneGetBitmap {
        /**
         * Decodes the real stream, so the analysed bitmap keeps the test picture's size and
         * content. The 600×800 that the first test expects in the result depends on this.
         */
        @Implementation protected static Bitmap getBitmap(ContentResolver cr, Uri uri) throws IOException {
            try (InputStream in = cr.openInputStream(uri)) { return BitmapFactory.decodeStream(in); }
        }
    }

    /**
     * Built when JUnit constructs the test instance, so each test gets its own activity, created
     * before setUp runs T.appStart.
     */
    private PhotoAnalysisActivity photo = Robolectric.buildActivity(PhotoAnalysisActivity.class).setup().get();

    /**
     * Runs before every test because FileProvider's cached roots are static, while each test gets
     * a new data folder.
     */
    @Before public void setUp() throws Exception { T.appStart(); }

    /** Picks the picture through btnGallery and analyses it; returns the result text. */
    private String pickAndAnalyze(Uri uri, byte[] picture) {
        // The supplier creates a new stream over the same bytes each time the URI is opened, so
        // the picture can be read more than once.
        shadowOf(photo.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(picture));
        photo.findViewById(R.id.btnGallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(photo).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // The gallery must ask for ACTION_OPEN_DOCUMENT. The chosen URI comes back as the result's
        // data, as a document picker would return it.
        shadowOf(photo).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return analyze();
    }

    private String analyze() {
        photo.findViewById(R.id.btnAnalyze).performClick();
        // The result text starts with the in-progress prefix until the analysis finishes, so the
        // wait ends when that prefix is gone.
        T.await(() -> !T.text(photo, R.id.resultText).startsWith("جارِ"));
        return T.text(photo, R.id.resultText);
    }

    @Test public void galleryPictureIsAnalysedAndShared() {
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        // A grey 600×800 picture with a box of 200 wide by 300 tall, a ratio of 1.5.
        String r = pickAndAnalyze(uri, T.jpeg(600, 800, Color.rgb(200, 200, 200), 200, 200, 400, 500));
        assertNotNull(((ImageView) photo.findViewById(R.id.imagePreview)).getDrawable());
        assertTrue(photo.findViewById(R.id.btnShare).isEnabled());
        assertTrue(r, r.contains("الوجوه المكتشفة: 1") && r.contains("يميل للطول") && r.contains("الإضاءة مناسبة") && r.contains("600×800") && r.contains("غير متاح"));
        photo.findViewById(R.id.btnShare).performClick();
        // Sharing goes through a chooser whose EXTRA_INTENT carries the real share. That intent
        // must stream the picked URI itself.
        Intent share = shadowOf(photo).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // A plain white picture has no box, so the analysis must report that no clear face was
        // found.
        r = pickAndAnalyze(Uri.parse("content://com.android.providers.media.documents/document/image%3A8"), T.jpeg(300, 300, Color.WHITE));
        assertTrue(r.startsWith("لم يتم العثور على وجه واضح"));
    }

    @Test public void cameraPhotoIsAnalysedAfterRotation() throws Exception {
        // The controller is kept so the activity can be recreated as on rotation. The result then
        // arrives with null data, so the recreated instance still has to know the camera's output
        // URI.
        ActivityController<PhotoAnalysisActivity> c = Robolectric.buildActivity(PhotoAnalysisActivity.class).setup();
        photo = c.get();
        photo.findViewById(R.id.btnCamera).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(photo).getNextStartedActivityForResult();
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // The test writes the photo to the output URI itself: black 400×400 with a 200×200 box, a
        // ratio of 1.0.
        try (OutputStream os = photo.getContentResolver().openOutputStream(out)) { os.write(T.jpeg(400, 400, Color.BLACK, 100, 100, 300, 300)); }
        photo = c.recreate().get();
        shadowOf(photo).receiveResult(shot.intent, Activity.RESULT_OK, null);
        String r = analyze();
        assertTrue(r, r.contains("يميل للاستدارة") && r.contains("الإضاءة منخفضة"));
    }

    @Test public void balancedShapeAndStrongLightBands() {
        // A white picture with a box of 200 wide by 250 tall, a ratio of 1.25.
        String r = pickAndAnalyze(Uri.parse("content://com.android.providers.media.documents/document/image%3A9"), T.jpeg(600, 800, Color.WHITE, 200, 200, 400, 450));
        assertTrue(r, r.contains("متوازن/بيضاوي تقريبًا") && r.contains("الإضاءة قوية جدًا"));
    }

    @Test public void selfieGuideAsksForTheCamera() {
        SelfieGuideActivity refused = Robolectric.buildActivity(SelfieGuideActivity.class).setup().get();
        // The refusal is delivered directly with request code 71, and the status must explain that
        // the camera won't be opened.
        refused.onRequestPermissionsResult(71, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("لن نفتح الكاميرا بدون إذنك.", T.text(refused, R.id.guideStatus));
        shadowOf(refused.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SelfieGuideActivity granted = Robolectric.buildActivity(SelfieGuideActivity.class).setup().get();
        // With the permission granted, a new guide screen tries the camera. The test expects the
        // camera-could-not-start status.
        T.await(() -> T.text(granted, R.id.guideStatus).equals("تعذر تشغيل الكاميرا على هذا الجهاز."));
        HomeTest.opens(granted, R.id.btnGoAnalyze, PhotoAnalysisActivity.class);
    }

    /**
     * Built per test instance, like photo. It also supplies the context for
     * DataSource.toDataSource.
     */
    private final VideoAnalysisActivity video = Robolectric.buildActivity(VideoAnalysisActivity.class).setup().get();

    /** A 9 s video whose frame at each time (ms) has the subject's box at that left edge (-1: no subject). */
    private DataSource source(String name, long[] times, int[] lefts) {
        // The DataSource is keyed by the same content URI that pick delivers, so the retriever
        // shadow serves this metadata and these frames when the activity opens that URI.
        DataSource ds = DataSource.toDataSource(video, Uri.parse("content://videos/" + name));
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, "9000");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        for (int i = 0; i < times.length; i++)
            ShadowMediaMetadataRetriever.addFrame(ds, times[i] * 1000, lefts[i] < 0 ? T.picture(320, 240, Color.WHITE) : T.picture(320, 240, Color.WHITE, lefts[i], 40, lefts[i] + 80, 220));
        return ds;
    }

    private void pick(String name) {
        video.findViewById(R.id.btnPickVideo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(video).getNextStartedActivityForResult();
        shadowOf(video).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://videos/" + name)));
    }

    /** Subjects moving by step px a frame at the eight sample times; returns the result text. */
    private String analyse(String name, int step) {
        long[] times = new long[8]; int[] lefts = new int[8];
        // Eight samples at 1000 to 8000 ms with the box's left edge at 40 + step×k. For step 20
        // the edge runs 40, 60, … 180.
        for (int k = 0; k < 8; k++) { times[k] = 1000L * (k + 1); lefts[k] = 40 + step * k; }
        source(name, times, lefts);
        pick(name);
        video.findViewById(R.id.btnAnalyzeVideo).performClick();
        T.await(() -> !T.text(video, R.id.videoInfo).startsWith("جارِ"));
        return T.text(video, R.id.videoInfo);
    }

    @Test public void pickAnalyseAndExtractFrame() throws Exception {
        // Adds a frame at 4500 ms, half of the 9000 ms duration, with the box at 100. It is
        // registered before analyse registers the eight moving frames for the same URI.
        source("walk", new long[]{4500}, new int[]{100});
        String r = analyse("walk", 20);
        // With step 20 all 8 samples must show the subject, the shoulders and pelvis must read
        // 0.0°, and the drift must land in the clear side-movement band at 14.3%.
        assertTrue(r, r.contains("بوضوح: 8/8") && r.contains("الكتفين: 0.0° — متوازن جدًا") && r.contains("الحوض بصريًا: 0.0°") && r.contains("14.3% — حركة جانبية واضحة"));
        ((SeekBar) video.findViewById(R.id.frameSeek)).setProgress(50);
        video.findViewById(R.id.btnExtractFrame).performClick();
        Intent share = shadowOf(video).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // Extraction must leave exactly one file in cache/frames, and the shared URI's last
        // segment must be its name.
        File[] frames = new File(video.getCacheDir(), "frames").listFiles();
        assertEquals(1, frames.length);
        assertEquals(uri.getLastPathSegment(), frames[0].getName());
    }

    @Test public void videoInfoAndErrors() {
        // A blank frame at 1000 ms and a box at 2000 ms. The blank frame leaves too few clear
        // samples, so analysis must report that the body wasn't clearly visible.
        source("clip", new long[]{1000, 2000}, new int[]{-1, 50});
        pick("clip");
        // Picking alone must show the duration and resolution read from the metadata and enable
        // frame extraction.
        assertTrue(T.text(video, R.id.videoInfo).contains("المدة: 9.0 ثانية\nالدقة: 320×240"));
        assertTrue(video.findViewById(R.id.btnExtractFrame).isEnabled());
        video.findViewById(R.id.btnAnalyzeVideo).performClick();
        T.await(() -> T.text(video, R.id.videoInfo).startsWith("لم يظهر الجسم بوضوح"));
        // The retriever throws for this URI, so picking it must replace the info with the
        // cannot-read-video message.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(video, Uri.parse("content://videos/broken")), new IllegalArgumentException());
        pick("broken");
        assertEquals("تعذر قراءة الفيديو. جرّبي ملفًا آخر.", T.text(video, R.id.videoInfo));
    }

    @Test public void driftBandsAndSampleTimes() {
        // With step 0 the drift is 0.0% in the stable band. With step 4 it is 2.9% in the moderate
        // band.
        assertTrue(analyse("still", 0).contains("0.0% — ثبات جيد"));
        assertTrue(analyse("sway", 4).contains("2.9% — حركة جانبية متوسطة"));
        // Only frames at 1800, 3600, 5400 and 7200 ms exist for this source. The expected 4/4 ties
        // low-RAM analysis to those four sample times.
        shadowOf((ActivityManager) video.getSystemService(Activity.ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        source("low", new long[]{1800, 3600, 5400, 7200}, new int[]{40, 40, 40, 40});
        pick("low");
        video.findViewById(R.id.btnAnalyzeVideo).performClick();
        T.await(() -> T.text(video, R.id.videoInfo).contains("بوضوح: 4/4"));
    }
}
