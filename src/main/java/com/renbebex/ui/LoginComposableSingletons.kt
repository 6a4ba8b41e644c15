/*
 * Holds the login screen's composable lambdas as object-level values, so each is created once and
 * shared instead of rebuilt on every recomposition. The two RowScope lambdas fill button content
 * slots. The plain lambdas fill the register section's title, notice and icon slots.
 */
package com.renbebex.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renbebex.R

object LoginComposableSingletons {
    /**
     * The RowScope receiver lets this be passed directly as a Material3 Button's content, which is
     * a RowScope slot.
     */
    val closeButtonText: @Composable RowScope.() -> Unit =
        @Composable { Text(text = "ĐÓNG", fontSize = 13.sp, fontWeight = FontWeight.Black) }

    val registerTitle: @Composable () -> Unit =
        @Composable { Text(text = "THƯỞNG TÀI KHOẢN MỚI", modifier = Modifier.fillMaxWidth(), color = Color(0xFF8AF3FF), fontSize = 16.sp, fontWeight = FontWeight.Black, letterSpacing = 0.5.sp, textAlign = TextAlign.Center) }

    val registerNotice: @Composable () -> Unit =
        @Composable { Text(text = "Tài khoản Google đăng ký mới sẽ nhận +1.000 Coin.", modifier = Modifier.fillMaxWidth(), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp, textAlign = TextAlign.Center) }

    val googleButtonContent: @Composable RowScope.() -> Unit =
        @Composable {
            // The inner centered Row keeps logo, label and chevron grouped together, whatever
            // arrangement the outer button content applies.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                // The null content description leaves the logo out of accessibility, since the
                // text beside it already names the action.
                Image(painterResource(R.drawable.ic_google), null, Modifier.size(25.dp), contentScale = ContentScale.Fit)
                Spacer(Modifier.width(13.dp))
                Text("Tiếp tục với Google", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text("›", color = Color(0xFF668FC9), fontSize = 31.sp, fontWeight = FontWeight.Normal)
            }
        }

    /**
     * Renders nothing, so a slot given this lambda shows no icon while still taking a value.
     */
    val registerIcon: @Composable () -> Unit =
        @Composable { }

}
