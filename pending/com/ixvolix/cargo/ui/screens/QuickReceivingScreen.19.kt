package com.ixvolix.cargo.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ixvolix.cargo.core.QueuedReceiving

// Card content for one queued receiving job, with an open action and, when the job needs
// attention, a retry button.
@Composable
private fun ColumnScope.QueuedReceivingCard(
    job: QueuedReceiving,
    context: Context,
    onOpen: (QueuedReceiving) -> Unit,
    onRetry: (QueuedReceiving) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        QueuedReceivingRow(job, context, compact = true) { onOpen(job) }
        // Retry appears only for the exact status "needs_attention"; any other value, including
        // different casing, shows just the row.
        if (job.status == "needs_attention") {
            // The align modifier comes from the inner Column's scope and puts the button at the
            // trailing edge.
            TextButton(onClick = { onRetry(job) }, modifier = Modifier.align(Alignment.End)) {
                Text("Retry")
            }
        }
    }
}
