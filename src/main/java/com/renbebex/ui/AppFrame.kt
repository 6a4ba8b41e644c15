/*
 * Shared building blocks for the app's pages: a padded column, rounded cards, a loading row, a
 * notice card, an outlined button, a sponsor row and the page frame. PageFrame puts a title row
 * and divider on top of ScreenColumn, and pages fill it with CardBlock and the other pieces, so
 * spacing, colors and shapes are set in one place. showMessage is the only function here that is
 * not composable, and it needs a scope that stays alive long enough for the snackbar to finish.
 */
package com.renbebex.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renbebex.ui.theme.Cyan
import com.renbebex.ui.theme.Gold
import com.renbebex.ui.theme.Line
import com.renbebex.ui.theme.Navy
import com.renbebex.ui.theme.NavyCard
import com.renbebex.ui.theme.TextMuted
import com.renbebex.ui.theme.TextPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows text in the app's snackbar without waiting for it, so callers keep running.
 */
fun showMessage(scope: CoroutineScope, snackbar: SnackbarHostState, text: String) {
    // showSnackbar suspends until the snackbar is dismissed, so it runs in its own coroutine; a
    // message sent while another is showing waits its turn in the host state.
    scope.launch { snackbar.showSnackbar(text) }
}

/**
 * A page's column: full width, padded, items 12dp apart, optionally scrolling.
 */
@Composable
fun ScreenColumn(
    modifier: Modifier = Modifier,
    scrollable: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The scroll modifier comes before the padding, so the padding scrolls with the content
    // instead of staying fixed; rememberScrollState is only called when scrollable is true.
    Column(
        modifier = modifier
            .fillMaxSize()
            .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/**
 * A full-width rounded card whose content is a padded column with 8dp gaps; fillMaxWidth is added
 * after the caller's modifier, and the content color is always TextPrimary, whatever
 * containerColor is passed.
 */
@Composable
fun CardBlock(
    modifier: Modifier = Modifier,
    containerColor: Color = NavyCard,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = containerColor, contentColor = TextPrimary),
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content,
        )
    }
}

/**
 * A small spinner and its label, centered together in one full-width row.
 */
@Composable
fun LoadingState(label: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Cyan, strokeWidth = 2.dp)
        Spacer(Modifier.width(12.dp))
        Text(label, color = TextMuted)
    }
}

/**
 * A notice for something that did not work, with its title and detail.
 */
@Composable
fun OfflineNotice(title: String, detail: String) {
    // Reuses CardBlock with its own container color in place of NavyCard, so the notice stands
    // apart from ordinary cards while keeping their shape and padding.
    CardBlock(containerColor = Color(0x33FFC857)) {
        Text(title, color = Gold, fontWeight = FontWeight.Bold)
        Text(detail, color = TextPrimary, fontSize = 14.sp)
    }
}

/**
 * A full-width outlined button with a cyan border and label; with enabled false it ignores taps.
 */
@Composable
fun ButtonSecondary(label: String, onClick: () -> Unit, enabled: Boolean = true) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        border = BorderStroke(1.dp, Cyan),
    ) {
        Text(label, color = Cyan, fontWeight = FontWeight.Bold)
    }
}

/**
 * A sponsor's name beside its round logo, optionally with a check mark after it.
 */
@Composable
fun DialogSponsor(
    modifier: Modifier,
    name: String,
    @DrawableRes logo: Int,
    trailingCheck: Boolean = false,
    center: Boolean = true,
) {
    // center decides whether the logo, name and check are grouped in the middle or start at the
    // left; the caller's modifier sets the row's size.
    Row(
        modifier = modifier,
        horizontalArrangement = if (center) Arrangement.Center else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The logo has no content description, so accessibility services skip it and read only the
        // name.
        Image(painterResource(logo), null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(name, color = TextMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        if (trailingCheck) {
            Spacer(Modifier.width(4.dp))
            // The check is a 12dp filled circle with a small mark drawn on top, added only when
            // trailingCheck is true.
            Box(Modifier.size(12.dp).background(Color(0xFF39E9A5), CircleShape), contentAlignment = Alignment.Center) {
                Text("✓", color = Navy, fontSize = 8.sp, fontWeight = FontWeight.Black)
            }
        }
    }
}

/**
 * The frame of every page but LOGIN: its title, the way back and the refresh of what it shows.
 */
@Composable
fun PageFrame(
    title: String,
    onBack: (() -> Unit)?,
    onRefresh: () -> Unit,
    scrollable: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Scrolling is on by default, so a tall page scrolls as a whole, header included.
    ScreenColumn(scrollable = scrollable) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With no onBack, as on HOME, no back button is drawn and the title takes its space.
            if (onBack != null) {
                TextButton(onClick = onBack) { Text("‹ QUAY LẠI", color = Cyan) }
            }
            // weight(1f) gives the title all the width the buttons leave, so refresh stays at the
            // right edge and the title centers in what is left.
            Text(
                title,
                modifier = Modifier.weight(1f),
                color = TextPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
            )
            TextButton(onClick = onRefresh) { Text("↻ LÀM MỚI", color = Cyan) }
        }
        HorizontalDivider(color = Line)
        // Page content follows the divider in the same column, so it shares the 12dp spacing and
        // the outer padding.
        content()
    }
}
