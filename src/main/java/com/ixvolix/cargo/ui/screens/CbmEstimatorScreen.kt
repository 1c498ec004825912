package com.ixvolix.cargo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.ixvolix.cargo.R
import com.ixvolix.cargo.ui.components.Metric
import com.ixvolix.cargo.ui.components.SmallField
import com.ixvolix.cargo.ui.theme.AmbBlack
import com.ixvolix.cargo.ui.theme.AmbMuted
import java.util.Locale

@Composable
fun CbmEstimatorScreen(navController: NavController) {
    var length by remember { mutableStateOf("") }
    var width by remember { mutableStateOf("") }
    var height by remember { mutableStateOf("") }
    var quantity by remember { mutableStateOf("1") }
    var rate by remember { mutableStateOf("") }
    // Any blank or non-numeric dimension gives no figure at all; a comma is read as a decimal point.
    fun number(text: String) = text.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 }
    val each = listOf(length, width, height).map(::number).takeIf { dims -> dims.all { it != null } }
        ?.let { dims -> dims.fold(1.0) { product, cm -> product * cm!! } / 1_000_000 }
    val total = each?.let { cbm -> number(quantity)?.let { cbm * it } }
    val freight = total?.let { cbm -> number(rate)?.let { cbm * it } }
    fun cbm(value: Double?) = value?.let { "%.3f CBM".format(Locale.US, it) } ?: "—"
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, null) }
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.cbm_estimator), color = AmbBlack, fontSize = 19.sp, fontWeight = FontWeight.Black)
                Text(stringResource(R.string.cbm_estimator_hint), color = AmbMuted, fontSize = 12.sp)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            SmallField(length, { length = it }, stringResource(R.string.length_cm_short), Modifier.weight(1f))
            SmallField(width, { width = it }, stringResource(R.string.width_cm_short), Modifier.weight(1f))
            SmallField(height, { height = it }, stringResource(R.string.height_cm_short), Modifier.weight(1f))
        }
        SmallField(quantity, { quantity = it }, stringResource(R.string.quantity), Modifier.fillMaxWidth())
        SmallField(rate, { rate = it }, stringResource(R.string.rate_per_cbm), Modifier.fillMaxWidth())
        if (each == null) Text(stringResource(R.string.enter_all_dim_or_blank), color = AmbMuted, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Metric(stringResource(R.string.cbm_each), cbm(each), Modifier.weight(1f))
            Metric(stringResource(R.string.total_cbm), cbm(total), Modifier.weight(1f))
        }
        Metric(stringResource(R.string.estimated_freight), freight?.let { "%.2f".format(Locale.US, it) } ?: "—", Modifier.fillMaxWidth())
    }
}
