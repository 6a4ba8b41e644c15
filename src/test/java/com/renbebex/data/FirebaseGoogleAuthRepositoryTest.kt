/*
 * Checks Google sign-in and sign-out through the repository, with credentials served by
 * ShadowCredentialManager from a system property. Every call runs through runWithMainLooper. The
 * @After clears the property, so a test that expects no account is not affected by one that set
 * it.
 */
package com.renbebex.data

import androidx.test.core.app.ApplicationProvider
import com.renbebex.testing.ShadowCredentialManager
import com.renbebex.testing.runWithMainLooper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCredentialManager::class])
class FirebaseGoogleAuthRepositoryTest {
    private val repository = FirebaseGoogleAuthRepository(ApplicationProvider.getApplicationContext())

    @After
    fun removeTheDeviceAccount() {
        System.clearProperty(ShadowCredentialManager.PROPERTY)
    }

    @Test
    fun theDevicesGoogleAccountSignsInAndSignsOut() {
        // The value takes the form "Name <address>". The expected subject comes from subjectFor on
        // the same address.
        System.setProperty(ShadowCredentialManager.PROPERTY, "Lan Anh <lan.anh@renbebex.test>")
        val account = AuthenticatedAccount(
            subject = ShadowCredentialManager.subjectFor("lan.anh@renbebex.test"),
            displayName = "Lan Anh",
            email = "lan.anh@renbebex.test",
        )
        // Success must carry the account field for field. currentAccount returns it until signOut
        // clears it.
        assertEquals(AccountResult.Success(account), runWithMainLooper { repository.signInWithGoogle() })
        assertEquals(account, repository.currentAccount())

        runWithMainLooper { repository.signOut() }
        assertNull(repository.currentAccount())
    }

    @Test
    fun withoutAnAccountOnTheDeviceSignInIsUnavailable() {
        // With the property unset, the result is Unavailable with exactly this message.
        assertEquals(
            AccountResult.Unavailable(
                "Google Credential Manager không tìm thấy credential khả dụng. Nếu thiết bị chưa có tài khoản Google, hãy thêm tài khoản trong Cài đặt Android; nếu đã có, hãy kiểm tra Google Play services rồi thử lại.",
            ),
            runWithMainLooper { repository.signInWithGoogle() },
        )
    }
}
