package com.ixvolix.cargo.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.util.ambImageRequest

/** A media image loaded with the session's token; the fallback icon shows until it has loaded. */
@Composable
fun AuthenticatedImage(
    imageUrl: String,
    session: SessionStore,
    contentDescription: String?,
    contentScale: ContentScale,
    fallbackIcon: ImageVector,
    fallbackTint: Color,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    val model = remember(ctx, imageUrl, session) { ambImageRequest(ctx, imageUrl, session) }
    val painter = rememberAsyncImagePainter(model)
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Image(painter, contentDescription, Modifier.fillMaxSize(), contentScale = contentScale)
        if (painter.state !is AsyncImagePainter.State.Success) {
            Icon(fallbackIcon, contentDescription, Modifier.size(36.dp), tint = fallbackTint)
        }
    }
}
