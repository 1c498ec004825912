package com.ixvolix.cargo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.ui.components.ErrorBlock
import com.ixvolix.cargo.ui.components.PageTitle
import com.ixvolix.cargo.ui.theme.AmbBlack
import com.ixvolix.cargo.ui.theme.AmbMuted
import com.ixvolix.cargo.ui.theme.AmbYellow
import kotlinx.coroutines.launch

@Composable
fun ProfileScreen(
    session: SessionStore,
    repository: AmbCargoRepository,
    onLanguageChanged: (String) -> Unit,
    onLoggedOut: () -> Unit,
    refreshKey: Long,
) {
    val scope = rememberCoroutineScope()
    var user by remember { mutableStateOf(session.user) }
    var agencyName by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var language by remember { mutableStateOf(session.language) }
    var confirmLogout by remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    LaunchedEffect(refreshKey) {
        val result = repository.me()
        if (result.isSuccess) user = result.value else error = result.error
        val agencyId = user?.agencyId ?: 0
        agencyName = repository.agencies().value?.firstOrNull { it.id == agencyId }?.name.orEmpty()
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        PageTitle(user?.name.orEmpty(), session.displayTitle())
        error?.let { ErrorBlock(it) }
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            val u = user
            Text(stringResource(R.string.profile_account_information), color = AmbBlack, fontWeight = FontWeight.ExtraBold)
            ProfileLine(stringResource(R.string.email), u?.email.orEmpty())
            ProfileLine(stringResource(R.string.profile_agency), agencyName.ifBlank { u?.agencyId?.takeIf { it > 0 }?.toString() ?: "—" })
            ProfileLine(
                stringResource(R.string.profile_area),
                when (u?.operationalArea) {
                    "origin" -> stringResource(R.string.area_origin)
                    "destination" -> stringResource(R.string.area_destination)
                    else -> stringResource(R.string.area_office)
                },
            )
            ProfileLine(stringResource(R.string.profile_scope), stringResource(if (u?.branchScope == "all") R.string.scope_all else R.string.scope_assigned))
            Text(stringResource(R.string.profile_access_permissions), color = AmbBlack, fontWeight = FontWeight.ExtraBold)
            val permissions = u?.permissions.orEmpty()
            Text(
                when {
                    "*" in permissions -> stringResource(R.string.all_permissions)
                    permissions.isEmpty() -> stringResource(R.string.profile_no_permissions)
                    else -> permissions.sorted().joinToString(", ")
                },
                color = AmbMuted,
                fontSize = 12.sp,
            )
            Text(stringResource(R.string.app_language), color = AmbBlack, fontWeight = FontWeight.ExtraBold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("en" to R.string.english, "fr" to R.string.french, "zh" to R.string.chinese).forEach { (code, label) ->
                    FilterChip(
                        selected = language == code,
                        onClick = {
                            session.language = code
                            language = code
                            onLanguageChanged(code)
                        },
                        label = { Text(stringResource(label)) },
                    )
                }
            }
            // Only the roles the receipt settings save accepts see the editor.
            if (u?.role in setOf("system_admin", "admin", "super_admin", "administrator")) {
                Text(stringResource(R.string.company_settings), color = AmbBlack, fontWeight = FontWeight.ExtraBold)
                BonReceiptSettingsEditor(session, repository)
            }
            Button(
                onClick = { confirmLogout = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
                colors = ButtonDefaults.buttonColors(containerColor = AmbYellow, contentColor = AmbBlack),
            ) { Text(stringResource(R.string.logout), fontWeight = FontWeight.ExtraBold) }
        }
    }
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            title = { Text(stringResource(R.string.sign_out)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmLogout = false
                    busy.value = true
                    scope.launch { logoutAndReset(repository, onLoggedOut, busy) }
                }) { Text(stringResource(R.string.logout)) }
            },
            dismissButton = { TextButton(onClick = { confirmLogout = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

@Composable
private fun ProfileLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), color = AmbMuted, fontSize = 12.sp)
        Text(value, color = AmbBlack, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
