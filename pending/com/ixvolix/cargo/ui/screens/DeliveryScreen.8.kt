package com.ixvolix.cargo.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.Shipment
import com.ixvolix.cargo.ui.theme.AmbNavy
import com.ixvolix.cargo.ui.theme.AmbNavy700
import com.ixvolix.cargo.ui.theme.AmbYellow
import com.ixvolix.cargo.ui.theme.AmbYellowSoft
import com.ixvolix.cargo.ui.theme.Navy
import kotlinx.coroutines.CoroutineScope

fun openPaymentDialog(showPayment: MutableState<Boolean>) {
                                setPaymentVisible(showPayment, true)
                            }

fun openDeliveryDialog(showDelivery: MutableState<Boolean>) {
                                setDeliveryVisible(showDelivery, true)
                            }

fun openDeliveryDialogAgain(showDelivery: MutableState<Boolean>) {
                                setDeliveryVisible(showDelivery, true)
                            }

fun closeScanner(scanner: MutableState<Boolean>) {
                    setScannerVisible(scanner, false)
                }

// Hides the scanner and checks the scanned code against the shipment.
fun acceptScannedCode(
    scanner: MutableState<Boolean>,
    expected: Set<String>,
    scope: CoroutineScope,
    codeNotInShipmentTemplate: String,
    shipment: Shipment,
    scanned: MutableState<Set<String>>,
    repository: AmbCargoRepository,
    lastLookup: MutableState<String?>,
    error: MutableState<String>,
    it: String
) {
                    // The scanner is hidden before the code is checked, so it closes whether or
                    // not the code belongs to the shipment.
                    setScannerVisible(scanner, false)
                    acceptCode(
                        expected,
                        scope,
                        codeNotInShipmentTemplate,
                        shipment,
                        scanned,
                        repository,
                        lastLookup,
                        error,
                        it
                    )
                }

fun closePayment(showPayment: MutableState<Boolean>) {
                    setPaymentVisible(showPayment, false)
                }

fun onPaymentFinished(showPayment: MutableState<Boolean>, refresh: MutableIntState) {
                        setPaymentVisible(showPayment, false)
                        // The counter is incremented rather than set, so each finished payment
                        // yields a new value, for example 2 becomes 3, even after earlier
                        // payments. Int overflow wraps to a negative number, which is still a new
                        // value.
                        setRefreshCount(refresh, refreshCount(refresh) + 1)
                    }

fun showError(error: MutableState<String>, it: String) {
                        setErrorMessage(error, it)
                    }

fun closeDelivery(showDelivery: MutableState<Boolean>) {
                    setDeliveryVisible(showDelivery, false)
                }

fun closeDeliveryAndPop(nav: NavController, showDelivery: MutableState<Boolean>) {
                        // The dialog is hidden before leaving the screen, so its visibility flag
                        // is already false when the back stack is popped.
                        setDeliveryVisible(showDelivery, false)
                        nav.popBackStack()
                    }

fun showErrorAgain(error: MutableState<String>, it: String) {
                            setErrorMessage(error, it)
                        }

/**
 * Shows one row per expected code. A row counts as verified only when scanned holds exactly that
 * string. Scanned codes outside expected are never listed.
 */
@Composable private fun VerificationCard(
    title: String,
    subtitle: String,
    expected: Set<String>,
    scanned: Set<String>,
    onScan: () -> Unit,
    onType: (String) -> Unit,
    actionLabel: String,
    actionEnabled: Boolean,
    onAction: () -> Unit
) {
    // The field's text is held here, not by the caller, so it survives recomposition but is lost
    // when the card leaves the composition.
    val typed = remember { mutableStateOf("") }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = AmbYellowSoft),
        border = BorderStroke(1.dp, AmbYellow),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, color = Navy, fontWeight = FontWeight.Black)
            Text(subtitle, color = AmbNavy700, style = MaterialTheme.typography.bodySmall)
            // Rows follow the iteration order of expected. An empty set shows no rows, but the
            // scan, manual entry and action controls still appear.
            expected.forEach { code ->
                val done = scanned.contains(code)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = if (done) Icons.Outlined.Verified else Icons.Outlined.Inventory2,
                        contentDescription = null,
                        tint = if (done) Color(0xFF12734B) else AmbNavy,
                    )
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text(code, color = Navy, fontWeight = FontWeight.Black)
                        Text(if (done) "Verificado" else "Pendiente", color = AmbNavy700, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            OutlinedButton(onClick = onScan, shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Outlined.CameraAlt, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Escanear con cámara")
            }
            // Every keystroke is passed to onType, including partial codes, so the caller decides
            // when the text counts as a match. The card never clears the field itself.
            OutlinedTextField(
                value = typedText(typed),
                onValueChange = {
                    setTypedText(typed, it)
                    onType(it)
                },
                label = { Text("Código manual") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
            )
            // The card does not check whether every expected code is scanned. Whether the action
            // can be pressed rests entirely on actionEnabled.
            Button(
                onClick = onAction,
                enabled = actionEnabled,
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Navy),
            ) {
                Icon(Icons.Outlined.CheckCircle, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(actionLabel)
            }
        }
    }
}

private fun typedText(typed: MutableState<String>): String {
    return typed.value
}

private fun setTypedText(typed: MutableState<String>, s: String) {
    typed.value = s
}
