package com.google.mlkit.vision.face;

import android.graphics.Rect;

/** Stand-in for ML Kit's Face (not served here): a box, head angles 0, no smile score. */
public class Face {
    private final Rect box;
    Face(Rect box) { this.box = box; }
    public Rect getBoundingBox() { return box; }
    public float getHeadEulerAngleY() { return 0f; }
    public float getHeadEulerAngleZ() { return 0f; }
    public Float getSmilingProbability() { return null; }
}
