/*
 * Composes the HOME page and the dialogs opened around it. HomeScreen draws the account card and a
 * button for each page, handing each choice to onNavigate as a Page value, and passes shop,
 * sign-out and exit taps to callbacks, so the caller decides when ShopDialog, LogoutDialog or
 * ExitAppDialog appears. Each dialog leaves its outcome to its callbacks; only ShopDialog also
 * acts by itself, opening the store link. Dialog texts and icons come from shared composable
 * singletons.
 */
package com.renbebex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.renbebex.data.AuthenticatedAccount
import com.renbebex.ui.theme.Cyan
import com.renbebex.ui.theme.Gold
import com.renbebex.ui.theme.Navy
import com.renbebex.ui.theme.NavyElevated
import com.renbebex.ui.theme.TextMuted

/**
 * HOME: the account and its coins, the way to every page, the shop, sign-out and leaving the app.
 */
@Composable
fun HomeScreen(
    account: AuthenticatedAccount?,
    walletBalance: Long,
    walletError: String?,
    onNavigate: (Page) -> Unit,
    onRefresh: () -> Unit,
    onOpenShop: () -> Unit,
    onExitApp: () -> Unit,
    onSignOut: () -> Unit,
) {
    // HOME has nowhere to go back to, so onBack is null and PageFrame draws no back button.
    PageFrame(title = "RENBEBEX", onBack = null, onRefresh = onRefresh) {
        CardBlock {
            // With no account the name shows empty, and the email line appears only when there is
            // an email.
            Text(account?.displayName.orEmpty(), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            account?.email?.let { Text(it, color = TextMuted, fontSize = 13.sp) }
            // The balance is shown as the raw count followed by Coin; walletError, when set,
            // appears under it without hiding the balance.
            Text("$walletBalance Coin", color = Gold, fontSize = 18.sp, fontWeight = FontWeight.Black)
            walletError?.let { Text(it, color = Gold, fontSize = 13.sp) }
        }
        HomeButton("TẠO PHÒNG") { onNavigate(Page.CREATE) }
        HomeButton("VÀO PHÒNG BẰNG MÃ") { onNavigate(Page.JOIN) }
        // The public rooms button uses a shared outlined look and content instead of HomeButton.
        OutlinedButton(onClick = { onNavigate(Page.PUBLIC) }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletons.publicRoomButtonContent)
        HomeButton("BẢNG XẾP HẠNG") { onNavigate(Page.RANK) }
        HomeButton("TIN NHẮN") { onNavigate(Page.MESSAGES) }
        HomeButton("LỊCH SỬ TRẬN ĐẤU") { onNavigate(Page.MATCH_HISTORY) }
        HomeButton("HỒ SƠ") { onNavigate(Page.PROFILE) }
        // SpaceBetween puts the shop at the left, exit at the right and sign-out between them.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton(onClick = onOpenShop) { Text("SHOP COIN", color = Gold) }
            TextButton(onClick = onSignOut) { Text("ĐĂNG XUẤT", color = Cyan) }
            TextButton(onClick = onExitApp) { Text("THOÁT", color = TextMuted) }
        }
    }
}

/**
 * The filled cyan full-width button used for each main choice on HOME.
 */
@Composable
private fun HomeButton(label: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = Cyan, contentColor = Navy),
    ) {
        Text(label, fontWeight = FontWeight.Bold)
    }
}

/**
 * Shown by LOGIN's Google button: a new account's bonus, then the Google sign-in.
 */
@Composable
fun NewAccountDialog(onContinue: () -> Unit, onClose: () -> Unit) {
    // Dismissing by back or an outside tap calls onClose just like the close button; only the
    // confirm button goes on to sign-in.
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = NavyElevated,
        icon = LoginComposableSingletons.registerIcon,
        title = LoginComposableSingletons.registerTitle,
        text = LoginComposableSingletons.registerNotice,
        confirmButton = {
            Button(onClick = onContinue, content = LoginComposableSingletons.googleButtonContent)
        },
        dismissButton = {
            TextButton(onClick = onClose, content = LoginComposableSingletons.closeButtonText)
        },
    )
}

@Composable
fun ShopDialog(onDismiss: () -> Unit) {
    // The handler is read during composition, since the click lambda that uses it runs outside
    // composition.
    val uriHandler = LocalUriHandler.current
    // Confirming closes the dialog first and then opens the store link; cancelling only closes.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = NavyElevated,
        icon = ComposableSingletons.openShopIcon,
        title = ComposableSingletons.openShopTitle,
        text = ComposableSingletons.openShopMessage,
        confirmButton = {
            Button(
                onClick = {
                    onDismiss()
                    uriHandler.openUri("http://coinstore.example")
                },
                content = ComposableSingletons.openShopContinueLabel,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletons.cancelDangerLabel) },
    )
}

@Composable
fun ExitAppDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Confirming calls onConfirm; back, outside taps and the cancel button all call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = NavyElevated,
        icon = ComposableSingletons.exitAppIcon,
        title = ComposableSingletons.exitAppTitle,
        text = ComposableSingletons.exitAppMessage,
        confirmButton = { TextButton(onClick = onConfirm, content = ComposableSingletons.closeTextButtonLabel) },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletons.cancelExitLabel) },
    )
}

@Composable
fun LogoutDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Laid out like the exit dialog, but confirm is a filled Button, which stands out more than
    // the cancel text button.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = NavyElevated,
        icon = ComposableSingletons.logoutIcon,
        title = ComposableSingletons.logoutTitle,
        text = ComposableSingletons.logoutMessage,
        confirmButton = { Button(onClick = onConfirm, content = ComposableSingletons.confirmLogoutLabel) },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletons.cancelLogoutLabel) },
    )
}
