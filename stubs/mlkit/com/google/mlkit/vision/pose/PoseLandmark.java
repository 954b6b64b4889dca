package com.google.mlkit.vision.pose;

import android.graphics.PointF;

/** Stand-in for ML Kit's PoseLandmark (not served here); every landmark found is fully in frame. */
public class PoseLandmark {
    public static final int LEFT_SHOULDER = 11;
    public static final int RIGHT_SHOULDER = 12;
    public static final int LEFT_HIP = 23;
    public static final int RIGHT_HIP = 24;
    private final PointF position;
    PoseLandmark(PointF position) { this.position = position; }
    public PointF getPosition() { return position; }
    public float getInFrameLikelihood() { return 1f; }
}
