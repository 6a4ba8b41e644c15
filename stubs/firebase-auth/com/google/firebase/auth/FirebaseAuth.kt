// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth is not served): only the
// members that FirebaseGoogleAuthRepository calls, on the real FirebaseApp and the real Tasks.
// Signing in with a Google ID token makes the user from the token's claims; the user is kept in the
// app's SharedPreferences, as Firebase keeps its session on the device.
package com.google.firebase.auth

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.json.JSONObject

class FirebaseAuth private constructor(app: FirebaseApp) {
    private val preferences =
        app.applicationContext.getSharedPreferences("firebase_auth_${app.name}", Context.MODE_PRIVATE)

    val currentUser: FirebaseUser?
        get() = preferences.getString(CLAIMS, null)?.let { FirebaseUser(JSONObject(it)) }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val claims = runCatching { JwtClaims.decode(credential.idToken) }.getOrNull()
            ?.takeIf { it.optString("sub").isNotBlank() }
            ?: return Tasks.forException(
                FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed."),
            )
        val user = JSONObject()
            .put("user_id", claims.getString("sub"))
            .put("sub", claims.getString("sub"))
            .put("name", claims.optString("name"))
            .put("email", claims.optString("email"))
            .put("picture", claims.optString("picture"))
        preferences.edit().putString(CLAIMS, user.toString()).commit()
        return Tasks.forResult(AuthResult(FirebaseUser(user)))
    }

    fun signOut() {
        preferences.edit().remove(CLAIMS).commit()
    }

    companion object {
        private const val CLAIMS = "current_user_claims"

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseAuth = FirebaseAuth(app)
    }
}
