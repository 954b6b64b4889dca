package com.google.mlkit.vision.pose.defaults;

/** Stand-in for ML Kit's pose detector options (not served here); the stand-in detector reads none of them. */
public class PoseDetectorOptions {
    public static final int SINGLE_IMAGE_MODE = 2;

    public static class Builder {
        public Builder setDetectorMode(int mode) { return this; }
        public PoseDetectorOptions build() { return new PoseDetectorOptions(); }
    }
}
