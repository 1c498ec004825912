package com.ixvolix.cargo.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvolix.cargo.core.QueuedReceiving
import com.ixvolix.cargo.ui.theme.AmbBlack
import com.ixvolix.cargo.ui.theme.AmbMuted

// Contents of the pending confirmation card; the detail line shows only when
// there is a description or a manual CBM value.
@Composable
fun PendingConfirmationCardBody(job: QueuedReceiving) {
    Column(
        Modifier.fillMaxWidth().padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("RECEIVING RECORDED", fontWeight = FontWeight.ExtraBold, color = AmbBlack)
        Text("0 label(s) sent in this session", color = AmbBlack, fontSize = 12.sp)
        if (job.description.isNotBlank() || job.manualCbm != null) {
            // A null manualCbm makes the suffix empty. "Boxes" with a CBM value reads "Boxes ·
            // <value> CBM/parcel". A blank description with a CBM value leaves a leading " · ".
            Text(
                job.description + job.manualCbm?.let { " \u00b7 $it CBM/parcel" }.orEmpty(),
                color = AmbMuted,
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

// Contents of the retry button; the label depends on whether the job already completed.
@Composable
fun RowScope.PendingConfirmationButtonContent(job: QueuedReceiving) {
    // No content description is given because the text beside the icon labels the button.
    Icon(Icons.Default.Refresh, null)
    Spacer(Modifier.width(6.dp))
    // The match is exact and case-sensitive, so any status other than "completed" shows the retry
    // label.
    Text(if (job.status == "completed") "RELOAD CONFIRMATION" else "RETRY UPLOAD")
}
