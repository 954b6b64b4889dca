package com.google.mlkit.vision.pose;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * Stand-in for ML Kit's Pose (not served here): shoulders at the subject box's left and right
 * edges a fifth of the way down, hips at the edges half way down; no landmarks without a subject.
 * Sides are the person's own, as ML Kit names them for someone facing the camera: LEFT_* on the
 * box's right edge, RIGHT_* on its left.
 */
public class Pose {
    private final Rect box;
    Pose(Rect box) { this.box = box; }
    public PoseLandmark getPoseLandmark(int type) {
        if (box == null) return null;
        float x = type == PoseLandmark.LEFT_SHOULDER || type == PoseLandmark.LEFT_HIP ? box.right : box.left;
        if (type == PoseLandmark.LEFT_SHOULDER || type == PoseLandmark.RIGHT_SHOULDER) return new PoseLandmark(new PointF(x, box.top + box.height() / 5f));
        if (type == PoseLandmark.LEFT_HIP || type == PoseLandmark.RIGHT_HIP) return new PoseLandmark(new PointF(x, box.top + box.height() / 2f));
        return null;
    }
}
