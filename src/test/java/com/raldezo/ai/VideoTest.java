package com.raldezo.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.SeekBar;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Video analysis: pick, analyse sampled frames with the pose stand-in, extract and share a frame. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest {
    private final VideoAnalysisActivity video = Robolectric.buildActivity(VideoAnalysisActivity.class).setup().get();

    @Before public void setUp() throws Exception { T.appStart(); }

    /** A 9 s video whose frame at each time (ms) has the subject's box at that left edge (-1: no subject). */
    private DataSource source(String name, long[] times, int[] lefts) {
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
        assertEquals("video/*", pick.intent.getType());
        shadowOf(video).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://videos/" + name)));
    }

    /** Subjects moving by step px a frame at the eight sample times; returns the result text. */
    private String analyse(String name, int step) {
        long[] times = new long[8]; int[] lefts = new int[8];
        for (int k = 0; k < 8; k++) { times[k] = 1000L * (k + 1); lefts[k] = 40 + step * k; }
        source(name, times, lefts);
        pick(name);
        video.findViewById(R.id.btnAnalyzeVideo).performClick();
        T.await(() -> !T.text(video, R.id.videoInfo).startsWith("جارِ"));
        return T.text(video, R.id.videoInfo);
    }

    @Test public void pickAnalyseAndExtractFrame() throws Exception {
        source("walk", new long[]{4500}, new int[]{100});
        String r = analyse("walk", 20);
        assertTrue(r, r.contains("بوضوح: 8/8") && r.contains("الكتفين: 0.0° — متوازن جدًا") && r.contains("الحوض بصريًا: 0.0°") && r.contains("14.3% — حركة جانبية واضحة"));
        ((SeekBar) video.findViewById(R.id.frameSeek)).setProgress(50);
        video.findViewById(R.id.btnExtractFrame).performClick();
        Intent share = shadowOf(video).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        File[] frames = new File(video.getCacheDir(), "frames").listFiles();
        assertEquals(1, frames.length);
        assertEquals(uri.getLastPathSegment(), frames[0].getName());
    }

    @Test public void videoInfoAndErrors() {
        source("clip", new long[]{1000, 2000}, new int[]{-1, 50});
        pick("clip");
        assertTrue(T.text(video, R.id.videoInfo).contains("المدة: 9.0 ثانية\nالدقة: 320×240"));
        assertTrue(video.findViewById(R.id.btnExtractFrame).isEnabled());
        video.findViewById(R.id.btnAnalyzeVideo).performClick();
        T.await(() -> T.text(video, R.id.videoInfo).startsWith("لم يظهر الجسم بوضوح"));
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(video, Uri.parse("content://videos/broken")), new IllegalArgumentException());
        pick("broken");
        assertEquals("تعذر قراءة الفيديو. جرّبي ملفًا آخر.", T.text(video, R.id.videoInfo));
    }

    @Test public void driftBandsAndSampleTimes() {
        assertTrue(analyse("still", 0).contains("0.0% — ثبات جيد"));
        assertTrue(analyse("sway", 4).contains("2.9% — حركة جانبية متوسطة"));
        shadowOf((ActivityManager) video.getSystemService(Activity.ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        source("low", new long[]{1800, 3600, 5400, 7200}, new int[]{40, 40, 40, 40});
        pick("low");
        video.findViewById(R.id.btnAnalyzeVideo).performClick();
        T.await(() -> T.text(video, R.id.videoInfo).contains("بوضوح: 4/4"));
    }
}
