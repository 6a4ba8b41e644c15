package com.renbebex.testing

import android.content.Context
import android.credentials.ClearCredentialStateException
import android.credentials.ClearCredentialStateRequest
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.math.BigInteger
import java.security.MessageDigest
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The host's part of sign-in: the device's Google account, as Android's Credential Manager answers
 * for it (under SDK 35 Robolectric's own service never answers). The JVM system property
 * renbebex.googleAccount, `Display Name <email>`, names the account; getCredential then gives its
 * Google ID token credential (an unsigned JWT with sub, name and email). Unset, the device has no
 * account and getCredential fails with TYPE_NO_CREDENTIAL. clearCredentialState always completes.
 * Register with `@Config(shadows = [ShadowCredentialManager::class])`.
 */
@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {
    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val account = System.getProperty(PROPERTY)?.let { ACCOUNT.matchEntire(it.trim()) }
        executor.execute {
            if (account == null) {
                callback.onError(
                    GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account on this device."),
                )
                return@execute
            }
            val (name, email) = account.destructured
            val token = unsignedJwt("sub" to subjectFor(email), "name" to name, "email" to email)
            val data = GoogleIdTokenCredential.Builder().setId(email).setIdToken(token).setDisplayName(name).build().data
            callback.onResult(
                GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)),
            )
        }
    }

    @Implementation
    protected fun clearCredentialState(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<Void?, ClearCredentialStateException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    companion object {
        const val PROPERTY = "renbebex.googleAccount"
        private val ACCOUNT = Regex("""(.+?)\s*<([^<>\s]+@[^<>\s]+)>""")

        /** The account's Google subject: 21 digits, the same for the same email. */
        fun subjectFor(email: String): String =
            BigInteger(1, MessageDigest.getInstance("SHA-256").digest(email.lowercase().toByteArray()))
                .toString().take(21)
    }
}
