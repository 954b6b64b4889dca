package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.SubjectBox;
import com.google.mlkit.vision.common.InputImage;

import java.util.Collections;
import java.util.List;

/** Stand-in for ML Kit's face detector (not served here): one Face on the subject's box, none in a uniform picture. */
public class FaceDetector {
    public Task<List<Face>> process(InputImage image) {
        return SubjectBox.detect(image, box -> box == null ? Collections.<Face>emptyList() : Collections.singletonList(new Face(box)));
    }
    public void close() {}
}
