package com.ixvolix.cargo.ui.screens

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ImageNotSupported
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import com.ixvolix.cargo.core.DailyReceivingRow
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.ui.theme.AmbNavy
import java.util.Locale

@Composable
private fun DailyReceivingRowItem(
    row: DailyReceivingRow,
    selected: MutableState<DailyReceivingRow?>,
    index: Int,
    context: Context,
    session: SessionStore
) {
    // Click selects this row.
    val onClick = remember(row) { { selected.value = row } }
    // clickable comes before padding, so the 8.dp padding around the content also responds to
    // taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Row index
        Box(modifier = Modifier.width(24.dp), contentAlignment = Alignment.Center) {
            // index is zero-based while the label is one-based, so index 0 shows "1".
            Text("${index + 1}", color = AmbNavy, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
        }
        Spacer(Modifier.width(5.dp))
        // Thumbnail
        Surface(modifier = Modifier.size(51.dp), shape = RoundedCornerShape(9.dp), color = Color(0xFFF1F4F5)) {
            // This lookup runs on every recomposition of the thumbnail; a null path falls back to
            // the placeholder icon below.
            val photoPath = session.getDailyReceivingPhoto(context, row)
            if (photoPath != null) {
                Image(
                    painter = rememberAsyncImagePainter(photoPath),
                    contentDescription = "Item photo",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.ImageNotSupported, contentDescription = "No photo", tint = Color.Gray)
                }
            }
        }
        Spacer(Modifier.width(9.dp))
        // weight(1f) gives the text column all width left over, keeping the status and chevron
        // icons pinned to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                row.customerName,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Locale.US keeps a dot as the decimal separator on every device locale; three
            // decimals, so cbm 1.5 shows "1.500 CBM", and a null cbm shows "CBM —".
            Text(
                "${row.receiptNo} · ${row.quantity} pcs · ${row.cbm?.let { "%.3f CBM".format(Locale.US, it) } ?: "CBM —"}",
                color = Color.Gray,
                fontSize = 10.sp,
                maxLines = 1
            )
        }
        Icon(
            imageVector = if (row.reviewed) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
            contentDescription = if (row.reviewed) "Reviewed" else "Not reviewed",
            tint = if (row.reviewed) green else Color.LightGray
        )
        // This chevron is decorative, so a null description keeps screen readers from announcing
        // it.
        Icon(Icons.Default.ChevronRight, contentDescription = null, modifier = Modifier.size(17.dp), tint = Color.Gray)
    }
}
