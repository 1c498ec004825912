package com.ixvolix.cargo.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvolix.cargo.R

@Composable
private fun ContainerLoadedLabel(
    fullyLoaded: Boolean,
    verified: Int,
) {
    // Fully loaded takes precedence. Otherwise any verified count above zero shows loading, and
    // zero or below shows pending.
    Text(
        text = if (fullyLoaded)
            stringResource(R.string.container_ui_loaded)
        else if (verified > 0)
            stringResource(R.string.container_ui_loading)
        else stringResource(R.string.container_ui_pending_loading),
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
        color = Color(if (fullyLoaded) 0xFF17633F else 0xFF78601A),
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
    )
}
