/*
 * Holds reusable dashboard slot content as top-level composable lambda values, so screens pass the
 * same instance instead of writing the content inline. Two carry receivers: the loading item runs
 * in a lazy list item and the label runs inside a Row. Every text and description is resolved with
 * stringResource while composing, so it follows the current locale. @JvmField exposes each value
 * to Java as a plain static field.
 */
package com.ixvolix.cargo.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixvolix.cargo.R
import com.ixvolix.cargo.ui.components.LoadingBlock
import com.ixvolix.cargo.ui.theme.AmbNavy

/**
 * The LazyItemScope receiver means this fits only where lazy list item content is expected, such
 * as item(content = dashboardLoadingItem).
 */
internal val dashboardLoadingItem: @Composable LazyItemScope.() -> Unit = {
    LoadingBlock(stringResource(id = R.string.loading_dashboard))
}

// Menu icon centered in a box.
@JvmField
internal val dashboardMenuIcon: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        // The content description gives screen readers a label for the menu action, which the
        // glyph alone lacks.
        Icon(
            imageVector = Icons.Default.Menu,
            contentDescription = stringResource(id = R.string.open_menu),
            modifier = Modifier.size(26.dp)
        )
    }
}

/**
 * ContentScale.Fit keeps the logo's aspect ratio within whatever size the caller's slot allows,
 * after the 4dp padding.
 */
@JvmField
internal val dashboardLogo: @Composable () -> Unit = {
    Image(
        painter = painterResource(id = R.drawable.amb_cargo_logo),
        contentDescription = stringResource(id = R.string.app_name),
        modifier = Modifier.padding(4.dp),
        contentScale = ContentScale.Fit
    )
}

/**
 * This chevron is the slot's only content, so unlike the one in viewAllLabel it carries the
 * accessibility label itself.
 */
@JvmField
internal val fullTrackingChevron: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.ChevronRight,
        contentDescription = stringResource(id = R.string.full_tracking),
        modifier = Modifier.size(20.dp),
        tint = AmbNavy
    )
}

/**
 * The RowScope receiver places the text and icon side by side in the caller's Row; the icon's null
 * description avoids reading the action twice, since the text already names it.
 */
internal val viewAllLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.view_all),
        color = AmbNavy,
        fontSize = 9.5.sp,
        fontWeight = FontWeight.Black
    )
    Icon(
        imageVector = Icons.Default.ChevronRight,
        contentDescription = null,
        modifier = Modifier.size(13.dp),
        tint = AmbNavy
    )
}

/**
 * No size or tint is set, so the Material3 defaults apply: 24dp and the current content color.
 */
@JvmField
internal val dashboardCloseIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = stringResource(id = R.string.close)
    )
}
