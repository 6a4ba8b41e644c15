/*
 * Connects Firebase Authentication to Google sign-in through Credential Manager, and reports
 * outcomes as IntegrationState and AccountResult values rather than thrown exceptions.
 * Construction runs initializeFirebase, which fills firebaseApp and firebaseAuth. The other
 * methods read firebaseAuth and return null or Unavailable while it is null. signInWithGoogle gets
 * a Google ID token, exchanges it for a Firebase credential and maps the signed-in FirebaseUser to
 * an AuthenticatedAccount. refreshConfiguration reruns initialization, and signOut ends both the
 * Firebase session and the Credential Manager state.
 */
package com.renbebex.data

import android.content.Context
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.CancellationException

class FirebaseGoogleAuthRepository(context: Context) : AuthRepository {
    /**
     * The context as given is passed to Credential Manager calls, while Firebase initialization
     * and resource lookups use the application context.
     */
    private val activityContext = context
    private val applicationContext = context.applicationContext
    private var firebaseApp: FirebaseApp? = null
    private var firebaseAuth: FirebaseAuth? = null
    /**
     * This must stay below firebaseApp and firebaseAuth: initializers run in declaration order, so
     * if it came first, their `= null` initializers would overwrite what initializeFirebase just
     * assigned.
     */
    private var configurationState: IntegrationState = initializeFirebase()

    override val state: IntegrationState get() = configurationState

    override fun currentAccount(): AuthenticatedAccount? {
        val user = firebaseAuth?.currentUser ?: return null
        return user.toAccount()
    }

    /**
     * The user comes from FirebaseAuth.getInstance(app) rather than the cached field, while
     * firebaseInitialized is true only when both fields are set.
     */
    override fun firebaseDiagnostics(): FirebaseUserDiagnostics {
        val app = firebaseApp
        val user = app?.let(FirebaseAuth::getInstance)?.currentUser
        return FirebaseUserDiagnostics(
            firebaseInitialized = app != null && firebaseAuth != null,
            projectId = app?.options?.projectId,
            appName = app?.name,
            uid = user?.uid,
            email = user?.email,
            displayName = user?.displayName,
        )
    }

    /**
     * In the error mapping, the cancellation and no-credential cases are subclasses of
     * GetCredentialException, so they must stay above that generic branch or they would get its
     * message instead.
     */
    override suspend fun signInWithGoogle(): AccountResult {
        // A null auth means initialization failed or found no options; detailOrDefault turns the
        // stored state into the message.
        val auth = firebaseAuth ?: return AccountResult.Unavailable(detailOrDefault(configurationState))
        val webClientId = webClientIdOrNull()
            ?: return AccountResult.Unavailable("Thiếu Web OAuth client ID trong tài nguyên do Google Services plugin tạo.")

        // runCatching is inline, so the `return` statements inside this block leave
        // signInWithGoogle directly and skip the error mapping.
        return runCatching {
            // With authorized-account filtering off, every Google account on the device is
            // offered, not only ones that signed in before, and auto-select off makes the user
            // pick explicitly.
            val googleIdOption = GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(webClientId)
                .setAutoSelectEnabled(false)
                .build()
            val googleIdRequest = GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build()

            val signInOption = GetSignInWithGoogleOption.Builder(webClientId).build()
            val signInRequest = GetCredentialRequest.Builder()
                .addCredentialOption(signInOption)
                .build()

            val manager = CredentialManager.create(activityContext)
            // Fall back to the explicit "Sign in with Google" flow when no Google ID credential is offered.
            val response = runCatching {
                manager.getCredential(activityContext, googleIdRequest)
            }.getOrElse { error ->
                if (error is NoCredentialException) {
                    manager.getCredential(activityContext, signInRequest)
                } else {
                    throw error
                }
            }

            val credential = response.credential
            // A credential of any other class or type ends the flow with Unavailable instead of an
            // exception.
            if (
                credential !is CustomCredential ||
                credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                return AccountResult.Unavailable("Google không trả về thông tin xác thực ID hợp lệ.")
            }

            val googleCredential = GoogleIdTokenCredential.createFrom(credential.data)
            // The null second argument means only the ID token is exchanged, with no access token.
            val firebaseCredential = GoogleAuthProvider.getCredential(googleCredential.idToken, null)
            auth.signInWithCredential(firebaseCredential).awaitTask()
            val firebaseUser = auth.currentUser
                ?: return AccountResult.Unavailable(
                    "Firebase hoàn tất yêu cầu nhưng currentUser vẫn rỗng; chưa đăng nhập vào ứng dụng.",
                )
            AccountResult.Success(firebaseUser.toAccount())
        }.getOrElse { error ->
            when (error) {
                // Errors that are not Exceptions, and cancellation, propagate unchanged. Everything
                // else becomes an Unavailable result.
                !is Exception, is CancellationException -> throw error
                is GetCredentialCancellationException ->
                    AccountResult.Unavailable("Bạn đã hủy đăng nhập Google.")
                is NoCredentialException ->
                    AccountResult.Unavailable(
                        "Google Credential Manager không tìm thấy credential khả dụng. Nếu thiết bị chưa có tài khoản Google, hãy thêm tài khoản trong Cài đặt Android; nếu đã có, hãy kiểm tra Google Play services rồi thử lại.",
                    )
                is FirebaseAuthException ->
                    AccountResult.Unavailable("Firebase sign-in thất bại (${error.errorCode}): ${error.localizedMessage ?: "không có chi tiết lỗi"}")
                is GetCredentialException ->
                    AccountResult.Unavailable("Google Credential Manager thất bại (${error::class.java.simpleName}): ${error.localizedMessage ?: "không có chi tiết lỗi"}")
                is GoogleIdTokenParsingException ->
                    AccountResult.Unavailable("Google ID token không hợp lệ: ${error.localizedMessage ?: "không thể phân tích credential"}")
                else ->
                    AccountResult.Unavailable(error.localizedMessage ?: error::class.java.simpleName)
            }
        }
    }

    override suspend fun refreshConfiguration(): IntegrationState {
        // The new state replaces the old one, so state reflects only the latest attempt.
        configurationState = initializeFirebase()
        return configurationState
    }

    override suspend fun signOut() {
        // Firebase signs out first, so a failure thrown by clearCredentialState reaches the caller
        // after the Firebase session has already ended.
        firebaseAuth?.signOut()
        CredentialManager.create(activityContext).clearCredentialState(ClearCredentialStateRequest())
    }

    override suspend fun firebaseIdToken(accountId: String): String? {
        val user = firebaseAuth?.currentUser ?: return null
        // A token is returned only for the currently signed-in user; any other accountId gets
        // null.
        if (user.uid != accountId) return null
        // With forceRefresh false, Firebase may return a cached token that has not yet expired
        // instead of fetching a new one.
        return user.getIdToken(false).awaitTask().token
    }

    private fun initializeFirebase(): IntegrationState {
        return runCatching {
            // This `return` leaves initializeFirebase directly, bypassing getOrElse, so
            // firebaseApp and firebaseAuth keep whatever values they held before.
            val app = FirebaseApp.initializeApp(applicationContext)
                ?: return IntegrationState.NotConfigured(
                    "Firebase không tìm thấy options mặc định. Kiểm tra Google Services plugin và app/google-services.json khớp applicationId.",
                )
            val auth = FirebaseAuth.getInstance(app)
            firebaseApp = app
            firebaseAuth = auth
            // The Firebase fields are already assigned here, so currentAccount still works under
            // this state while signInWithGoogle stops at its own client ID check.
            if (webClientIdOrNull() == null) {
                IntegrationState.NotConfigured(
                    "Firebase đã khởi tạo, nhưng không có Web OAuth client ID. Kiểm tra cấu hình Google Sign-In trong Firebase và tải lại google-services.json.",
                )
            } else {
                IntegrationState.Available("Máy chủ & client NORTHWIND đã được khởi tạo.")
            }
        }.getOrElse { error ->
            if (error !is Exception) throw error
            firebaseApp = null
            firebaseAuth = null
            IntegrationState.NotConfigured(
                "Không thể khởi tạo máy chủ (${error::class.java.simpleName}): ${error.localizedMessage ?: "không có thông tin chi tiết"}",
            )
        }
    }

    /**
     * getIdentifier yields 0 when the resource is not defined, and a blank value counts as
     * missing; a resource defined as "" therefore gives null, just like an absent one.
     */
    private fun webClientIdOrNull(): String? =
        applicationContext.resources.getIdentifier(
            "default_web_client_id",
            "string",
            applicationContext.packageName,
        ).takeIf { it != 0 }
            ?.let { resourceId -> runCatching { applicationContext.getString(resourceId) }.getOrNull() }
            ?.takeIf(String::isNotBlank)

    /**
     * The Available branch supplies a fixed message for the case where firebaseAuth is null while
     * the state still says Available.
     */
    private fun detailOrDefault(state: IntegrationState): String =
        when (state) {
            is IntegrationState.NotConfigured -> state.detail
            is IntegrationState.Available -> "Firebase Authentication chưa sẵn sàng."
        }

    private fun FirebaseUser.toAccount(): AuthenticatedAccount =
        AuthenticatedAccount(
            subject = uid,
            displayName = displayName?.takeIf(String::isNotBlank)
                ?: email?.takeIf(String::isNotBlank)
                ?: "Người chơi",
            photoUrl = photoUrl?.toString(),
            email = email,
        )
}
