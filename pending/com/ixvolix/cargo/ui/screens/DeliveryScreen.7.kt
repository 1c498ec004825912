package com.ixvolix.cargo.ui.screens

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.ScanLookup
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.core.ShipmentDetail
import com.ixvolix.cargo.ui.components.localizedStatusText
import com.ixvolix.cargo.util.ambImageRequest

@Composable
fun DeliveryPhotoSection(context: Context, lookup: ScanLookup, session: SessionStore) {
    Column(Modifier.padding(10.dp), Arrangement.Top, Alignment.Start) {
        Text(
            stringResource(R.string.scanned_package_photo),
            fontWeight = FontWeight.Bold
        )

        // first() throws NoSuchElementException when lookup.photos is empty, so callers must show
        // this section only for a lookup with at least one photo.
        Image(
            rememberAsyncImagePainter(ambImageRequest(context, lookup.photos.first(), session)),
            contentDescription = stringResource(R.string.expected_package),
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .clip(RoundedCornerShape(15.dp)),
            contentScale = ContentScale.Crop
        )

        Text(
            stringResource(R.string.confirm_photo_match),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * The dialog flags belong to the caller; this item only passes them to the toggle helpers and
 * never reads them.
 */
@Composable
fun DeliveryDetailItem(
    shipment: ShipmentDetail,
    session: SessionStore,
    showPayment: MutableState<Boolean>,
    showDelivery: MutableState<Boolean>
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Text(
                stringResource(R.string.pickup_delivery),
                fontWeight = FontWeight.Bold
            )

            // Branch order matters: a balance locks delivery even when deliveryState is ready, and
            // the handover exception applies only when neither earlier branch matched.
            when {
                // An outstanding balance (beyond rounding) blocks delivery
                shipment.financials.balance > 0.009 -> {
                    Text(
                        stringResource(R.string.delivery_locked_money),
                        color = MaterialTheme.colorScheme.error,
                        fontWeight = FontWeight.Bold
                    )

                    // Without the permission or any invoice, the lock message shows with no action
                    // here.
                    if (session.can("payments.manage") && shipment.invoices.isNotEmpty()) {
                        Button({ togglePaymentDialog(showPayment) }) {
                            Text(stringResource(R.string.confirm_cash_payment))
                        }
                    }
                }

                shipment.deliveryState.ready -> {
                    Text(
                        stringResource(R.string.checks_passed),
                        color = MaterialTheme.colorScheme.secondary,
                        fontWeight = FontWeight.Bold
                    )

                    // Without this permission the passed-checks text still shows, but there is no
                    // button.
                    if (session.can("delivery.manage")) {
                        Button({ toggleDeliveryDialog(showDelivery) }) {
                            Text(stringResource(R.string.mark_picked_up))
                        }
                    }
                }

                // A manager without delivery.direct_handover falls through to the not-ready
                // message for storage_required.
                shipment.deliveryState.reason == "storage_required" &&
                        session.can("delivery.direct_handover") -> {
                    Text(stringResource(R.string.manager_exception))
                    Button({ toggleDeliveryDialogOnHandover(showDelivery) }) {
                        Text(stringResource(R.string.mark_handed_over))
                    }
                }

                else -> {
                    // The reason code is shown through localizedStatusText rather than as raw
                    // text.
                    Text(
                        stringResource(
                            R.string.not_ready,
                            localizedStatusText(shipment.deliveryState.reason)
                        ),
                        color = MaterialTheme.colorScheme.tertiary
                    )
                }
            }
        }
    }
}
