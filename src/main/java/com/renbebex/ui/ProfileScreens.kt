/*
 * Builds the profile page and the three text pages it links to. ProfileScreen reads the account
 * and privacy states handed down by the app and writes only the privacy ones, launching
 * PrivacyUpdateAction for the server side of a toggle. Music settings arrive as a slot, and
 * navigation, sign-out and refresh go back through callbacks. DocumentScreen picks a title and
 * paragraphs by Page and closes through onBack.
 */
package com.renbebex.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.FirebaseGoogleAuthRepository
import com.renbebex.data.SocketGameRepository
import com.renbebex.ui.theme.Cyan
import com.renbebex.ui.theme.Gold
import com.renbebex.ui.theme.Navy
import com.renbebex.ui.theme.TextMuted
import kotlinx.coroutines.launch

/**
 * PROFILE: the account, its sign-in method, who may send it direct messages, the music settings,
 * the way to the match history and the documents, and sign-out (which opens the logout dialog).
 */
@Composable
internal fun ProfileScreen(
    account: MutableState<AuthenticatedAccount?>,
    authRepository: FirebaseGoogleAuthRepository,
    repository: SocketGameRepository,
    appPreferences: SharedPreferences,
    acceptStrangerMessages: MutableState<Boolean>,
    messagePrivacyUpdating: MutableState<Boolean>,
    messagePrivacyError: MutableState<String?>,
    onNavigate: (Page) -> Unit,
    onSignOut: () -> Unit,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    musicSettings: @Composable ColumnScope.() -> Unit,
) {
    // This scope is tied to this screen's composition, so leaving PROFILE cancels a privacy update
    // that is still running.
    val scope = rememberCoroutineScope()
    // Read once per composition. With no account the name is empty, the avatar gets an empty name
    // and the email line is left out.
    val current = account.value
    PageFrame(title = "HỒ SƠ", onBack = onBack, onRefresh = onRefresh) {
        CardBlock {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                PlayerAvatar(current?.displayName.orEmpty(), current?.photoUrl, 56)
                Column {
                    Text(current?.displayName.orEmpty(), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    current?.email?.let { Text(it, color = TextMuted, fontSize = 13.sp) }
                }
            }
        }
        CardBlock(content = ComposableSingletons.loginMethodCard)
        CardBlock {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Nhận tin nhắn từ người lạ", fontWeight = FontWeight.Bold)
                    Text("Người chưa từng nhắn với bạn vẫn có thể gửi tin nhắn.", color = TextMuted, fontSize = 12.sp)
                }
                // Disabled while an update runs, so a second toggle cannot start before the first
                // one is settled; its colours apply only in the checked state.
                Switch(
                    checked = acceptStrangerMessages.value,
                    enabled = !messagePrivacyUpdating.value,
                    colors = SwitchDefaults.colors(checkedThumbColor = Navy, checkedTrackColor = Cyan),
                    onCheckedChange = { enabled ->
                        val previous = acceptStrangerMessages.value
                        // Shown at once; PrivacyUpdateAction keeps the server's answer or rolls back.
                        acceptStrangerMessages.value = enabled
                        messagePrivacyUpdating.value = true
                        messagePrivacyError.value = null
                        scope.launch {
                            // previous is taken before the optimistic write above, so the action
                            // receives the value to restore. The action is built and invoked at
                            // once inside the launched coroutine, with the same state objects the
                            // switch reads.
                            PrivacyUpdateAction(
                                authRepository, account, repository, enabled, appPreferences,
                                acceptStrangerMessages, previous, messagePrivacyError, messagePrivacyUpdating,
                            )()
                        }
                    },
                )
            }
            // The error stays under the switch until the next toggle clears it to null.
            messagePrivacyError.value?.let { Text(it, color = Gold, fontSize = 13.sp) }
        }
        // The caller's music card, composed inside this page's column between the privacy card and
        // the links.
        musicSettings()
        // Each of these only asks the app to switch Page; the app sends the document pages' back
        // to PROFILE, so the user returns here.
        ButtonSecondary("LỊCH SỬ TRẬN ĐẤU", { onNavigate(Page.MATCH_HISTORY) })
        ButtonSecondary("ĐIỀU KHOẢN DỊCH VỤ", { onNavigate(Page.TERMS_OF_SERVICE) })
        ButtonSecondary("CHÍNH SÁCH QUYỀN RIÊNG TƯ", { onNavigate(Page.PRIVACY_POLICY) })
        ButtonSecondary("LIÊN HỆ HỖ TRỢ", { onNavigate(Page.SUPPORT_CONTACT) })
        Button(
            onClick = onSignOut,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Gold, contentColor = Navy),
        ) { Text("ĐĂNG XUẤT", fontWeight = FontWeight.Bold) }
    }
}

/** TERMS_OF_SERVICE, PRIVACY_POLICY and SUPPORT_CONTACT: a title and a short text. */
@Composable
internal fun DocumentScreen(page: Page, onBack: () -> Unit, onRefresh: () -> Unit) {
    // Any page other than the first two falls to the else branch and shows the support text.
    val (title, paragraphs) = when (page) {
        Page.TERMS_OF_SERVICE -> "ĐIỀU KHOẢN DỊCH VỤ" to listOf(
            "RenbeBex là trò chơi đố vui trực tuyến. Khi dùng ứng dụng, bạn đồng ý chơi công bằng, không gian lận và không quấy rối người chơi khác.",
            "Coin chỉ dùng trong trò chơi. Mức cược của mỗi phòng được trừ khi trận bắt đầu; phần thưởng được chia theo thứ hạng sau khi trừ phí hệ thống.",
            "Tài khoản vi phạm có thể bị khóa mà không cần báo trước.",
        )
        Page.PRIVACY_POLICY -> "CHÍNH SÁCH QUYỀN RIÊNG TƯ" to listOf(
            "RenbeBex dùng tên, email và ảnh đại diện từ tài khoản Google để nhận diện bạn trong trò chơi.",
            "Lịch sử trận đấu, bảng xếp hạng và tin nhắn được lưu trên máy chủ trò chơi để đồng bộ giữa các thiết bị.",
            "Bạn có thể chặn tin nhắn từ người lạ trong Hồ sơ và xóa tin nhắn ở phía mình bất cứ lúc nào.",
        )
        else -> "LIÊN HỆ HỖ TRỢ" to listOf(
            "Cần giúp đỡ về tài khoản, Coin hoặc trận đấu? Hãy gửi email tới hotro@renbebex.example.",
            "Vui lòng ghi email đăng nhập và mô tả ngắn sự cố; chúng tôi phản hồi trong vòng 48 giờ làm việc.",
        )
    }
    PageFrame(title = title, onBack = onBack, onRefresh = onRefresh) {
        CardBlock {
            // Each paragraph becomes its own Text inside a single card.
            paragraphs.forEach { Text(it, fontSize = 14.sp) }
        }
        // The close button calls the same onBack as the page frame's back action.
        OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth(), content = ComposableSingletons.closeButtonLabel)
    }
}
