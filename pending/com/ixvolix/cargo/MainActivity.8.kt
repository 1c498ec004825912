package com.ixvolix.cargo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.ui.theme.AmbBlack
import com.ixvolix.cargo.ui.theme.AmbMuted
import com.ixvolix.cargo.ui.theme.AmbWhite
import com.ixvolix.cargo.ui.theme.AmbYellow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts a refresh unless one is already running and bumps the version so the content reloads.
private fun refreshableRouteRefresh(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    refreshVersion: MutableLongState,
) {
    // Refuses to start a second refresh while the flag is still set, so the version is bumped once
    // per refresh.
    if (refreshableRouteRefreshing(refreshing)) return
    // The flag is set before the bump, so the version only moves while a refresh is marked as
    // running.
    setRefreshableRouteRefreshing(refreshing, true)
    // For example, version 3 becomes 4 and the content is called again with 4.
    setRefreshableRouteVersion(refreshVersion, refreshableRouteVersion(refreshVersion) + 1L)
    // The flag is cleared in a launched coroutine rather than inline, so it resets only when that
    // coroutine runs. It does not wait for the content to finish loading.
    scope.launch {
        setRefreshableRouteRefreshing(refreshing, false)
    }
}

// Content of the pull-to-refresh box, keyed on the current refresh version.
@Composable
private fun BoxScope.RefreshableRouteContent(
    content: @Composable (Long) -> Unit,
    refreshVersion: MutableLongState,
) {
    content(refreshableRouteVersion(refreshVersion))
}

/**
 * CenterAlignedTopAppBar and TopAppBarScrollBehavior are experimental Material3 APIs and need this
 * opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AmbCargoTopBar(
    pageTitle: String,
    session: SessionStore,
    onMenu: () -> Unit,
    onProfile: () -> Unit,
    scrollBehavior: TopAppBarScrollBehavior,
) {
    // The scrolled colour matches the container, so the bar keeps the same white when content
    // scrolls beneath it.
    CenterAlignedTopAppBar(
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
            containerColor = AmbWhite,
            scrolledContainerColor = AmbWhite,
            navigationIconContentColor = AmbBlack,
            titleContentColor = AmbBlack,
            actionIconContentColor = AmbBlack,
        ),
        navigationIcon = {
            Box(
                modifier = Modifier
                    .padding(start = 14.dp)
                    .size(48.dp)
                    .background(AmbYellow, RoundedCornerShape(16.dp))
                    .clickable(onClick = onMenu),
                contentAlignment = Alignment.Center,
            ) {
                // The 48dp box is the touch target and the 26dp icon sits centred inside it.
                Icon(Icons.Default.Menu, contentDescription = stringResource(R.string.open_menu), modifier = Modifier.size(26.dp))
            }
        },
        title = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(stringResource(R.string.app_name), color = AmbBlack, fontSize = 20.sp, fontWeight = FontWeight.Black, letterSpacing = 0.15.sp, lineHeight = 21.sp)
                // Kept to one ellipsized line with tight line heights, so a long page title cannot
                // make the bar taller.
                Text(
                    pageTitle,
                    color = AmbMuted,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        },
        actions = {
            StaffProfileAvatar(
                session = session,
                onClick = onProfile,
                modifier = Modifier.padding(end = 14.dp),
                size = 48.dp,
            )
        },
        scrollBehavior = scrollBehavior,
    )
}
