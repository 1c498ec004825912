package com.ixvolix.cargo

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvolix.cargo.ui.theme.AmbBlack
import com.ixvolix.cargo.ui.theme.AmbWhite
import com.ixvolix.cargo.ui.theme.AmbYellow

// Bottom navigation bar item: a bubble behind an icon with a label beneath it,
// animated between selected and unselected states.
@Composable
private fun BottomBarItem(
    destination: MainDestination,
    selected: Boolean,
    onNavigate: (String) -> Unit,
    labelOverride: String? = null,
    modifier: Modifier = Modifier
) {
    // All three animations use 160ms so size and colours change together.
    val bubbleSize by animateDpAsState(
        targetValue = if (selected) 40.dp else 32.dp,
        animationSpec = tween(durationMillis = 160),
        label = "bottom_nav_bubble_size"
    )
    val bubbleBg by animateColorAsState(
        targetValue = if (selected) AmbYellow else Color.Transparent,
        animationSpec = tween(durationMillis = 160),
        label = "bottom_nav_bubble_color"
    )
    val labelColor by animateColorAsState(
        targetValue = if (selected) AmbYellow else AmbWhite.copy(alpha = 0.82f),
        animationSpec = tween(durationMillis = 160),
        label = "bottom_nav_label_color"
    )
    // A non-null override wins over the route mapping. "daily_report" uses a fixed literal, and
    // unknown routes show labelKey as-is rather than looking it up as a resource.
    val label = labelOverride ?: when (destination.route) {
        "dashboard" -> stringResource(R.string.dashboard)
        "daily_report" -> "Rapport"
        "containers" -> stringResource(R.string.containers)
        "scan" -> stringResource(R.string.scan)
        "delivery" -> stringResource(R.string.delivery)
        "customers" -> stringResource(R.string.customers)
        else -> destination.labelKey
    }
    // The photo icon appears only for the dashboard route when the override is exactly "Receive";
    // any other override keeps the destination's own icon.
    val icon = if (destination.route == "dashboard" && labelOverride == "Receive") {
        Icons.Default.AddAPhoto
    } else {
        destination.icon
    }

    // Clipping before clickable keeps the ripple inside the rounded shape. Padding after clickable
    // keeps the padded area tappable.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(18.dp))
            .clickable { onNavigate(destination.route) }
            .padding(top = 7.dp, bottom = 5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Box(
            modifier = Modifier
                .size(bubbleSize)
                .background(bubbleBg, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The scan icon stays at 22dp even when unselected.
            Icon(
                icon,
                contentDescription = label,
                modifier = Modifier.size(if (destination.route == "scan" || selected) 22.dp else 20.dp),
                tint = if (selected) AmbBlack else AmbWhite.copy(alpha = 0.82f)
            )
        }
        // The smaller gap partly offsets the larger bubble: selected is 40 + 2 = 42dp against 32 +
        // 4 = 36dp unselected.
        Spacer(Modifier.height(if (selected) 2.dp else 4.dp))
        Text(
            label,
            fontSize = 9.2.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            color = labelColor,
            lineHeight = 10.sp,
            maxLines = 1
        )
    }
}
