/*
 * Suspends a coroutine until a Play services Task completes, then resumes with its result or
 * throws its failure.
 */
package com.renbebex.data

import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun <T> Task<T>.awaitTask(): T = suspendCancellableCoroutine { continuation ->
  addOnCompleteListener { task ->
    if (!continuation.isActive) return@addOnCompleteListener
    if (task.isSuccessful) {
      continuation.resume(task.result)
    } else {
      continuation.resumeWithException(
        task.exception ?: IllegalStateException("Tác vụ Firebase thất bại không có thông tin lỗi."),
      )
    }
  }
}
