package com.ixvolix.cargo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.ui.theme.AmbBlack
import com.ixvolix.cargo.ui.theme.AmbNavy
import com.ixvolix.cargo.ui.theme.AmbWhite
import com.ixvolix.cargo.ui.theme.AmbYellow
import com.ixvolix.cargo.util.ambImageRequest

// Round avatar: the profile photo if there is one, otherwise the first letter of the name,
// otherwise a generic person icon.
@Composable
private fun StaffProfileAvatar(
    session: SessionStore,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp
) {
    val context = LocalContext.current
    val user = session.user
    // orEmpty turns a missing user or URL into "", so one blank check covers both.
    val profileImageUrl = user?.profilePhotoUrl.orEmpty()
    // Trimming first keeps leading spaces from hiding the initial, so " anna" gives "A". A null
    // user, null name or blank name gives "", which falls through to the icon.
    val initials = session.user?.name?.trim()?.firstOrNull()?.uppercaseChar()?.toString().orEmpty()
    Surface(
        onClick = onClick,
        modifier = modifier.size(size),
        shape = CircleShape,
        color = AmbNavy,
        contentColor = AmbYellow,
        shadowElevation = 3.dp
    ) {
        Box(contentAlignment = Alignment.Center) {
            when {
                // The photo wins over the initial. isNotBlank also treats a whitespace-only URL as
                // no photo.
                profileImageUrl.isNotBlank() -> {
                    // Crop plus the circle clip fills the whole avatar without letterboxing,
                    // whatever the photo's aspect ratio.
                    Image(
                        painter = rememberAsyncImagePainter(ambImageRequest(context, profileImageUrl, session)),
                        contentDescription = stringResource(R.string.profile),
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(CircleShape),
                        contentScale = ContentScale.Crop
                    )
                }
                initials.isNotBlank() -> Text(
                    text = initials,
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 15.sp
                )
                else -> Icon(
                    Icons.Default.Person,
                    contentDescription = stringResource(R.string.profile),
                    modifier = Modifier.size(21.dp)
                )
            }
        }
    }
}

@Composable
private fun AmbCargoDrawer(
    session: SessionStore,
    selectedMain: String,
    currentRoute: String?,
    canOpen: (MainDestination) -> Boolean,
    onNavigate: (String) -> Unit
) {
    // Caps the drawer at 310dp so it never spans a wide screen.
    ModalDrawerSheet(
        modifier = Modifier.widthIn(max = 310.dp),
        drawerContainerColor = AmbWhite,
        drawerContentColor = AmbBlack
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(AmbWhite),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
        }
    }
}
