/*
 * The words, colours and icons of the main menu (DropdownMenuContent). The labels that depend on
 * state read it from the view model. The icons stand in for missing art: each fills one plain
 * shape with the colour it is given, a different shape per item so the rows tell apart.
 */
package com.ralmeria.leahcim

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape

/** Icon colours that tell menu items apart: slate for most, rust for Lock, teal for voice on. */
val KindSlate = Color(0xFF8FA3BF)
val KindRust = Color(0xFFD2691E)
val KindTeal = Color(0xFF2DD4BF)

@Composable fun ApprovalsMenuLabel(vm: ChatViewModel) = Text("Approvals")

/** "Sister" on the phone that acts as the delegate (sender device id set), "Delegate" elsewhere. */
@Composable fun DelegateMenuLabel(vm: ChatViewModel) = Text(if (vm.prefs.senderDeviceId.isNotBlank()) "Sister" else "Delegate")

@Composable fun ChatsMenuLabel() = Text("Chats")

@Composable fun AccountMenuLabel(vm: ChatViewModel) =
    Text(vm.currentUser.value?.let { "Account (${it.username})" } ?: "Account")

@Composable fun LockMenuLabel() = Text("Lock")
@Composable fun FilesMenuLabel() = Text("Files")
@Composable fun PhotosMenuLabel() = Text("Photos")
@Composable fun RecordingsMenuLabel() = Text("Recordings")
@Composable fun AlarmMenuLabel() = Text("House alarm")
@Composable fun FindPhoneMenuLabel() = Text("Find my phone")

@Composable fun VoiceOutMenuLabel(vm: ChatViewModel) = Text(if (vm.prefs.voiceOutEnabled) "Voice out: on" else "Voice out: off")

@Composable fun SettingsMenuLabel() = Text("Settings")

private val Triangle = GenericShape { size, _ ->
    moveTo(size.width / 2f, 0f); lineTo(size.width, size.height); lineTo(0f, size.height); close()
}
private val DownTriangle = GenericShape { size, _ ->
    moveTo(0f, 0f); lineTo(size.width, 0f); lineTo(size.width / 2f, size.height); close()
}

@Composable
private fun Mark(modifier: Modifier, color: Color, shape: Shape) = Box(modifier.background(color, shape))

@Composable fun ThreeLeahcimMarks(modifier: Modifier, color: Color) = Mark(modifier, color, Triangle)
@Composable fun ComposeIcon(modifier: Modifier, color: Color) = Mark(modifier, color, CutCornerShape(50))
@Composable fun PhotoBookIcon(modifier: Modifier, color: Color) = Mark(modifier, color, RoundedCornerShape(25))
@Composable fun AccountCircleIcon(modifier: Modifier, color: Color) = Mark(modifier, color, CircleShape)
@Composable fun LockIcon(modifier: Modifier, color: Color) = Mark(modifier, color, RectangleShape)
@Composable fun FolderIcon(modifier: Modifier, color: Color) = Mark(modifier, color, RoundedCornerShape(topStartPercent = 50))
@Composable fun ImageIcon(modifier: Modifier, color: Color) = Mark(modifier, color, CutCornerShape(25))
@Composable fun MicIcon(modifier: Modifier, color: Color) = Mark(modifier, color, RoundedCornerShape(topStartPercent = 50, topEndPercent = 50))
@Composable fun AlarmIcon(modifier: Modifier, color: Color) = Mark(modifier, color, DownTriangle)
@Composable fun FindInPageIcon(modifier: Modifier, color: Color) = Mark(modifier, color, RoundedCornerShape(bottomEndPercent = 50))
@Composable fun VolumeUpIcon(modifier: Modifier, color: Color) = Mark(modifier, color, RoundedCornerShape(topEndPercent = 50, bottomEndPercent = 50))
@Composable fun TransformIcon(modifier: Modifier, color: Color) = Mark(modifier, color, CutCornerShape(topStartPercent = 50, bottomEndPercent = 50))
