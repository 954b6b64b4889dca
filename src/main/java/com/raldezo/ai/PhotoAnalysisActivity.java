/*
 * Lets the user pick a photo from the document picker or take one with the camera app, then runs
 * on-device face detection and shows a text summary. Both routes end in onActivityResult, which
 * sets currentUri, the one piece of state that the analyze and share actions read. A camera
 * capture goes to a temp file in the cache directory that is exposed through a FileProvider. The
 * file's path is saved with the instance state, so a recreated activity can still resolve the
 * result. Detection is asynchronous: analyze starts the detector and showResult formats the first
 * face it returns.
 */
package com.raldezo.ai;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public class PhotoAnalysisActivity extends AppCompatActivity {
    /**
     * The two request codes tell the result sources apart in onActivityResult, so they only need
     * to differ from each other.
     */
    private static final int REQ_PICK = 10;
    private static final int REQ_CAMERA = 11;
    /**
     * Set only in onActivityResult and null until a photo is picked or captured; analyze and share
     * do nothing while it is null.
     */
    private Uri currentUri;
    /**
     * Replaced on each camera press, so only the latest capture file is tracked and later deleted.
     */
    private File cameraFile;
    private ImageView preview;
    private TextView result;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_analysis);
        preview = findViewById(R.id.imagePreview);
        result = findViewById(R.id.resultText);
        // A capture in progress survives the activity being recreated while the camera app is open.
        if (savedInstanceState != null && savedInstanceState.getString("cameraFile") != null) cameraFile = new File(savedInstanceState.getString("cameraFile"));
        findViewById(R.id.btnGallery).setOnClickListener(v -> pick());
        findViewById(R.id.btnCamera).setOnClickListener(v -> camera());
        findViewById(R.id.btnAnalyze).setOnClickListener(v -> analyze());
        findViewById(R.id.btnShare).setOnClickListener(v -> { if (currentUri != null) ShareUtils.shareImage(this, currentUri, "صورة من Beauty Lens AI"); });
    }

    private void pick() {
        // ACTION_OPEN_DOCUMENT is used so that the returned grant can be made persistable, which
        // onActivityResult then tries to do.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.setType("image/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(i, REQ_PICK);
    }

    private void camera() {
        try {
            // getUriForFile throws if this cache subdirectory is not a path configured for the
            // FileProvider, and the catch then shows the toast.
            File dir = new File(getCacheDir(), "camera");
            if (!dir.exists()) dir.mkdirs();
            // The file exists before the camera app starts so that it has a content URI to write
            // into through EXTRA_OUTPUT; with EXTRA_OUTPUT set, the result intent carries no
            // image, so the camera branch rebuilds the URI from cameraFile.
            cameraFile = File.createTempFile("raldezo_", ".jpg", dir);
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cameraFile);
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(i, REQ_CAMERA);
        } catch (Exception e) { toast("تعذر فتح الكاميرا"); }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed return leaves currentUri and the screen unchanged, so any photo
        // loaded earlier stays active.
        if (resultCode != RESULT_OK) return;
        if (requestCode == REQ_PICK && data != null && data.getData() != null) {
            currentUri = data.getData();
            // Keeps read access to the picked document across restarts; a failure is ignored
            // because the grant that came with the result still covers this session.
            try { int flags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION; getContentResolver().takePersistableUriPermission(currentUri, flags); } catch (Exception ignored) {}
        } else if (requestCode == REQ_CAMERA && cameraFile != null) {
            // The URI is rebuilt from the file instead of being read from data, so this also works
            // when cameraFile was restored from the saved state.
            currentUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cameraFile);
        }
        if (currentUri != null) {
            preview.setImageURI(currentUri);
            findViewById(R.id.btnAnalyze).setEnabled(true);
            findViewById(R.id.btnShare).setEnabled(true);
            result.setText("الصورة جاهزة للتحليل.");
        }
    }

    private void analyze() {
        if (currentUri == null) return;
        // The status is shown first because process() returns at once and the outcome arrives
        // later on a listener.
        result.setText("جارِ التحليل على الهاتف...");
        try {
            // Reads through the content resolver, so both picker URIs and FileProvider URIs work;
            // a read failure reaches the outer catch, which appends the exception message.
            InputImage image = InputImage.fromFilePath(this, currentUri);
            // Classification is what makes getSmilingProbability non-null in showResult.
            FaceDetectorOptions opts = new FaceDetectorOptions.Builder()
                    .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                    .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                    .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                    .build();
            // A new detector is created for each press and closed in whichever listener runs,
            // success or failure.
            FaceDetector detector = FaceDetection.getClient(opts);
            detector.process(image).addOnSuccessListener(faces -> { showResult(image, faces); detector.close(); })
                    .addOnFailureListener(e -> { result.setText("تعذر تحليل الصورة. جرّبي صورة أوضح للوجه."); detector.close(); });
        } catch (Exception e) { result.setText("تعذر قراءة الصورة: " + e.getMessage()); }
    }

    private void showResult(InputImage image, List<Face> faces) {
        StringBuilder sb = new StringBuilder();
        if (faces.isEmpty()) {
            sb.append("لم يتم العثور على وجه واضح. استخدمي صورة أمامية بإضاءة جيدة.");
        } else {
            // Only the first face is described even when several are found; the count line still
            // reports faces.size().
            Face f = faces.get(0);
            float w = f.getBoundingBox().width();
            float h = f.getBoundingBox().height();
            // Bounding-box height over width, with zero width mapped to 0. For example, a box 200
            // wide and 260 tall gives 1.3, which falls between 1.12 and 1.38 and is labelled
            // balanced/oval; 240 by 250 gives about 1.04 and is labelled round.
            float ratio = w == 0 ? 0 : h / w;
            String shape = ratio < 1.12f ? "يميل للاستدارة" : ratio > 1.38f ? "يميل للطول" : "متوازن/بيضاوي تقريبًا";
            String light = "غير محسوب";
            int imgW = 0, imgH = 0;
            try (InputStream is = getContentResolver().openInputStream(currentUri)) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // Each side is decoded at a quarter of its size to save memory. Brightness is
                // measured on this reduced bitmap: below 55 is labelled low and above 220 very
                // strong.
                opts.inSampleSize = 4;
                Bitmap b = BitmapFactory.decodeStream(is, null, opts);
                // decoded at a quarter of the size, so scale back up for the approximate resolution
                if (b != null) { imgW = b.getWidth()*opts.inSampleSize; imgH=b.getHeight()*opts.inSampleSize; float br=ImageUtils.averageBrightness(b); light = br < 55 ? "الإضاءة منخفضة" : br > 220 ? "الإضاءة قوية جدًا" : "الإضاءة مناسبة"; b.recycle(); }
            } catch (Exception ignored) {}
            // Null when the face could not be classified; otherwise the 0 to 1 probability becomes
            // a whole percentage, so 0.734 becomes 73%.
            String smile = f.getSmilingProbability() == null ? "غير متاح" : String.format("%.0f%%", f.getSmilingProbability()*100);
            sb.append("النتيجة الأولية\n\n");
            sb.append("• الوجوه المكتشفة: ").append(faces.size()).append("\n");
            sb.append("• اتجاه الوجه أفقيًا: ").append(String.format("%.1f°", f.getHeadEulerAngleY())).append("\n");
            sb.append("• ميل الرأس: ").append(String.format("%.1f°", f.getHeadEulerAngleZ())).append("\n");
            sb.append("• تعبير الابتسام المرصود: ").append(smile).append("\n");
            sb.append("• النسبة الشكلية للوجه: ").append(shape).append("\n");
            sb.append("• جودة الإضاءة: ").append(light).append("\n");
            // Added only when decoding succeeded, because imgW stays 0 otherwise.
            if (imgW>0) sb.append("• دقة تقريبية للصورة: ").append(imgW).append("×").append(imgH).append("\n");
            sb.append("\nملاحظة: توصيف شكل الوجه تقدير بصري أولي وليس قياسًا طبيًا أو حكمًا على الجمال.");
        }
        result.setText(sb.toString());
    }

    /**
     * Writes the capture path under the key onCreate reads back, so a camera result that arrives
     * after recreation can still be resolved.
     */
    @Override protected void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); if (cameraFile != null) outState.putString("cameraFile", cameraFile.getPath()); }

    /**
     * Only the most recent capture file is deleted, and not when the activity is only being
     * recreated, since the new instance takes it over.
     */
    @Override protected void onDestroy() { super.onDestroy(); if (!isChangingConfigurations() && cameraFile != null && cameraFile.exists()) { try { cameraFile.delete(); } catch (Exception ignored) {} } }
    private void toast(String s){ Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
