package com.ixvolix.cargo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvolix.cargo.core.QueuedReceiving
import com.ixvolix.cargo.ui.theme.AmbGreen
import com.ixvolix.cargo.ui.theme.AmbWhite

@Composable
private fun RowScope.ReceivingButtonContent(
    tinyHero: Boolean,
    compact: Boolean
) {
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon leaves an even margin inside the white tile: (25 − 19) / 2 = 3dp when tinyHero,
        // (33 − 26) / 2 = 3.5dp otherwise.
        Box(
            modifier = Modifier
                .size(if (tinyHero) 25.dp else 33.dp)
                .background(AmbWhite, RoundedCornerShape(7.dp)),
            contentAlignment = Alignment.Center
        ) {
            // No content description, because the text below already names the button.
            Icon(
                Icons.Default.Add,
                contentDescription = null,
                modifier = Modifier.size(if (tinyHero) 19.dp else 26.dp),
                tint = AmbGreen
            )
        }
        Spacer(Modifier.height(if (tinyHero) 3.dp else 7.dp))
        // tinyHero takes priority over compact, so compact only matters at full size (14sp versus
        // 16sp); maxLines keeps the label on one line.
        Text(
            "RECEIVING",
            fontSize = if (tinyHero) 12.sp else if (compact) 14.sp else 16.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1
        )
    }
}

internal fun dismissReceiving(receivingDelegate: MutableState<Boolean>) {
    receivingDelegate.value = false
}

/**
 * Closes the receiving view, then opens the queued confirmation for the staged entry's id; the
 * queued delegates are only passed through here.
 */
internal fun onQueuedStaged(
    receivingDelegate: MutableState<Boolean>,
    queuedBonRequestedDelegate: MutableState<*>,
    queuedLabelRequestedDelegate: MutableState<*>,
    queuedDetailErrorDelegate: MutableState<*>,
    selectedQueueIdDelegate: MutableState<*>,
    staged: QueuedReceiving
) {
    receivingDelegate.value = false
    showQueuedConfirmation(
        bonRequestedDelegate = queuedBonRequestedDelegate,
        labelRequestedDelegate = queuedLabelRequestedDelegate,
        detailErrorDelegate = queuedDetailErrorDelegate,
        selectedQueueIdDelegate = selectedQueueIdDelegate,
        queueId = staged.id
    )
}
