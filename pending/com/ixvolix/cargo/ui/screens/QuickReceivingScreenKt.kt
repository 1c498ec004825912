package com.ixvolix.cargo.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import com.ixvolix.cargo.core.FastReceivingOutbox
import com.ixvolix.cargo.core.QueuedReceiving
import com.ixvolix.cargo.ui.theme.AmbBlack
import com.ixvolix.cargo.ui.theme.AmbGreen
import com.ixvolix.cargo.ui.theme.AmbMuted
import com.ixvolix.cargo.ui.theme.AmbOrange
import com.ixvolix.cargo.ui.theme.AmbRed
import com.ixvolix.cargo.ui.theme.AmbSurfaceAlt
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Composable row that displays one queued receiving job: its thumbnail or placeholder,
// name, date, status and chevron.
@Composable
private fun QueuedReceivingRow(job: QueuedReceiving, context: Context, compact: Boolean, onOpen: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 12.dp, vertical = if (compact) 5.dp else 7.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(if (compact) 42.dp else 48.dp).clip(RoundedCornerShape(9.dp)).background(AmbSurfaceAlt), contentAlignment = Alignment.Center) {
            // Only the first photo is previewed. With no photo names this is null, and the
            // placeholder icon is shown.
            val photo = job.photoNames.firstOrNull()?.let { FastReceivingOutbox.photoFile(context, job, it) }
            // The file may not exist on disk even when a name is listed, so it is checked before
            // loading; a missing file also falls back to the icon.
            if (photo?.isFile == true) {
                Image(rememberAsyncImagePainter(photo), null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Icon(Icons.Default.Inventory2, null, tint = AmbMuted)
            }
        }
        // Weight lets the text take the leftover width, so the status and chevron keep their size
        // while the name is cut with an ellipsis.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                job.name,
                color = AmbBlack,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // createdAt is read as epoch milliseconds and formatted in the device's default time
            // zone. Locale.US keeps the digits Western regardless of the device language.
            Text(SimpleDateFormat("dd/MM/yyyy", Locale.US).format(Date(job.createdAt)), color = AmbMuted, fontSize = 11.sp)
        }
        // Any status other than these three, including an unexpected value, is shown as "Pending".
        val status = when (job.status) {
            "completed" -> "Saved"
            "needs_attention" -> "Needs review"
            "uploading" -> "Uploading"
            else -> "Pending"
        }
        Text(
            status,
            color = when (job.status) {
                "completed" -> AmbGreen
                "needs_attention" -> AmbRed
                else -> AmbOrange
            },
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold
        )
        Icon(Icons.Default.ChevronRight, null, modifier = Modifier.size(17.dp), tint = AmbMuted)
    }
}
