package com.ixvolix.cargo.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.QueuedReceiving
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.ui.components.PageTitle
import com.ixvolix.cargo.ui.theme.AmbBlack
import com.ixvolix.cargo.ui.theme.AmbMuted
import com.ixvolix.cargo.ui.theme.AmbOutline
import com.ixvolix.cargo.ui.theme.AmbRed
import com.ixvolix.cargo.ui.theme.AmbWhite
import com.ixvolix.cargo.ui.theme.AmbYellow
import kotlinx.coroutines.CoroutineScope

// Box content of the receiving screen: the page title, the recently received header,
// the error line and the two summary cards, sized from the available height.
@Composable
fun BoxWithConstraintsScope.quickReceivingContent(
    context: Context,
    session: SessionStore,
    receiving: MutableState<Any?>,
    receipt: MutableState<Any?>,
    recentPackages: MutableState<List<Any>>,
    recentLoading: MutableState<Boolean>,
    recentError: MutableState<String?>,
    openingRecentId: MutableIntState,
    openRecentError: MutableState<String>,
    selectedQueueId: MutableState<String?>,
    queuedBonRequested: MutableState<Boolean>,
    queuedLabelRequested: MutableState<Boolean>,
    queuedDetailError: MutableState<String?>,
    showUploadQueue: MutableState<Boolean>,
    queuedShipmentIds: Set<String>,
    pendingEntries: List<QueuedReceiving>,
    completedEntries: List<QueuedReceiving>,
    scope: CoroutineScope,
    repository: AmbCargoRepository
) {
    val compact = maxHeight < 520.dp
    val spaceForHeaderAndRows = if (compact) 260.dp else 290.dp
    // The hero card gets what is left after the header and recent rows, kept between 150dp and
    // 310dp. For example, a 480dp box is compact: 480 - 260 = 220dp. A 700dp box gives 410dp,
    // which is capped at 310dp.
    val heroHeight = (maxHeight - spaceForHeaderAndRows)
        .coerceAtLeast(150.dp)
        .coerceAtMost(310.dp)
    // A non-compact box is at least 520dp tall, so its hero is at least 230dp. A tiny hero
    // therefore only happens on compact layouts.
    val tinyHero = heroHeight < 205.dp
    // The tiny check comes first because a tiny hero is always also compact.
    val iconTileSize = when {
        tinyHero -> 33.dp
        compact -> 43.dp
        else -> 53.dp
    }
    // The circle is about half the hero height, within bounds that depend on size. At 220dp this
    // gives 112.2dp. At 150dp (tiny) 76.5dp is raised to 82dp. At 310dp 158.1dp stays under the
    // 162dp cap.
    val circleDiameter = (heroHeight * 0.51f)
        .coerceAtLeast(if (tinyHero) 82.dp else 106.dp)
        .coerceAtMost(if (compact) 138.dp else 162.dp)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PageTitle("Warehouse receiving", "China · Fast driver drop-off")

        Spacer(Modifier.height(if (compact) 6.dp else 10.dp))

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 19.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "RECENTLY RECEIVED",
                color = AmbBlack,
                fontSize = 13.sp,
                fontWeight = FontWeight.ExtraBold
            )
            val hasPending = pendingEntries.isNotEmpty()
            // Only pending entries can make the link red. With no pending entries it stays muted
            // and cannot be clicked.
            val needsAttention = pendingEntries.any { it.status == "needs_attention" }
            Text(
                text = if (hasPending) "${pendingEntries.size} pending · View all" else "Last 3 packages",
                modifier = Modifier.clickable(enabled = hasPending) { showUploadQueue.toggleUploadQueue() },
                color = when {
                    needsAttention -> AmbRed
                    else -> AmbMuted
                },
                fontSize = 11.sp,
                fontWeight = if (hasPending) FontWeight.Bold else FontWeight.Normal
            )
        }

        Spacer(Modifier.height(6.dp))

        // The error line takes up space only when there is text to show.
        openRecentErrorText(openRecentError)?.let { openError ->
            Text(openError, modifier = Modifier.padding(horizontal = 18.dp), color = AmbRed, fontSize = 11.sp)
        }

        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = AmbWhite),
            border = BorderStroke(1.dp, AmbOutline)
        ) {
            compactRecentContent(
                pendingEntries, completedEntries, recentPackages, queuedShipmentIds, recentLoading, recentError, context, compact, scope, repository, openingRecentId, openRecentError, receipt, queuedBonRequested, queuedLabelRequested, queuedDetailError, selectedQueueId, session
            )
        }

        Spacer(Modifier.height(if (compact) 12.dp else 16.dp))

        // The fixed height makes this card use the computed hero size, no matter what its content
        // measures.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .height(heroHeight),
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(containerColor = AmbYellow)
        ) {
            heroRecentContent(tinyHero, iconTileSize, circleDiameter, receiving, compact)
        }
    }
}
