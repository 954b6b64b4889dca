package com.google.mlkit.vision.face;

/** Stand-in for ML Kit face detection, which is not served here. */
public final class FaceDetection {
    private FaceDetection() {}
    public static FaceDetector getClient(FaceDetectorOptions options) { return new FaceDetector(); }
}
