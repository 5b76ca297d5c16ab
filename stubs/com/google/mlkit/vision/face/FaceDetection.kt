// Stand-in for ML Kit's on-device face detection, which no registry here serves: the options the
// app sets and a detector client that holds them; it detects nothing, so every image gives no face.
package com.google.mlkit.vision.face

import android.graphics.PointF
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

class FaceDetectorOptions private constructor(
  val performanceMode: Int,
  val landmarkMode: Int,
  val minFaceSize: Float,
) {
  class Builder {
    private var performanceMode = PERFORMANCE_MODE_FAST
    private var landmarkMode = LANDMARK_MODE_NONE
    private var minFaceSize = 0.1f

    fun setPerformanceMode(mode: Int) = apply { performanceMode = mode }

    fun setLandmarkMode(mode: Int) = apply { landmarkMode = mode }

    fun setMinFaceSize(size: Float) = apply { minFaceSize = size }

    fun build() = FaceDetectorOptions(performanceMode, landmarkMode, minFaceSize)
  }

  companion object {
    const val PERFORMANCE_MODE_FAST = 1
    const val PERFORMANCE_MODE_ACCURATE = 2
    const val LANDMARK_MODE_NONE = 1
    const val LANDMARK_MODE_ALL = 2
  }
}

class FaceLandmark internal constructor(val landmarkType: Int, val position: PointF)

class Face internal constructor(val boundingBox: Rect, val allLandmarks: List<FaceLandmark>)

interface FaceDetector : Closeable {
  fun process(image: InputImage): Task<List<Face>>
}

object FaceDetection {
  @JvmStatic
  fun getClient(options: FaceDetectorOptions): FaceDetector = object : FaceDetector {
    private var closed = false

    override fun process(image: InputImage): Task<List<Face>> =
      if (closed) Tasks.forException(IllegalStateException("closed")) else Tasks.forResult(emptyList())

    override fun close() {
      closed = true
    }
  }
}
