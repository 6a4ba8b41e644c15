/*
 * Draws one row of a direct-message thread inside a lazy list: an optional day separator, an
 * optional unread divider, then the message bubble placed by sender. Grouping comes from
 * displayGroupStarts, the set of indexes where a new run of messages begins; it sets the top gap,
 * the avatar, the timestamp and the bubble's tail corner. A long press hands the message to
 * SelectMessageForDelete along with messageToDelete and deleteError.
 */
package com.renbebex.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renbebex.data.DirectMessage
import com.renbebex.ui.theme.Navy
import com.renbebex.ui.theme.NavyCard
import com.renbebex.ui.theme.TextMuted
import com.renbebex.ui.theme.TextPrimary
import java.util.Locale

/**
 * Renders one message row; assumes items and thread share indexes, since both are read at the same
 * index.
 */
@OptIn(ExperimentalFoundationApi::class)
class DirectMessageRow(
    private val items: List<DirectMessage>,
    private val currentAccountId: String,
    private val displayGroupStarts: Set<Int>,
    private val thread: List<DirectMessage>,
    private val messageLocale: Locale,
    private val unreadMessageId: String?,
    private val messageToDelete: MutableState<DirectMessage?>,
    private val deleteError: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        // Own messages are recognised by sender account id, not by name, and are aligned to the
        // end of the row.
        val isOwn = message.senderAccountId == currentAccountId
        val isGroupStart = index in displayGroupStarts
        // A message ends its group when it is the last in thread or the next index starts a new
        // group.
        val isGroupEnd = index == thread.lastIndex || index + 1 in displayGroupStarts
        Column(Modifier.fillMaxWidth()) {
            // Day separator appears before the first message and whenever the previous message's
            // day key differs.
            if (index == 0 || directMessageDayKey(thread[index - 1].timestamp) != directMessageDayKey(message.timestamp)) {
                // The label comes from directMessageDayLabel with messageLocale, while the
                // comparison uses directMessageDayKey, so a separator appears only where the two
                // keys differ.
                MessageDaySeparator(directMessageDayLabel(message.timestamp, messageLocale))
            }
            // The unread divider goes above the one message whose id equals unreadMessageId; when
            // no message has that id, no divider appears.
            if (message.id == unreadMessageId) {
                MessageThreadDivider("Tin nhắn chưa đọc", true)
            }
            // A group start gets a 9dp top gap and follow-ups 2dp, so a run of messages reads as
            // one block.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = if (isGroupStart) 9.dp else 2.dp),
                horizontalArrangement = if (isOwn) Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.Bottom
            ) {
                // Only other people's messages reserve the avatar column; own messages start right
                // at the bubble.
                if (!isOwn) {
                    if (isGroupStart) {
                        PlayerAvatar(message.senderDisplayName, message.senderPhotoUrl, 30)
                    } else {
                        // Matches the 30dp avatar so bubbles after the first stay aligned with it.
                        Spacer(Modifier.size(30.dp))
                    }
                    Spacer(Modifier.width(7.dp))
                }
                val bubbleShape = when {
                    // Corners are topStart, topEnd, bottomEnd, bottomStart; only the group's last
                    // bubble gets the 5dp tail corner on its sender's side.
                    isOwn && isGroupEnd -> RoundedCornerShape(18.dp, 18.dp, 5.dp, 18.dp)
                    // Example: another user's messages at indexes 4, 5 and 6 with starts {4, 7};
                    // index 6 is the group end and gets the 5dp bottomStart corner, while 4 and 5
                    // stay fully round.
                    !isOwn && isGroupEnd -> RoundedCornerShape(18.dp, 18.dp, 18.dp, 5.dp)
                    else -> RoundedCornerShape(18.dp)
                }
                // Bubbles are capped at 300dp wide; clip comes before the background and the click
                // handler, so both follow the rounded shape.
                Column(
                    modifier = Modifier
                        .widthIn(max = 300.dp)
                        .clip(bubbleShape)
                        .background(if (isOwn) Color(0xFF73E2F3) else NavyCard)
                        .combinedClickable(
                            onClick = {},
                            onLongClick = remember(message) {
                                // Keyed on the message, remember keeps one handler object while
                                // the row shows the same message and builds a new one when it
                                // shows another.
                                SelectMessageForDelete(message, messageToDelete, deleteError)
                            }
                        )
                        .padding(horizontal = 13.dp, vertical = 9.dp)
                ) {
                    // Own bubbles use Navy text to read against their own fill color; others use
                    // TextPrimary on NavyCard.
                    Text(
                        message.message,
                        color = if (isOwn) Navy else TextPrimary,
                        fontSize = 14.sp,
                        lineHeight = 19.sp
                    )
                    // Timestamp is shown only on the first bubble of a group.
                    if (isGroupStart) {
                        // The timestamp is aligned to the end of the bubble's column and formatted
                        // with messageLocale.
                        Text(
                            formatDirectMessageTimestamp(message.timestamp, messageLocale),
                            modifier = Modifier.align(Alignment.End).padding(top = 4.dp),
                            color = if (isOwn) Color(0xFF315365) else TextMuted,
                            fontSize = 9.sp
                        )
                    }
                }
            }
        }
    }
}
