package com.google.mlkit.vision.pose;

import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions;

/** Stand-in for ML Kit pose detection, which is not served here. */
public final class PoseDetection {
    private PoseDetection() {}
    public static PoseDetector getClient(PoseDetectorOptions options) { return new PoseDetector(); }
}
