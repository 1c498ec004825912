package com.ixvolix.cargo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import com.ixvolix.cargo.core.RecentReceivedPackage
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.ui.components.displayDate
import com.ixvolix.cargo.ui.theme.ambBlack
import com.ixvolix.cargo.ui.theme.ambMuted
import com.ixvolix.cargo.util.ambImageRequest

// Draws one recent received package as a tappable row with a photo or placeholder,
// the customer name and the received date.
@Composable
private fun RecentReceivedRow(item: RecentReceivedPackage, session: SessionStore, onOpen: () -> Unit, compact: Boolean) {
    val context = LocalContext.current
    // Compact mode shrinks the tile from 48 to 42 dp and vertical padding from 7 to 5 dp.
    val tile = if (compact) 42.dp else 48.dp
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .padding(horizontal = 12.dp, vertical = if (compact) 5.dp else 7.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clipping before the background keeps both the grey fill and the cropped photo inside the
        // same rounded corners.
        Box(
            Modifier
                .size(tile)
                .clip(RoundedCornerShape(9.dp))
                .background(Color(0xFFF0F1F3)),
            contentAlignment = Alignment.Center,
        ) {
            // Empty or whitespace-only URLs skip loading and show the placeholder icon.
            if (item.photoUrl.isNotBlank()) {
                // The request is rebuilt only when the photo URL or the session token changes, so
                // a new token reaches later loads while recompositions reuse the same request.
                val photoRequest = remember(item.photoUrl, session.token) {
                    ambImageRequest(context, item.photoUrl, session, crossfade = true)
                }
                Image(
                    painter = rememberAsyncImagePainter(model = photoRequest),
                    contentDescription = "Package photo",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // The placeholder is decorative, so it has no content description.
                Icon(Icons.Default.Inventory2, null, Modifier.size(22.dp), tint = ambMuted)
            }
        }
        // The weight makes the text take the width left after the tile and chevron, so a long name
        // ellipsizes instead of pushing the chevron off the row.
        Column(Modifier.weight(1f)) {
            Text(item.customerName, color = ambBlack, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(2.dp))
            Text(displayDate(item.receivedAt), color = ambMuted, fontSize = 11.sp, maxLines = 1)
        }
        Icon(Icons.Default.ChevronRight, contentDescription = "Open package shipment", modifier = Modifier.size(18.dp), tint = ambMuted)
    }
}
