/*
 * Draws the music card inside PROFILE: a whole-row switch for background music with its status
 * line, the catalog's state, one selectable row per track and a reload button. Switch and track
 * taps go to the BackgroundMusicPlayback passed in, and reload goes to onRefresh. Everything shown
 * comes from the parameters, so the card keeps no state of its own.
 */
package com.renbebex.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.renbebex.data.RemoteMusicTrack
import com.renbebex.ui.theme.TextMuted

/**
 * PROFILE's music settings: music on or off with the status text, the server's catalog with the
 * chosen track, and the catalog's refresh.
 */
@Composable
internal fun MusicSettings(
    tracks: List<RemoteMusicTrack>,
    loading: Boolean,
    error: String?,
    selectedTrackId: String?,
    enabled: Boolean,
    status: String,
    playback: BackgroundMusicPlayback,
    onRefresh: () -> Unit,
) {
    CardBlock {
        // The whole row is the toggle target and carries the Switch role, so a tap anywhere on it
        // calls playback.setEnabled with the flipped value.
        Row(
            Modifier.fillMaxWidth().toggleable(value = enabled, role = Role.Switch, onValueChange = playback::setEnabled),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Nhạc nền", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // Before the player's first callback the text follows the switch.
                Text(status.ifEmpty { if (enabled) "Đang tạm dừng" else "Đang tắt" }, color = TextMuted, fontSize = 13.sp)
            }
            // onCheckedChange is null, so the switch only mirrors enabled and each tap is handled
            // once, by the row.
            Switch(checked = enabled, onCheckedChange = null)
        }
        when {
            // At most one notice shows: loading first, then the error, then the empty catalog. The
            // track rows below are drawn regardless, so tracks passed in are still listed under an
            // error notice.
            loading -> LoadingState("Đang tải danh sách nhạc...")
            error != null -> OfflineNotice("Không tải được nhạc", error)
            tracks.isEmpty() -> Text("Máy chủ chưa có bản nhạc nào.", color = TextMuted)
        }
        tracks.forEach { track ->
            Row(
                Modifier.fillMaxWidth().selectable(
                    selected = track.id == selectedTrackId,
                    role = Role.RadioButton,
                    onClick = { playback.choose(track) },
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Selection is matched by id, so a null selectedTrackId marks no row. onClick is
                // null here for the same reason as the switch.
                RadioButton(selected = track.id == selectedTrackId, onClick = null)
                Column(Modifier.weight(1f)) {
                    Text(track.title, fontWeight = FontWeight.Bold)
                    if (track.artist.isNotBlank()) Text(track.artist, color = TextMuted, fontSize = 13.sp)
                }
            }
        }
        // Disabled while loading, so a reload cannot be started on top of one already running.
        ButtonSecondary("TẢI LẠI DANH SÁCH NHẠC", onClick = onRefresh, enabled = !loading)
    }
}
