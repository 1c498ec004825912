/*
 * Draws the leading visual for a record row: either a tinted rounded tile holding a glyph chosen
 * by kind, or a photo loaded asynchronously with Coil. RecordPhotoLeading falls back to
 * RecordLeadingIcon with the ITEM kind when the URL is null or blank. Otherwise it composes the
 * photo and lays RecordItemPhotoFallback over it whenever the painter is not in the Success state.
 * The click handler is attached only after the image has loaded.
 */
package com.ixvolix.cargo.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.util.ambImageRequest

@Composable
fun RecordLeadingIcon(
    kind: RecordLeadingKind,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
    tint: Color = MaterialTheme.colorScheme.primary
) {
    // The tile background is the tint at 10% alpha, so the glyph and its backdrop come from one
    // colour.
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(12.dp))
            .background(tint.copy(alpha = 0.10f)),
        contentAlignment = Alignment.Center
    ) {
        when (kind) {
            // Outlined container with five vertical ribs
            RecordLeadingKind.CONTAINER -> Canvas(Modifier.size(30.dp, 21.dp)) {
                val stroke = 1.7.dp.toPx()
                // The stroke is centred on the path, so insetting by half its width keeps the
                // outline inside the canvas. A 1.7dp stroke gives a 0.85dp inset and a rectangle
                // 1.7dp smaller in each dimension.
                val inset = stroke / 2f
                drawRoundRect(
                    color = tint,
                    topLeft = Offset(inset, inset),
                    size = Size(this.size.width - stroke, this.size.height - stroke),
                    cornerRadius = CornerRadius(2.dp.toPx()),
                    style = Stroke(width = stroke)
                )
                for (index in 1..5) {
                    // Splitting the width into six parts and drawing at indices 1 to 5 spaces the
                    // ribs evenly and keeps them off the side edges. On the 30dp canvas they fall
                    // at 5, 10, 15, 20 and 25dp.
                    val x = this.size.width * index / 6f
                    drawLine(
                        color = tint,
                        start = Offset(x, 3.5.dp.toPx()),
                        end = Offset(x, this.size.height - 3.5.dp.toPx()),
                        strokeWidth = 1.3.dp.toPx()
                    )
                }
            }
            else -> {
                val icon = when (kind) {
                    RecordLeadingKind.ITEM -> Icons.Default.ShoppingBag
                    RecordLeadingKind.SHIPMENT -> Icons.Default.Inventory2
                    RecordLeadingKind.PERSON -> Icons.Default.Person
                    RecordLeadingKind.PAYMENT -> Icons.Default.Payments
                    RecordLeadingKind.CONTAINER -> Icons.Default.Inventory2
                }
                // The glyph is 55% of the tile, so the default 44dp tile gives a 24.2dp icon.
                Icon(icon, null, Modifier.size(size * 0.55f), tint = tint)
            }
        }
    }
}

@Composable
fun RecordPhotoLeading(
    photoUrl: String?,
    session: SessionStore? = null,
    modifier: Modifier = Modifier,
    size: Dp = 54.dp,
    fallbackTint: Color = MaterialTheme.colorScheme.primary,
    onClick: (() -> Unit)? = null
) {
    // Trimming before the blank check sends a whitespace-only URL down the icon path, and orEmpty
    // turns null into an empty string.
    val url = photoUrl?.trim().orEmpty()
    if (url.isBlank()) {
        RecordLeadingIcon(kind = RecordLeadingKind.ITEM, modifier = modifier, size = size, tint = fallbackTint)
        return
    }
    val ctx = LocalContext.current
    // The model is rebuilt only when the context, URL or session changes. Without a session, the
    // plain URL string is handed to Coil as the model.
    val model = remember(ctx, url, session) {
        if (session != null) {
            ambImageRequest(ctx, url, session, enableMemoryCache = true)
        } else {
            url
        }
    }
    val painter = rememberAsyncImagePainter(model)
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        // The Image is always composed so the painter begins loading. Crop fills the square tile.
        Image(
            painter = painter,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // Reading painter.state recomposes as the load progresses, so every state other than
        // Success, including loading and error, shows the fallback.
        when (painter.state) {
            is AsyncImagePainter.State.Success -> {
                if (onClick != null) {
                    // This overlay is declared after the Image, so it sits on top and receives the
                    // clicks. No click target exists before success or when onClick is null.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .clickable(onClick = onClick)
                    )
                }
            }
            else -> {
                // The fallback fills the whole tile and hides the Image beneath it.
                RecordItemPhotoFallback(fallbackTint)
            }
        }
    }
}

@Composable
private fun RecordItemPhotoFallback(tint: Color) {
    // It uses the same 10% tint backdrop as RecordLeadingIcon, but the icon stays 26dp whatever
    // the tile size.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(tint.copy(alpha = 0.10f)),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Default.ShoppingBag,
            contentDescription = null,
            modifier = Modifier.size(26.dp),
            tint = tint
        )
    }
}
