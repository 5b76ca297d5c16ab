/*
 * Builds an ML Kit face detector that favours accuracy over speed and finds all landmarks. It
 * accepts faces whose head width is at least 5% of the image width.
 */
package com.priritix.agent

import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions

internal object PririTixAutomationModuleFaceDetectorFactory : () -> FaceDetector {
  override fun invoke(): FaceDetector = FaceDetection.getClient(
    FaceDetectorOptions.Builder()
      .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
      .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
      .setMinFaceSize(0.05f)
      .build()
  )
}
