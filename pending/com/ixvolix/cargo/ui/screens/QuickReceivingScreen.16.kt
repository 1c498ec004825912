package com.ixvolix.cargo.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import com.ixvolix.cargo.ui.theme.ambBlack
import com.ixvolix.cargo.ui.theme.ambOutline
import com.ixvolix.cargo.ui.theme.ambWhite
import java.io.File

/**
 * Lays out one row: three item-type tiles, a 1dp divider, then a camera tile and two photo slots.
 * It extends BoxWithConstraintsScope so maxWidth is available to size the tiles.
 */
@Composable
fun BoxWithConstraintsScope.fastReceivingBoxContent(
    fieldsLocked: Boolean,
    selectedItemType: MutableState<String>,
    pictures: SnapshotStateList<File>,
    context: Context,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    error: MutableState<String?>,
    cameraOpen: MutableState<Boolean>,
) {
    // Each three-tile row has two gaps, so the width formula subtracts four. At 400dp wide: (400 -
    // 12 - 4 - 1) / 6 ≈ 63.8dp per tile; at 450dp the result would be about 72.2dp, so the 70dp
    // cap applies.
    val tileGap = 3.dp
    val groupGap = 2.dp
    // Six tiles share the width left after the tile gaps, the divider gaps and the 1dp divider
    val tileSize = minOf(70.dp, (maxWidth - (tileGap * 4) - (groupGap * 2) - 1.dp) / 6)
    val tileShape = RoundedCornerShape(8.dp)

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(tileGap),
            verticalAlignment = Alignment.Top,
        ) {
            // Each key is compared with selectedItemType.value, so a value matching none of these
            // leaves every tile unselected.
            val typeTiles = listOf(
                Triple("general", "REGULAR", Icons.Default.Inventory2),
                Triple("cement_tile", "TILE", Icons.Default.Layers),
                Triple("car", "CAR", Icons.Default.DirectionsCar),
            )
            typeTiles.forEach { (key, label, icon) ->
                val selected = selectedItemType.value == key
                val contentColor = if (selected) Color.White else ambBlack

                Box(
                    modifier = Modifier
                        .size(tileSize)
                        .clip(tileShape)
                        .background(if (selected) Color(0xFF075CF5) else Color(0xFFF2F3F5))
                        .border(1.dp, if (selected) Color(0xFF075CF5) else ambOutline, tileShape)
                        .alpha(if (selected) 1f else 0.52f)
                        .clickable(enabled = !fieldsLocked) { onItemTypeSelected(key, selectedItemType) },
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Icon(icon, null, Modifier.size(23.dp), tint = contentColor)
                        Spacer(Modifier.height(2.dp))
                        Text(label, color = contentColor, fontSize = 8.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    }
                }
            }
        }

        Spacer(Modifier.width(groupGap))
        // The divider takes tileSize as its height so it matches the tiles beside it.
        Box(Modifier.width(1.dp).height(tileSize).background(ambOutline))
        Spacer(Modifier.width(groupGap))

        Row(
            horizontalArrangement = Arrangement.spacedBy(tileGap),
            verticalAlignment = Alignment.Top,
        ) {
            // Two photos is the cap. The camera tile greys out and stops responding once the list
            // holds two or more.
            val photosFull = pictures.size >= 2
            val cameraEnabled = !fieldsLocked && !photosFull
            Box(
                modifier = Modifier
                    .size(tileSize)
                    .clip(tileShape)
                    .background(if (photosFull) Color(0xFFF5B9BF) else Color(0xFFE60012))
                    .border(
                        1.dp,
                        if (photosFull) Color(0xFFEAC3C6) else Color(0xFFE60012),
                        tileShape,
                    )
                    .clickable(enabled = cameraEnabled) {
                        onPhotoClick(context, permission, error, cameraOpen)
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.PhotoCamera,
                    if (photosFull) "Camera disabled: two photos already added" else "Open camera to add a photo",
                    Modifier.size(27.dp),
                    tint = if (photosFull) Color.White.copy(alpha = 0.72f) else Color.White,
                )
            }
            // Only the first two pictures are ever shown. A missing index leaves an empty,
            // borderless slot of the same size, so the row width never changes.
            repeat(2) { index ->
                val photo = pictures.getOrNull(index)
                Box(
                    modifier = Modifier
                        .size(tileSize)
                        .clip(tileShape)
                        .then(if (photo != null) Modifier.border(1.dp, ambOutline, tileShape) else Modifier),
                    contentAlignment = Alignment.TopStart,
                ) {
                    if (photo != null) {
                        // Crop fills the square tile whatever the photo's aspect ratio.
                        Image(
                            painter = rememberAsyncImagePainter(photo),
                            contentDescription = "Receiving photo ${index + 1}",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .size(19.dp)
                                .background(ambBlack.copy(alpha = 0.82f), CircleShape)
                                .clickable(enabled = !fieldsLocked) {
                                    // The File itself is passed, not the slot index.
                                    onRemovePhoto(pictures, photo)
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Icons.Default.Close,
                                "Remove photo ${index + 1}",
                                Modifier.size(12.dp),
                                tint = ambWhite,
                            )
                        }
                    }
                }
            }
        }
    }
}
