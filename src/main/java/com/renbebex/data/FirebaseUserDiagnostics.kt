/*
 * Reports whether Firebase is initialized, its project and app, and the current user's identity
 * fields.
 */
package com.renbebex.data

data class FirebaseUserDiagnostics(
    val firebaseInitialized: Boolean,
    val projectId: String?,
    val appName: String?,
    val uid: String?,
    val email: String?,
    val displayName: String?,
)
