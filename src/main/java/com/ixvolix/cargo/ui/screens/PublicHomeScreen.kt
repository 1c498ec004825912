package com.ixvolix.cargo.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.ui.theme.AmbBlack
import com.ixvolix.cargo.ui.theme.AmbNavy
import com.ixvolix.cargo.ui.theme.AmbWhite
import com.ixvolix.cargo.ui.theme.AmbYellow

/**
 * Holds one slide's text; all four strings are required and non-null.
 */
private data class HomeSlide(
    val eyebrow: String,
    val lineOne: String,
    val lineTwo: String,
    val subtitle: String
)

/** The app languages: code and short label. */
internal val appLanguages = listOf("en" to R.string.lang_en_short, "fr" to R.string.lang_fr_short, "zh" to R.string.lang_zh_short)

/** One chip per app language; the selected one is checked. */
@Composable
internal fun LanguageChips(selected: String, onSelect: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        appLanguages.forEach { (code, label) ->
            FilterChip(selected = selected == code, onClick = { onSelect(code) }, label = { Text(stringResource(label)) })
        }
    }
}

@Composable
fun PublicHomeScreen(
    session: SessionStore,
    onLanguageChanged: (String) -> Unit,
    onOpenLogin: () -> Unit,
    onOpenRegister: () -> Unit,
    onOpenTracking: (String) -> Unit
) {
    var language by remember { mutableStateOf(session.language) }
    var query by rememberSaveable { mutableStateOf("") }
    val slides = listOf(
        HomeSlide(stringResource(R.string.live_cargo), stringResource(R.string.track_every), stringResource(R.string.china_to_drc), stringResource(R.string.hero_track_hint)),
        HomeSlide(stringResource(R.string.connected_logistics), stringResource(R.string.know_every), stringResource(R.string.shipping_clearer), stringResource(R.string.hero_progress_hint)),
        HomeSlide(stringResource(R.string.china_warehouse), stringResource(R.string.cargo_connected_title), stringResource(R.string.warehouse_to), stringResource(R.string.hero_connected_hint))
    )
    val pager = rememberPagerState { slides.size }
    // A blank query would give "public_track/", which matches no route.
    val track = { if (query.isNotBlank()) onOpenTracking(query.trim()) }
    Column(Modifier.fillMaxSize().background(AmbWhite).verticalScroll(rememberScrollState())) {
        Column(Modifier.fillMaxWidth().background(AmbNavy).statusBarsPadding().padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(R.drawable.amb_cargo_logo), stringResource(R.string.app_name), Modifier.size(74.dp, 38.dp).background(AmbWhite, RoundedCornerShape(9.dp)).padding(3.dp))
                Spacer(Modifier.weight(1f))
                LanguageChips(language) {
                    language = it
                    session.language = it
                    onLanguageChanged(it)
                }
            }
            HorizontalPager(pager, Modifier.fillMaxWidth().padding(top = 24.dp)) { page ->
                val slide = slides[page]
                Column {
                    Text(slide.eyebrow.uppercase(), color = AmbYellow, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text(slide.lineOne, color = AmbWhite, fontSize = 28.sp, fontWeight = FontWeight.Black)
                    Text(slide.lineTwo, color = AmbYellow, fontSize = 28.sp, fontWeight = FontWeight.Black)
                    Text(slide.subtitle, color = AmbWhite, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
                }
            }
            Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                repeat(slides.size) {
                    Box(Modifier.size(if (it == pager.currentPage) 18.dp else 6.dp, 6.dp).background(if (it == pager.currentPage) AmbYellow else AmbWhite, RoundedCornerShape(50)))
                }
            }
        }
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.track_cargo), color = AmbBlack, fontSize = 18.sp, fontWeight = FontWeight.Black)
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.shipment_tracking_hint)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { track() })
            )
            Button(onClick = track, modifier = Modifier.fillMaxWidth().height(50.dp), colors = ButtonDefaults.buttonColors(containerColor = AmbYellow, contentColor = AmbBlack)) {
                Text(stringResource(R.string.track_shipment_caps), fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(8.dp))
            Button(onClick = onOpenLogin, modifier = Modifier.fillMaxWidth().height(50.dp), colors = ButtonDefaults.buttonColors(containerColor = AmbNavy)) {
                Text(stringResource(R.string.login), fontWeight = FontWeight.Bold)
            }
            OutlinedButton(onClick = onOpenRegister, modifier = Modifier.fillMaxWidth().height(50.dp)) {
                Text(stringResource(R.string.create_account), color = AmbNavy, fontWeight = FontWeight.Bold)
            }
        }
    }
}
