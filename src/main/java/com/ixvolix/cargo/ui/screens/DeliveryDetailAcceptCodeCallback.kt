/*
 * Wraps acceptCode in a one-argument lambda. A scanner callback that only
 * supplies the code string then gets all of the screen's state holders and templates bound in.
 */
package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.ScanLookup
import com.ixvolix.cargo.core.Shipment
import kotlinx.coroutines.CoroutineScope

internal fun deliveryDetailAcceptCodeCallback(
    expected: Set<String>,
    scope: CoroutineScope,
    codeNotInShipmentTemplate: String,
    shipment: Shipment,
    scanned: MutableState<Set<String>>,
    repository: AmbCargoRepository,
    lastLookup: MutableState<ScanLookup?>,
    errorMessage: MutableState<String?>
): (String) -> Unit = { code ->
    acceptCode(expected, scope, codeNotInShipmentTemplate, shipment, scanned, repository, lastLookup, errorMessage, code)
}
