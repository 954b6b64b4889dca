/*
 * Lets the user pick a video, shows its duration and resolution, and either shares one frame
 * chosen with a slider or samples evenly spaced frames for pose-based balance analysis. Analysis
 * is an asynchronous chain. startAnalysis resets the shared lists and counters and opens the
 * retriever and detector fields. analyzeNext then fetches, downscales and submits one frame, and
 * its ML Kit listeners call it again until frameIndex reaches activeSampleCount. collect records
 * each frame's shoulder tilt, hip tilt and normalized shoulder center, and finishAnalysis releases
 * the resources and turns averages and spread into a rated summary. onDestroy releases anything
 * still open and deletes cached frame files written for sharing.
 */
package com.raldezo.ai;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.pose.Pose;
import com.google.mlkit.vision.pose.PoseDetection;
import com.google.mlkit.vision.pose.PoseDetector;
import com.google.mlkit.vision.pose.PoseLandmark;
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Body balance analysis of a picked video: samples a few frames with
 * MediaMetadataRetriever and runs ML Kit pose detection on each.
 */
public class VideoAnalysisActivity extends AppCompatActivity {

    /**
     * Tags the picker request so onActivityResult can recognize its result.
     */
    private static final int    REQ_VIDEO = 20;
    /**
     * Longest side, in pixels, of frames given to pose detection; larger frames are scaled so that
     * side becomes 640.
     */
    private static final int    MAX_DIM   = 640;

    /**
     * Set only by a successful pick; extractFrame and startAnalysis return early while it is null.
     */
    private Uri                    videoUri;
    /**
     * Parsed from metadata, or 0 when absent, which keeps all three action controls disabled.
     */
    private long                   durationMs;
    /**
     * Sample slots consumed in the current analysis, counting slots whose frame could not be read.
     */
    private int                    frameIndex;
    /**
     * Frames where both shoulders passed the likelihood check; fewer than 2 produce no result.
     */
    private int                    detectedFrames;
    private MediaMetadataRetriever retriever;
    /**
     * Non-null only while an analysis chain runs, which is what startAnalysis checks to refuse a
     * second chain.
     */
    private PoseDetector           detector;

    private final List<Double> shoulderAngles = new ArrayList<>();
    /**
     * Filled only when both hips are visible, so it can be shorter than shoulderAngles or empty.
     */
    private final List<Double> hipAngles      = new ArrayList<>();
    /**
     * Shoulder midpoint x as a fraction of frame width, one entry per detected frame.
     */
    private final List<Double> centers        = new ArrayList<>();

    private TextView info;
    private SeekBar  frameSeek;
    /**
     * Replaced on each analysis: 4 on low-RAM devices, otherwise 8.
     */
    private int activeSampleCount = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_analysis);
        info      = findViewById(R.id.videoInfo);
        frameSeek = findViewById(R.id.frameSeek);

        findViewById(R.id.btnPickVideo)    .setOnClickListener(v -> pickVideo());
        findViewById(R.id.btnAnalyzeVideo) .setOnClickListener(v -> startAnalysis());
        findViewById(R.id.btnExtractFrame) .setOnClickListener(v -> extractFrame());
    }

    private void pickVideo() {
        // The persistable-permission flag lets onActivityResult request a grant that outlives this
        // session.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.setType("video/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(i, REQ_VIDEO);
    }

    @Override
    protected void onActivityResult(int rc, int res, Intent data) {
        super.onActivityResult(rc, res, data);
        // Cancellations, other requests and results without a uri leave the previous video's state
        // untouched.
        if (rc != REQ_VIDEO || res != RESULT_OK || data == null || data.getData() == null) return;

        videoUri = data.getData();
        try {
            // Only the read bit of the returned flags is persisted; a failure is swallowed and the
            // uri is still used now.
            int flags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
            getContentResolver().takePersistableUriPermission(videoUri, flags);
        } catch (Exception ignored) {}

        // A local retriever reads metadata only and is released in finally; analysis opens its
        // own.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(this, videoUri);
            String dur  = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String vw   = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String vh   = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // A non-numeric duration throws NumberFormatException, which the catch below reports
            // as an unreadable video.
            durationMs  = dur == null ? 0 : Long.parseLong(dur);

            info.setText("الفيديو جاهز\n"
                    + "المدة: " + String.format("%.1f ثانية", durationMs / 1000f)
                    + "\n"
                    + "الدقة: " + vw + "×" + vh
                    + "\n\nسنحلل حتى 8 لقطات موزعة بدل معالجة كل إطار.");
            // Actions are enabled only for a positive duration, since every frame time is computed
            // as a fraction of it.
            findViewById(R.id.btnAnalyzeVideo).setEnabled(durationMs > 0);
            frameSeek.setEnabled(durationMs > 0);
            findViewById(R.id.btnExtractFrame).setEnabled(durationMs > 0);
        } catch (Exception e) {
            info.setText("تعذر قراءة الفيديو. جرّبي ملفًا آخر.");
        } finally {
            try { mmr.release(); } catch (Exception ignored) {}
        }
    }

    // ─── Frame extraction (user-selectable position) ──────────────────────────

    private void extractFrame() {
        // Maps the slider position to a timestamp, fetches that frame, writes it as a JPEG to the
        // cache and hands its content uri to ShareUtils.shareImage.
        if (videoUri == null || durationMs <= 0) return;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(this, videoUri);
            // Progress divided by 100 gives a fraction: 12,000 ms at progress 25 yields 3,000 ms,
            // passed as 3,000,000 because getFrameAtTime takes microseconds.
            long t = (long) (durationMs * (frameSeek.getProgress() / 100.0));
            Bitmap b = mmr.getFrameAtTime(t * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
            if (b == null) {
                info.setText("تعذر استخراج هذه اللقطة. حرّكي المؤشر قليلًا وجربي مرة أخرى.");
                return;
            }

            // Downscale so share intent does not create a massive bitmap
            if (Math.max(b.getWidth(), b.getHeight()) > 1600) {
                // A 3840×2160 frame gives s ≈ 0.4167 and becomes 1600×900; Math.max(1, …) keeps
                // each side at least one pixel.
                float s = 1600f / Math.max(b.getWidth(), b.getHeight());
                Bitmap scaled = Bitmap.createScaledBitmap(b,
                        Math.max(1, Math.round(b.getWidth() * s)),
                        Math.max(1, Math.round(b.getHeight() * s)), true);
                // createScaledBitmap can return the same instance, so the original is recycled
                // only when a new bitmap was made.
                if (scaled != b) b.recycle();
                b = scaled;
            }

            File dir = new File(getCacheDir(), "frames");
            if (!dir.exists()) dir.mkdirs();
            // Timestamped names keep successive extractions apart; deleteTempFrames empties this
            // folder in onDestroy.
            File f = new File(dir, "frame_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.JPEG, 88, out);
            }
            b.recycle();

            // The authority must match a FileProvider declared for this package; getUriForFile
            // throws for unconfigured paths, which the catch reports.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
            ShareUtils.shareImage(this, uri, "لقطة مستخرجة من الفيديو عبر Beauty Lens AI");
        } catch (Exception e) {
            info.setText("تعذر استخراج اللقطة من هذا الفيديو.");
        } finally {
            try { mmr.release(); } catch (Exception ignored) {}
        }
    }

    // ─── Analysis ─────────────────────────────────────────────────────────────

    private void startAnalysis() {
        // A tap while an analysis is still running (its detector is set) is ignored, so two
        // chains never share the counters.
        if (videoUri == null || detector != null) return;
        info.setText("جارِ تحليل الحركة محليًا...");
        // collect appends across frames, so values from a previous run must be cleared first.
        shoulderAngles.clear();
        hipAngles.clear();
        centers.clear();
        detectedFrames = 0; frameIndex = 0;

        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        activeSampleCount = (am != null && am.isLowRamDevice()) ? 4 : 8;

        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(this, videoUri);
        } catch (Exception e) {
            // Leaving detector null here means a later tap can start a fresh attempt.
            try { retriever.release(); } catch (Exception ignored) {}
            retriever = null;
            info.setText("تعذر فتح الفيديو للتحليل.");
            return;
        }

        // Single-image mode treats each widely spaced sample independently instead of tracking
        // across a stream.
        PoseDetectorOptions opts = new PoseDetectorOptions.Builder()
                .setDetectorMode(PoseDetectorOptions.SINGLE_IMAGE_MODE).build();
        detector = PoseDetection.getClient(opts);
        analyzeNext();
    }

    /**
     * Processes one sample per call, re-entered synchronously for an unreadable frame or from an
     * ML Kit listener otherwise, and ends in finishAnalysis.
     */
    private void analyzeNext() {
        if (frameIndex >= activeSampleCount) { finishAnalysis(); return; }

        // Samples sit at (i+1)/(n+1) of the duration, skipping both ends: 9,000 ms with 8 samples
        // gives 1,000, 2,000 … 8,000 ms.
        long tMs = (long) ((frameIndex + 1) * ((double) durationMs / (activeSampleCount + 1)));
        // Incrementing before the fetch means unreadable frames still use up a slot, so the chain
        // always ends.
        frameIndex++;

        Bitmap full = null;
        // The nearest sync frame is faster to decode but may lie some distance from tMs.
        try { full = retriever.getFrameAtTime(tMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC); }
        catch (Exception ignored) {}

        if (full == null) { analyzeNext(); return; }

        // Downscale before ML Kit
        if (Math.max(full.getWidth(), full.getHeight()) > MAX_DIM) {
            // A 1920×1080 frame gives s = 1/3 and becomes 640×360.
            float s = (float) MAX_DIM / Math.max(full.getWidth(), full.getHeight());
            Bitmap scaled = Bitmap.createScaledBitmap(full,
                    Math.max(1, Math.round(full.getWidth() * s)),
                    Math.max(1, Math.round(full.getHeight() * s)), true);
            full.recycle();
            full = scaled;
        }
        final Bitmap bmp = full;

        // Rotation 0 uses the frame as returned; both listeners recycle the bitmap before
        // continuing, and a failed detection only skips that frame.
        detector.process(InputImage.fromBitmap(bmp, 0))
                .addOnSuccessListener(pose -> { collect(pose, bmp.getWidth()); bmp.recycle(); analyzeNext(); })
                .addOnFailureListener(e -> { bmp.recycle(); analyzeNext(); });
    }

    private void collect(Pose pose, int w) {
        PoseLandmark ls = pose.getPoseLandmark(PoseLandmark.LEFT_SHOULDER);
        PoseLandmark rs = pose.getPoseLandmark(PoseLandmark.RIGHT_SHOULDER);
        PoseLandmark lh = pose.getPoseLandmark(PoseLandmark.LEFT_HIP);
        PoseLandmark rh = pose.getPoseLandmark(PoseLandmark.RIGHT_HIP);
        // A frame counts only when both shoulders are clearly in view
        if (ls == null || rs == null || ls.getInFrameLikelihood() < 0.5f || rs.getInFrameLikelihood() < 0.5f) return;
        detectedFrames++;
        // Tilt of the shoulder line in degrees from the horizontal, from atan2 of the image-space
        // deltas with the x distance taken as positive. The absolute value falls in 0–90, and equal
        // y values give 0 whether the person faces the camera or away from it.
        double s = Math.toDegrees(Math.atan2(
                rs.getPosition().y - ls.getPosition().y,
                Math.abs(rs.getPosition().x - ls.getPosition().x)));
        shoulderAngles.add(Math.abs(s));
        // Shoulders at x = 200 and 300 in a 640-wide frame give 250/640 ≈ 0.39, making frames of
        // different sizes comparable.
        centers.add(((ls.getPosition().x + rs.getPosition().x) / 2.0) / Math.max(1, w));
        if (lh != null && rh != null && lh.getInFrameLikelihood() >= 0.5f && rh.getInFrameLikelihood() >= 0.5f) {
            double hipA = Math.toDegrees(Math.atan2(
                    rh.getPosition().y - lh.getPosition().y,
                    Math.abs(rh.getPosition().x - lh.getPosition().x)));
            hipAngles.add(Math.abs(hipA));
        }
    }

    private void finishAnalysis() {
        // Releasing and nulling both fields ends the chain and lets startAnalysis run again.
        try { if (retriever != null) retriever.release(); } catch (Exception ignored) {}
        retriever = null;
        if (detector != null) { detector.close(); detector = null; }

        // With fewer than two frames no averages are shown; a single center would also give zero
        // spread.
        if (detectedFrames < 2) {
            info.setText("لم يظهر الجسم بوضوح في عدد كافٍ من اللقطات.\n\nجرّبي فيديو بإضاءة أفضل، والهاتف ثابت، والجسم ظاهر من الرأس حتى القدمين قدر الإمكان.");
            return;
        }

        double asym = avg(shoulderAngles);
        double hip  = avg(hipAngles);
        // Centers 0.40, 0.42, 0.44 have mean 0.42 and spread ≈ 0.0163, so sw ≈ 1.6 and falls in
        // the first band, under 2.5.
        double sw   = std(centers) * 100.0;
        // Shoulder tilt bands: under 3 degrees, under 6, and everything above.
        String al = asym < 3 ? "متوازن جدًا" : (asym < 6 ? "ميل بسيط" : "ميل ملحوظ");
        String sl = sw   < 2.5 ? "ثبات جيد" : (sw < 5 ? "حركة جانبية متوسطة" : "حركة جانبية واضحة");

        info.setText("نتيجة الحركة\n\n"
                + "• اللقطات التي ظهر فيها الجسم بوضوح: " + detectedFrames + "/" + activeSampleCount + "\n"
                + "• متوسط ميل خط الكتفين: " + String.format("%.1f°", asym) + " — " + al + "\n"
                + (hipAngles.isEmpty() ? "" : "• متوسط ميل الحوض بصريًا: " + String.format("%.1f°", hip) + "\n")
                + "• تغير موضع مركز الكتفين: " + String.format("%.1f%%", sw) + " — " + sl + "\n\n"
                + "هذه قراءة مظهر وحركة فقط، وليست تشخيصًا طبيًا للمشي أو العمود الفقري.");
    }

    private static double avg(List<Double> v) {
        // Returns 0 for an empty list instead of dividing by zero.
        if (v.isEmpty()) return 0;
        double s = 0; for (double x : v) s += x; return s / v.size();
    }

    /**
     * Population standard deviation, dividing by n; 0 for fewer than two values.
     */
    private static double std(List<Double> v) {
        if (v.size() < 2) return 0;
        double m = avg(v), s = 0;
        for (double x : v) s += (x - m) * (x - m);
        return Math.sqrt(s / v.size());
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Covers an activity closed mid-analysis, when the chain's retriever and detector are
        // still open.
        try { if (retriever != null) retriever.release(); } catch (Exception ignored) {}
        if (detector != null) detector.close();
        deleteTempFrames();
    }

    private void deleteTempFrames() {
        File dir = new File(getCacheDir(), "frames");
        // listFiles returns null when the folder was never created, so nothing is deleted;
        // individual delete failures are ignored.
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) { try { f.delete(); } catch (Exception ignored) {} }
    }
}
