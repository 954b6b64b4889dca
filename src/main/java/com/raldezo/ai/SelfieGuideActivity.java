/*
 * Shows a live front-camera preview and uses face detection on each frame to tell the user how to
 * place their face before moving to the photo analysis screen. The camera starts only once the
 * permission is held, either at creation or after the prompt. CameraX delivers frames on a
 * single-thread executor, and analyzeFrame passes each one to the detector. updateGuide turns the
 * detection result into a status message posted to the UI thread.
 */
package com.raldezo.ai;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Size;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SelfieGuideActivity extends AppCompatActivity {
    private static final int REQ_CAMERA = 71;
    /**
     * processing is volatile because it is set on the analysis thread and cleared in the
     * detector's completion listener, which runs on the main thread.
     */
    private PreviewView previewView; private TextView status; private FaceDetector detector; private ExecutorService executor; private volatile boolean processing=false;
    /**
     * Landmarks and classification are off because only the bounding box and head angles are read.
     */
    @Override protected void onCreate(Bundle savedInstanceState){ super.onCreate(savedInstanceState); setContentView(R.layout.activity_selfie_guide); previewView=findViewById(R.id.previewView); status=findViewById(R.id.guideStatus); executor=Executors.newSingleThreadExecutor(); detector=FaceDetection.getClient(new FaceDetectorOptions.Builder().setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST).setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE).setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE).build()); findViewById(R.id.btnGoAnalyze).setOnClickListener(v->startActivity(new Intent(this, PhotoAnalysisActivity.class))); if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED) startCamera(); else ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},REQ_CAMERA); }
    /**
     * Any outcome other than a grant, including an empty result from a dismissed prompt, shows the
     * refusal message and leaves the camera off.
     */
    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){ super.onRequestPermissionsResult(requestCode,permissions,grantResults); if(requestCode==REQ_CAMERA && grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) startCamera(); else status.setText("لن نفتح الكاميرا بدون إذنك."); }
    /**
     * KEEP_ONLY_LATEST drops frames that arrive during analysis. unbindAll clears earlier bindings
     * before the preview and analysis are bound to this lifecycle.
     */
    private void startCamera(){ ListenableFuture<ProcessCameraProvider> f=ProcessCameraProvider.getInstance(this); f.addListener(()->{ try{ ProcessCameraProvider provider=f.get(); Preview preview=new Preview.Builder().build(); preview.setSurfaceProvider(previewView.getSurfaceProvider()); ImageAnalysis analysis=new ImageAnalysis.Builder().setTargetResolution(new Size(640,480)).setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build(); analysis.setAnalyzer(executor,this::analyzeFrame); provider.unbindAll(); provider.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, preview, analysis);}catch(Exception e){runOnUiThread(()->status.setText("تعذر تشغيل الكاميرا على هذا الجهاز."));}}, ContextCompat.getMainExecutor(this)); }
    /**
     * Each path closes the ImageProxy exactly once, and CameraX sends no new frame until it is
     * closed. On the detection path it is closed only after completion, because the InputImage
     * wraps the proxy's media image. The width is taken in upright orientation: a 640×480 buffer
     * rotated 90 degrees gives w = 480.
     */
    private void analyzeFrame(ImageProxy imageProxy){ if(processing){ imageProxy.close(); return; } if(imageProxy.getImage()==null){imageProxy.close(); return;} processing=true; int rotation=imageProxy.getImageInfo().getRotationDegrees(); InputImage image=InputImage.fromMediaImage(imageProxy.getImage(), rotation); int w=(rotation==90||rotation==270)? imageProxy.getHeight():imageProxy.getWidth(); detector.process(image).addOnSuccessListener(faces->updateGuide(faces,w)).addOnCompleteListener(t->{processing=false; imageProxy.close();}); }
    /**
     * The first failing check sets the message. A 96-pixel-wide face in a 480-wide frame gives
     * 0.2, below 0.22, so the user is asked to come closer. Within 0.22 to 0.70, yaw beyond 12
     * degrees is checked, then roll beyond 10 degrees.
     */
    private void updateGuide(List<Face> faces,int imageWidth){ String msg; if(faces.isEmpty()) msg="ضعي وجهك داخل الإطار"; else if(faces.size()>1) msg="اجعلي شخصًا واحدًا فقط أمام الكاميرا"; else { Face f=faces.get(0); float box=(float)f.getBoundingBox().width()/Math.max(1,imageWidth); if(box<0.22f) msg="اقتربي قليلًا"; else if(box>0.70f) msg="ابتعدي قليلًا"; else if(Math.abs(f.getHeadEulerAngleY())>12) msg="واجهي الكاميرا مباشرة"; else if(Math.abs(f.getHeadEulerAngleZ())>10) msg="عدّلي ميل الرأس قليلًا"; else msg="جاهزة ✓ الإطار مناسب"; }
        runOnUiThread(()->status.setText(msg)); }
    /**
     * Releases the detector and stops the analysis thread; CameraX unbinds the camera itself
     * because its use cases are bound to this lifecycle.
     */
    @Override protected void onDestroy(){ super.onDestroy(); if(detector!=null) detector.close(); if(executor!=null) executor.shutdownNow(); }
}
