/*
 * Holds fixed Compose content lambdas (button labels, dialog titles and messages, and two small
 * card bodies) as values of one object, so each lambda is built once and callers pass the same
 * reference into a slot parameter. The receiver type decides where each one fits: RowScope lambdas
 * go into Row-scoped slots such as button content, ColumnScope lambdas into Column-scoped slots,
 * and plain lambdas into unscoped slots such as dialog titles. None takes parameters or reads
 * state, so text and styling are fixed, with colors taken from the theme values or from literal
 * Color constants.
 */
package com.renbebex.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renbebex.R
import com.renbebex.ui.theme.Cyan
import com.renbebex.ui.theme.TextMuted
import com.renbebex.ui.theme.TextPrimary

/**
 * As a Kotlin object it is created once, on first access, and every caller in the module shares
 * the same lambda instances.
 */
internal object ComposableSingletons {
    /**
     * Uses an explicit 11sp size and centered alignment, unlike the cancel and confirm labels
     * below, which keep the inherited text size.
     */
    internal val exitMatchOutlinedLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "THOÁT TRẬN",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }

    internal val continueButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "TIẾP TỤC",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }

    /**
     * Bold weight here and Black weight on confirmButtonLabel make the confirm label visually
     * heavier than the cancel label.
     */
    internal val cancelExitLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "HỦY",
            fontWeight = FontWeight.Bold
        )
    }

    internal val confirmButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "XÁC NHẬN",
            fontWeight = FontWeight.Black
        )
    }

    internal val exitAppIcon: @Composable () -> Unit = { }

    /**
     * fillMaxWidth is needed for the centering to show, because TextAlign.Center only positions
     * lines inside the Text's own bounds, and a wrap-content Text would be exactly as wide as its
     * line.
     */
    internal val exitAppTitle: @Composable () -> Unit = {
        Text(
            text = "Thoát ứng dụng?",
            modifier = Modifier.fillMaxWidth(),
            color = TextPrimary,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }

    /**
     * Pairs with exitAppTitle and uses the same full-width centering, but in the muted color and
     * regular weight.
     */
    internal val exitAppMessage: @Composable () -> Unit = {
        Text(
            text = "Bạn có chắc muốn thoát RenbeBex không?",
            modifier = Modifier.fillMaxWidth(),
            color = TextMuted,
            textAlign = TextAlign.Center
        )
    }

    /**
     * Accept and close labels use Cyan, while declineTextButtonLabel uses TextMuted, which keeps
     * the declining action less prominent.
     */
    internal val closeTextButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "ĐÓNG",
            color = Cyan
        )
    }

    internal val acceptTextButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "CHẤP NHẬN",
            color = Cyan
        )
    }

    internal val declineTextButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "TỪ CHỐI",
            color = TextMuted
        )
    }

    internal val inviteTitle: @Composable () -> Unit = {
        Text(
            text = "Lời mời vào phòng",
            color = TextPrimary,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Box draws its children in order, so the image is at the bottom, the gradient above it and
     * the text column on top; clipping the outer Box to 26dp rounded corners trims all three
     * layers.
     */
    internal val emptyRoomsCard: @Composable ColumnScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(26.dp))
        ) {
            // ContentScale.Crop scales the image until it covers the whole box and trims the
            // overflow, keeping the centre because of Alignment.Center; a null contentDescription
            // keeps the image out of accessibility output.
            Image(
                painter = painterResource(id = R.drawable.renbebex_empty_rooms_bg),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                alignment = Alignment.Center,
                contentScale = ContentScale.Crop
            )
            // The gradient stays fully transparent from the top down to 56% of the height and only
            // then darkens toward the bottom edge; in a 300dp tall card the top 168dp are
            // untouched and the last 132dp darken progressively, behind the area where the texts
            // sit.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Transparent,
                            0.56f to Color.Transparent,
                            1f to Color(0xAA07162C)
                        )
                    )
            )
            // Padding is applied after fillMaxSize, so the content is inset 20dp at the sides and
            // 18dp at the top and bottom inside the full card area.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.dp, vertical = 18.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A weighted Spacer takes all the height left after the fixed children are
                // measured, which pushes both texts to the bottom even though the arrangement is
                // Top.
                Spacer(modifier = Modifier.weight(1f))
                // maxLines = 2 caps the title; any longer text is clipped instead of growing the
                // column.
                Text(
                    text = "Chưa có phòng đang hoạt động",
                    color = Color(0xFFEAF1FF),
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    maxLines = 2
                )
                // The embedded line break forces the split at a fixed point, and a 21sp line
                // height on 14sp text gives 1.5 line spacing.
                Text(
                    text = "Các phòng có người chơi sẽ xuất hiện\ntại đây.",
                    modifier = Modifier.padding(top = 8.dp),
                    color = Color(0xFF9BB3D7),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 21.sp
                )
                // Together with the 18dp bottom padding this ends the last text 40dp above the
                // card's bottom edge.
                Spacer(modifier = Modifier.height(22.dp))
            }
        }
    }

    internal val loadOlderMessagesLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Tải tin nhắn cũ hơn",
            color = Cyan
        )
    }

    /**
     * Same content as cancelExitLabel and cancelLogoutLabel, but it is a separate instance, so
     * changing one leaves the others as they are.
     */
    internal val deleteDialogCancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "HỦY",
            fontWeight = FontWeight.Bold
        )
    }

    internal val deleteMessageTitle: @Composable () -> Unit = {
        Text(
            text = "Xóa tin nhắn?",
            modifier = Modifier.fillMaxWidth(),
            color = TextPrimary,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }

    internal val deleteMessageIcon: @Composable () -> Unit = { }

    /**
     * The inner Row groups the icon and the text column with a 10dp spacedBy gap, independent of
     * how the enclosing button arranges its own content.
     */
    internal val publicRoomButtonContent: @Composable RowScope.() -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(id = R.drawable.ic_congkhai),
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                contentScale = ContentScale.Fit
            )
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Center
            ) {
                Text(
                    text = "XEM PHÒNG CÔNG KHAI",
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.4.sp
                )
                // At 9sp with a 12sp line height and at most two lines, this subtitle takes at
                // most 24sp of height beneath the heading.
                Text(
                    text = "Tham gia các phòng đang mở cho tất cả mọi người",
                    color = Color(0xFFA8BEDF),
                    fontSize = 9.sp,
                    lineHeight = 12.sp,
                    maxLines = 2
                )
            }
        }
    }

    /**
     * maxLines = 1 keeps this label on a single line however narrow the button gets.
     */
    internal val copyButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "SAO CHÉP",
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.35.sp,
            maxLines = 1
        )
    }

    /**
     * A fixed 8dp Spacer separates the 32dp icon from the text, and the Center arrangement keeps
     * the pair centred as one group.
     */
    internal val startMatchButtonContent: @Composable RowScope.() -> Unit = {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(id = R.drawable.ic_play),
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(modifier = Modifier.width(8.dp))
            // The question count is part of the literal string and is not read from any value.
            Text(
                text = "BẮT ĐẦU TRẬN · 20 CÂU",
                fontSize = 11.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 0.6.sp,
                textAlign = TextAlign.Center
            )
        }
    }

    internal val switchRoomTitle: @Composable () -> Unit = {
        Text(
            text = "Chuyển đổi phòng",
            color = TextPrimary,
            fontWeight = FontWeight.Bold
        )
    }

    internal val closeDialogLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "ĐÓNG",
            color = Cyan
        )
    }

    /**
     * SpaceBetween across the full width pushes the label to the start edge and the value to the
     * end edge; Top alignment keeps both aligned to the top if either wraps.
     */
    internal val loginMethodCard: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "Phương thức đăng nhập",
                color = TextMuted,
                fontSize = 12.sp
            )
            Text(
                text = "Google",
                color = Cyan,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }

    internal val closeButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "ĐÓNG",
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.5.sp
        )
    }

    /**
     * Title and message for the shop prompt use the same full-width centred pattern as the exit
     * and logout dialogs.
     */
    internal val openShopTitle: @Composable () -> Unit = {
        Text(
            text = "Mở Shop CoinStore.example?",
            modifier = Modifier.fillMaxWidth(),
            color = TextPrimary,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }

    internal val openShopMessage: @Composable () -> Unit = {
        Text(
            text = "Bạn có muốn truy cập http://coinstore.example để nạp / rút coin?",
            modifier = Modifier.fillMaxWidth(),
            color = TextMuted,
            textAlign = TextAlign.Center
        )
    }

    /**
     * Uses a literal color rather than a theme value, so a theme change does not affect this
     * label.
     */
    internal val cancelDangerLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "HỦY",
            color = Color(0xFFC9D6EA),
            fontWeight = FontWeight.Bold
        )
    }

    internal val openShopContinueLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "TIẾP TỤC",
            fontWeight = FontWeight.Bold
        )
    }

    internal val openShopIcon: @Composable () -> Unit = { }

    /**
     * The logout title, message and button labels mirror the exit-app set in layout and weights,
     * differing only in their text.
     */
    internal val logoutTitle: @Composable () -> Unit = {
        Text(
            text = "Xác nhận đăng xuất",
            modifier = Modifier.fillMaxWidth(),
            color = TextPrimary,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }

    internal val logoutMessage: @Composable () -> Unit = {
        Text(
            text = "Bạn có chắc muốn đăng xuất khỏi tài khoản này?",
            modifier = Modifier.fillMaxWidth(),
            color = TextMuted,
            textAlign = TextAlign.Center
        )
    }

    internal val cancelLogoutLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "HỦY",
            fontWeight = FontWeight.Bold
        )
    }

    internal val confirmLogoutLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "XÁC NHẬN",
            fontWeight = FontWeight.Black
        )
    }

    internal val logoutIcon: @Composable () -> Unit = { }
}
