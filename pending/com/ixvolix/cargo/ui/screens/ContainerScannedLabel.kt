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
private fun ContainerScannedLabel(
    scanned: Boolean,
) {
    // Two states only: scanned shows in green, anything else as pending in amber. Font and padding
    // are a notch smaller than ContainerLoadedLabel.
    Text(
        text = if (scanned)
            stringResource(R.string.container_ui_scanned)
        else stringResource(R.string.container_ui_pending),
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
        color = Color(
            if (scanned) 0xFF17633F else 0xFF795D16
        ),
        fontSize = 9.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}
