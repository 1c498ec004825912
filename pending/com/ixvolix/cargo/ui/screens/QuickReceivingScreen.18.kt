package com.ixvolix.cargo.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvolix.cargo.core.QueuedReceiving
import com.ixvolix.cargo.ui.theme.AmbBlack
import com.ixvolix.cargo.ui.theme.AmbMuted
import com.ixvolix.cargo.ui.theme.AmbOutline
import com.ixvolix.cargo.ui.theme.AmbWhite

// Lists queued receivings: a header, an explanatory note and the pending uploads, newest first.
@Composable
private fun AllQueuedReceivingScreen(
    jobs: List<QueuedReceiving>,
    context: Context,
    onClose: () -> Unit,
    onOpen: (QueuedReceiving) -> Unit,
    onRetry: (QueuedReceiving) -> Unit
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(AmbWhite)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title all spare width, which pins the back button to the right
            // edge.
            Text("PENDING RECEIVINGS", color = AmbBlack, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
            IconButton(onClose) { Icon(Icons.Default.ArrowBack, contentDescription = "Back") }
        }
        Text("Stored on this device until confirmed by the warehouse server.", color = AmbMuted, fontSize = 12.sp)
        Spacer(Modifier.height(12.dp))

        // Only this inner column scrolls, so the header and note stay in place. fillMaxSize here
        // takes the height left below them.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // On an empty list this placeholder is the only row, because the loop below then draws
            // nothing.
            if (jobs.isEmpty()) Text("No pending uploads", color = AmbMuted)

            // Sorts a new copy on every recomposition, so the caller's list keeps its order. The
            // sort is stable, so jobs with equal createdAt keep their input order.
            jobs.sortedByDescending { it.createdAt }.forEach { job ->
                Card(
                    colors = CardDefaults.cardColors(containerColor = AmbWhite),
                    border = BorderStroke(1.dp, AmbOutline)
                ) {
                    // context, onOpen and onRetry are passed through unchanged to each card.
                    QueuedReceivingCard(job, context, onOpen, onRetry)
                }
            }
        }
    }
}
