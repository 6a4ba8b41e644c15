/*
 * Draws the sign-in screen: a cropped background image under a scrolling column that holds a
 * status card, a Google sign-in button, progress and error notices and a footer, with a prize
 * dialog layered on top when the screen first appears. LoginScreen holds no sign-in logic of its
 * own. The caller supplies the integration state, the checking and signing-in flags and any error
 * message, and it receives taps through onLogin and onRetry. The only local state is whether the
 * dialog is open. GoogleSignInButton is a private helper that renders the styled button, and
 * LoginScreen uses it once.
 */
package com.renbebex.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renbebex.R
import com.renbebex.data.IntegrationState
import com.renbebex.ui.theme.Cyan
import com.renbebex.ui.theme.Gold
import com.renbebex.ui.theme.Navy

/**
 * Apart from the dialog flag, the layout is rebuilt from the parameters on every recomposition, so
 * the caller must update isChecking, isSigningIn and errorMessage as its flow moves on. Both
 * callbacks are handed to child buttons and are never invoked during composition.
 */
@Composable
fun LoginScreen(
    state: IntegrationState,
    isChecking: Boolean,
    isSigningIn: Boolean,
    errorMessage: String?,
    onLogin: () -> Unit,
    onRetry: () -> Unit,
) {
    // Kept with remember rather than rememberSaveable. It survives recomposition but starts as
    // true again whenever LoginScreen leaves and re-enters composition, so the dialog reappears in
    // that case.
    var showDialog by remember { mutableStateOf(true) }
    // Children are drawn in order, so the background image declared first sits beneath the
    // scrolling column, and the dialog comes last.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The image is decorative, so it has a null description. Crop scales it to cover the whole
        // screen and trims whatever overflows on either axis.
        Image(
            painter = painterResource(R.drawable.bg_login),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            alignment = Alignment.Center,
            contentScale = ContentScale.Crop,
        )

        ScreenColumn(scrollable = true) {
            // A fixed 250dp gap pushes the status card down past the top of the background art. It
            // scrolls away with the rest of the column.
            Spacer(modifier = Modifier.height(250.dp))
            val cardShape = RoundedCornerShape(20.dp)
            // The shadow and the border share cardShape so their rounded corners line up. The
            // container alpha of 0x99 is about 60% opacity, which lets the background show through
            // the card.
            CardBlock(
                modifier = Modifier
                    .shadow(
                        elevation = 10.dp,
                        shape = cardShape,
                        ambientColor = Cyan.copy(alpha = 0.25f),
                        spotColor = Cyan.copy(alpha = 0.32f),
                    )
                    .border(1.dp, Cyan.copy(alpha = 0.72f), cardShape),
                containerColor = Color(0x990D1B2D),
            ) {
                // Computed once and reused by both the indicator dot colour and the status label.
                val available = state is IntegrationState.Available
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // The 11dp status dot is green only for Available. Every other state,
                    // including NotConfigured, shows Gold.
                    Box(
                        modifier = Modifier
                            .size(11.dp)
                            .background(if (available) Color(0xFF39E9A5) else Gold, CircleShape),
                    )
                    Spacer(modifier = Modifier.width(14.dp))
                    // weight(1f) gives the text column all the width left over, so the 42dp icon
                    // bubble stays pinned to the right edge and long labels wrap instead of
                    // pushing it out.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            "TRẠNG THÁI",
                            color = Color(0xFF89B6EB),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp,
                        )
                        // The branches are checked in order, so the flags outrank the state. For
                        // example, isChecking = true with state Available still shows the checking
                        // label, and isSigningIn shows its label even when the state is
                        // NotConfigured. Only when both flags are false does the state pick the
                        // text.
                        val statusLabel = when {
                            isChecking -> "Đang kiểm tra phiên đăng nhập…"
                            isSigningIn -> "Đang đăng nhập bằng Google…"
                            state is IntegrationState.NotConfigured -> "Chưa cấu hình Google / Firebase"
                            available -> "Máy chủ đã sẵn sàng..."
                            else -> "Chưa đăng nhập"
                        }
                        // This depends on the state alone and ignores the flags. A NotConfigured
                        // state keeps its Gold text even while the checking label is displayed.
                        val statusColor = when (state) {
                            is IntegrationState.NotConfigured -> Gold
                            else -> Color.White
                        }
                        Text(
                            text = statusLabel,
                            modifier = Modifier.padding(top = 5.dp),
                            color = statusColor,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 18.sp,
                        )
                    }
                    // Clipping to a circle before the background keeps the translucent fill (alpha
                    // 0x33) round. Its centred content is the 30dp icon.
                    Box(
                        modifier = Modifier
                            .size(42.dp)
                            .clip(CircleShape)
                            .background(Color(0x332BAEFF)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Image(
                            painter = painterResource(R.drawable.ic_muccuoc),
                            contentDescription = null,
                            modifier = Modifier.size(30.dp),
                            contentScale = ContentScale.Fit,
                        )
                        // The green check badge is aligned to the bubble's bottom-end corner and
                        // is drawn in every state, whatever the status dot shows.
                        Box(
                            modifier = Modifier
                                .size(15.dp)
                                .align(Alignment.BottomEnd)
                                .background(Color(0xFF39E9A5), CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("✓", color = Navy, fontSize = 10.sp, fontWeight = FontWeight.Black)
                        }
                    }
                }
            }

            // The button is disabled while either flag is set, so a second tap cannot reach
            // onLogin during a check or an ongoing sign-in.
            GoogleSignInButton(onClick = onLogin, enabled = !isChecking && !isSigningIn)

            if (isSigningIn) {
                LoadingState("Đang chờ xác thực Google…")
            }

            // This block does not depend on state, so an error notice and its retry button can
            // appear together with the NotConfigured notice below.
            if (errorMessage != null) {
                OfflineNotice("Đăng nhập chưa hoàn tất", errorMessage)
                ButtonSecondary("THỬ LẠI", onRetry)
            }

            if (state is IntegrationState.NotConfigured) {
                OfflineNotice("Firebase / Google chưa sẵn sàng", state.detail)
                // This retry button is suppressed when the error block above already shows one.
                // Both would call onRetry, so at most one retry button is visible.
                if (errorMessage == null) ButtonSecondary("THỬ KIỂM TRA LẠI", onRetry)
            } else {
                // This branch covers every state other than NotConfigured. Only Available adds its
                // detail line, and the identity sentence below is shown for all of them.
                if (state is IntegrationState.Available) {
                    Text(
                        text = state.detail,
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(0xFF84A9D6),
                        fontSize = 10.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 15.sp,
                    )
                }

                Text(
                    text = "RenbeBex dùng danh tính đã được hệ thống xác thực.",
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFF84A9D6),
                    fontSize = 10.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 17.sp,
                )
            }

            Spacer(modifier = Modifier.height(4.dp))
            // A divider made of two 1dp lines with equal weight on either side of a centred glyph.
            // The equal weights split the leftover width evenly, keeping the glyph centred.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 6.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(1.dp)
                        .background(Cyan.copy(alpha = 0.58f)),
                )
                Text(
                    "  ◈  ",
                    color = Cyan,
                    fontSize = 23.sp,
                    fontWeight = FontWeight.Bold,
                )
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(1.dp)
                        .background(Cyan.copy(alpha = 0.58f)),
                )
            }
            // Static footer text with 12dp of bottom padding, so the last line does not touch the
            // end of the scroll area.
            Text(
                text = "RENBEBEX x PARTNER.EXAMPLE",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
                color = Color(0xFF83A9D8),
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.3.sp,
                textAlign = TextAlign.Center,
            )
        }

        // Only shown while showDialog is true. Every way of leaving the dialog sets the flag to
        // false, which removes it from composition.
        if (showDialog) {
            val dialogShape = RoundedCornerShape(22.dp)
            // This runs on a back press or a tap outside the dialog. Like the confirm button, it
            // only hides the dialog and tells the caller nothing.
            AlertDialog(
                onDismissRequest = { showDialog = false },
                modifier = Modifier
                    .shadow(
                        elevation = 14.dp, shape = dialogShape,
                        ambientColor = Cyan.copy(alpha = 0.5f),
                        spotColor = Cyan.copy(alpha = 0.7f)
                    )
                    .border(
                        1.5.dp,
                        Brush.linearGradient(
                            listOf(
                                Color(0xFFE7FFFF),
                                Cyan,
                                Color(0xFF438CFF)
                            )
                        ),
                        dialogShape
                    ),
                containerColor = Color(0xFF102940),
                shape = dialogShape,
                title = {
                    Text(
                        "GIẢI THƯỞNG",
                        color = Gold,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center
                    )
                },
                text = {
                    Text(
                        "Bạn đã nhận được 5 cái chờ bạn khám bớt \nrồi nhé đọc luôn ở đây cho tiện ",
                        color = Color.White,
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.Bold
                    )
                },
                dismissButton = {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 24.dp, bottom = 18.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Two equal-weight sponsor tiles share the row's width and use the same
                        // drawable. The second differs only by its trailingCheck and center
                        // arguments.
                        DialogSponsor(
                            Modifier.weight(1f),
                            "PARTNER.EXAMPLE",
                            R.drawable.ic_muccuoc
                        )
                        DialogSponsor(
                            Modifier.weight(1f),
                            "NORTHWIND STUDIO",
                            R.drawable.ic_muccuoc,
                            trailingCheck = true,
                            center = false
                        )
                    }
                },
                confirmButton = {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The confirm button only closes the dialog. No callback reaches the
                        // caller, so tapping it has no effect outside this composable.
                        Button(
                            onClick = { showDialog = false },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(48.dp)
                                .shadow(
                                    8.dp,
                                    RoundedCornerShape(12.dp),
                                    ambientColor = Cyan.copy(alpha = 0.5f),
                                    spotColor = Cyan.copy(alpha = 0.7f)
                                ),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF8DEBFA),
                                contentColor = Navy
                            ),
                            border = BorderStroke(1.dp, Color(0xFFE7FFFF))
                        ) {
                            Text("Nhận quà", fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                }
            )
        }
    }
}

/**
 * The look depends on enabled. When false, the container switches to the grey disabled colour and
 * taps are ignored.
 */
@Composable
private fun GoogleSignInButton(onClick: () -> Unit, enabled: Boolean) {
    val shape = RoundedCornerShape(22.dp)
    val border = BorderStroke(
        width = 1.8.dp,
        brush = Brush.linearGradient(
            listOf(
                Color(0xFFE7FFFF),
                Color(0xFF22D8FF),
                Color(0xFF438CFF),
            ),
        ),
    )
    // Two shadows are stacked, one at 34dp and one at 16dp elevation and both in the button's
    // shape, to build up the glow. Height is applied after them, so both shadows take the final
    // 62dp size.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 34.dp,
                shape = shape,
                ambientColor = Color(0xFF00DDF5),
                spotColor = Color(0xFF00BFFF),
            )
            .shadow(
                elevation = 16.dp,
                shape = shape,
                ambientColor = Color(0xFF00DDF5),
                spotColor = Color(0xFF00CFFF),
            )
            .height(62.dp),
        enabled = enabled,
        shape = shape,
        border = border,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xCCFFFFFF),
            contentColor = Color(0xFF202124),
            disabledContainerColor = Color(0xFFB8BEC8),
            disabledContentColor = Color(0xFF48505A),
        ),
    ) {
        // The text colour is set explicitly here, so the button's content colours, including
        // disabledContentColor, do not tint this label. Only the container colour changes when the
        // button is disabled.
        Text(
            buildAnnotatedString {
                // Each letter of the word gets its own span with a fixed colour and ExtraBold
                // weight. Spans that set a colour override the Text colour for that letter only.
                withStyle(SpanStyle(color = Color(0xFF4285F4), fontWeight = FontWeight.ExtraBold)) { append("G") }
                withStyle(SpanStyle(color = Color(0xFFEA4335), fontWeight = FontWeight.ExtraBold)) { append("o") }
                withStyle(SpanStyle(color = Color(0xFFFBBC05), fontWeight = FontWeight.ExtraBold)) { append("o") }
                withStyle(SpanStyle(color = Color(0xFF4285F4), fontWeight = FontWeight.ExtraBold)) { append("g") }
                withStyle(SpanStyle(color = Color(0xFF34A853), fontWeight = FontWeight.ExtraBold)) { append("l") }
                withStyle(SpanStyle(color = Color(0xFFEA4335), fontWeight = FontWeight.ExtraBold)) { append("e") }
                // This span sets only the weight, so the Text colour of 0xFF17324C applies to it.
                // The two leading spaces separate it from the coloured word.
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("  ĐĂNG NHẬP") }
            },
            color = Color(0xFF17324C),
            fontSize = 16.sp,
        )
    }
}
