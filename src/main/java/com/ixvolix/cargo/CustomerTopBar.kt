/*
 * Builds the customer app's top bar from composable lambdas stored in top-level values. appBar
 * passes titleRow to Material 3 TopAppBar as its title. titleRow lays out, left to right, a white
 * rounded box holding logo3, a 10 dp gap, and a column with the app name above the customer label.
 * logo5 draws the same logo and description with 5 dp padding instead of 3. The file-wide opt-in
 * is required because TopAppBar is marked experimental.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.ixvolix.cargo

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvolix.cargo.ui.theme.ambMuted
import com.ixvolix.cargo.ui.theme.ambNavy
import com.ixvolix.cargo.ui.theme.ambWhite

/**
 * Inside titleRow's 74 by 38 dp surface, the 3 dp padding leaves the image at most 68 by 32 dp.
 */
internal val logo3: @Composable () -> Unit = @Composable {Image(painterResource(R.drawable.amb_cargo_logo), stringResource(R.string.app_name), modifier = androidx.compose.ui.Modifier.padding(3.dp))}

/**
 * The fixed surface size keeps the row height independent of the logo drawable's own dimensions.
 */
internal val titleRow: @Composable () -> Unit = @Composable {androidx.compose.foundation.layout.Row(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start, verticalAlignment = androidx.compose.ui.Alignment.CenterVertically, modifier = androidx.compose.ui.Modifier) {androidx.compose.material3.Surface(shape = androidx.compose.foundation.shape.RoundedCornerShape(9.dp), color = ambWhite, content = logo3, modifier = androidx.compose.ui.Modifier.size(74.dp, 38.dp))
androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.width(10.dp))
// Both labels are read from string resources during composition, so they follow the current
// locale.
androidx.compose.foundation.layout.Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top, horizontalAlignment = androidx.compose.ui.Alignment.Start, modifier = androidx.compose.ui.Modifier) {androidx.compose.material3.Text(color = ambNavy, text = stringResource(R.string.app_name), fontSize = 15.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold)
androidx.compose.material3.Text(color = ambMuted, text = stringResource(R.string.app_customer), fontSize = 10.sp)}
}
}

/**
 * Only the container color is overridden, so all other bar colors keep the TopAppBarDefaults
 * values.
 */
internal val appBar: @Composable () -> Unit = @Composable {androidx.compose.material3.TopAppBar(title = titleRow, colors = androidx.compose.material3.TopAppBarDefaults.topAppBarColors(containerColor = ambWhite))}

internal val logo5: @Composable () -> Unit = @Composable {Image(painterResource(R.drawable.amb_cargo_logo), stringResource(R.string.app_name), modifier = androidx.compose.ui.Modifier.padding(5.dp))}
