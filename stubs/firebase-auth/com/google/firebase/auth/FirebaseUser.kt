// Stand-in for Firebase Authentication's signed-in user (see FirebaseAuth.kt). Its ID token is an
// unsigned JWT of the user's claims, which the game servers' stand-in reads.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class FirebaseUser internal constructor(private val claims: JSONObject) {
    val uid: String get() = claims.getString("user_id")
    val displayName: String? get() = claims.optString("name").takeIf(String::isNotEmpty)
    val email: String? get() = claims.optString("email").takeIf(String::isNotEmpty)
    val photoUrl: Uri? get() = claims.optString("picture").takeIf(String::isNotEmpty)?.let(Uri::parse)

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
        Tasks.forResult(GetTokenResult(JwtClaims.encode(claims)))
}

class GetTokenResult internal constructor(val token: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

open class AuthCredential internal constructor(internal val idToken: String)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken.orEmpty())
}

class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)

/** Unsigned JWTs (alg "none"): a header, the claims, and an empty signature, base64url-coded. */
internal object JwtClaims {
    private val encoder = java.util.Base64.getUrlEncoder().withoutPadding()

    fun encode(claims: JSONObject): String =
        listOf("""{"alg":"none","typ":"JWT"}""", claims.toString())
            .joinToString(".", postfix = ".") { encoder.encodeToString(it.toByteArray()) }

    fun decode(token: String): JSONObject =
        JSONObject(String(java.util.Base64.getUrlDecoder().decode(token.split(".")[1])))
}
