package com.google.mlkit.vision.pose;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.SubjectBox;
import com.google.mlkit.vision.common.InputImage;

/** Stand-in for ML Kit's pose detector (not served here): landmarks from the subject's box. */
public class PoseDetector {
    public Task<Pose> process(InputImage image) { return SubjectBox.detect(image, Pose::new); }
    public void close() {}
}
