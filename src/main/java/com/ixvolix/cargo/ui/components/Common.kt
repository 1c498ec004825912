/*
 * Provides the shared Compose building blocks for screens: page titles, status chips and container
 * badges, tappable record cards, loading, error and empty placeholders, metric tiles, a text
 * field, a button, and date formatting helpers. Record rows are layered: CargoRowCard fills
 * ClickableRecord, which sits inside CompactCard, and its trailing StatusChip picks colors from
 * the raw status and its label from localizedStatusText. Date strings go through
 * parseAndFormatDate, which tries fixed input patterns and writes the result in a pattern chosen
 * by the device language. Nothing is held between calls; each composable draws only from its
 * parameters, string resources and the theme.
 */
package com.ixvolix.cargo.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.ContainerInfo
import com.ixvolix.cargo.core.Shipment
import com.ixvolix.cargo.ui.theme.AmbBlack
import com.ixvolix.cargo.ui.theme.AmbYellow
import com.ixvolix.cargo.ui.theme.AmbYellowDark
import java.text.SimpleDateFormat
import java.util.Locale

@Composable
fun PageTitle(
    title: String,
    subtitle: String? = null,
    horizontalPadding: Dp = 16.dp,
    action: (@Composable () -> Unit)? = null
) {
    // The 46dp minimum height keeps the title bar the same size whether or not a subtitle or
    // action is present.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 46.dp)
            .padding(horizontal = horizontalPadding, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all width the action does not need, so the action stays
        // at the right edge and long titles are cut with an ellipsis instead of pushing it off
        // screen.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                title,
                color = AmbBlack,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 20.sp
            )
            // Both null and whitespace-only subtitles are skipped, so callers can pass an empty
            // field without leaving a blank second line.
            if (!subtitle.isNullOrBlank()) {
                Spacer(Modifier.height(1.dp))
                Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = 13.sp
                )
            }
        }
        action?.invoke()
    }
}

@Composable
fun localizedStatusText(value: String): String {
    // Input is trimmed, lowercased, and hyphens and spaces become underscores, so "In Transit",
    // "in-transit" and "in_transit" all reach the same branch; several branches also accept
    // synonyms such as "paid" and "paid_in_full".
    return when (value.trim().lowercase().replace('-', '_').replace(' ', '_')) {
        "arrived" -> stringResource(R.string.arrived)
        "loaded" -> stringResource(R.string.status_loaded)
        "departed" -> stringResource(R.string.status_departed)
        "on_sea" -> stringResource(R.string.status_on_sea)
        "unloaded" -> stringResource(R.string.status_unloaded)
        "received" -> stringResource(R.string.received)
        "measured" -> stringResource(R.string.measured)
        "pricing" -> stringResource(R.string.status_pricing)
        "pending" -> stringResource(R.string.status_pending)
        "payment_required", "unpaid" -> stringResource(R.string.payment_required)
        "paid_in_full", "paid" -> stringResource(R.string.paid_in_full)
        "partial" -> stringResource(R.string.status_partial)
        "delivery_ready", "ready" -> stringResource(R.string.status_delivery_ready)
        "complete", "completed" -> stringResource(R.string.status_complete)
        "closed" -> stringResource(R.string.status_closed)
        "overdue" -> stringResource(R.string.status_overdue)
        "canceled", "cancelled" -> stringResource(R.string.status_cancelled)
        "filling" -> stringResource(R.string.status_filling)
        "receiving" -> stringResource(R.string.status_receiving)
        "open" -> stringResource(R.string.open)
        "full" -> stringResource(R.string.full)
        "almost_full" -> stringResource(R.string.almost_full)
        "near_capacity" -> stringResource(R.string.near_capacity)
        "left_port" -> stringResource(R.string.status_left_port)
        "in_transit", "transit" -> stringResource(R.string.in_transit)
        "ready_for_pickup" -> stringResource(R.string.ready_for_pickup)
        "delivered", "done" -> stringResource(R.string.delivered)
        "in_storage", "storage" -> stringResource(R.string.in_storage)
        "archived" -> stringResource(R.string.archived)
        "invoiced" -> stringResource(R.string.invoiced)
        "storage_required" -> stringResource(R.string.storage_required_short)
        "missing" -> stringResource(R.string.status_missing)
        else -> value.replace('_', ' ').replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
    }
}

@Composable
fun localizedPaymentMethodText(value: String): String {
    // Uses the same normalization as localizedStatusText, so "Cash App", "cash-app" and "cashapp"
    // all map to one label; unmatched methods are shown with the same capitalizing fallback.
    return when (value.trim().lowercase().replace('-', '_').replace(' ', '_')) {
        "cash" -> stringResource(R.string.cash)
        "zelle" -> stringResource(R.string.zelle)
        "venmo" -> stringResource(R.string.venmo)
        "cash_app", "cashapp" -> stringResource(R.string.cashapp)
        "paypal" -> stringResource(R.string.paypal)
        "bank_transfer", "bank", "transfer" -> stringResource(R.string.bank_transfer)
        "mobile_money", "mobile" -> stringResource(R.string.mobile)
        "card" -> stringResource(R.string.card)
        else -> value.replace('_', ' ').replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
    }
}

@Composable
fun StatusChip(text: String, kind: String = text) {
    val normalized = kind.lowercase()
    // Branches are tested top to bottom by substring, so order matters: "cancelled" matches the
    // first branch before anything else, "paid_in_full" takes the second branch before "full" is
    // checked, and "unloaded" also lands in the second branch because it contains "loaded".
    val (bg, fg) = when {
        normalized.contains("cancel") || normalized.contains("missing") || normalized.contains("overdue") -> Color(0xFFFFE4E6) to Color(0xFF9E2434)
        // && binds tighter than ||, so the unpaid exclusion applies only to the "paid" test;
        // "unpaid" matches no later branch either and ends in the default colors.
        normalized.contains("paid") && !normalized.contains("unpaid") || normalized.contains("loaded") || normalized.contains("delivered") -> Color(0xFFE3F6E9) to Color(0xFF116530)
        normalized.contains("partial") || normalized.contains("pricing") || normalized.contains("transit") || normalized.contains("full") -> Color(0xFFFFF1A8) to AmbBlack
        normalized.contains("arrived") || normalized.contains("ready") || normalized.contains("open") || normalized.contains("complete") || normalized.contains("storage") -> Color(0xFFFFE66A) to AmbBlack
        else -> Color(0xFFF0F0ED) to Color(0xFF4E4E4E)
    }
    // The label is localized from text, while the colors above come from kind.
    Text(
        localizedStatusText(text),
        modifier = Modifier
            .background(bg, RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        color = fg,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
fun ContainerBadge(container: ContainerInfo?, code: String = "", symbol: String = "", status: String = "") {
    // Read here, outside ifBlank, because stringResource is a composable call and cannot run
    // inside ifBlank's ordinary lambda.
    val unassigned = stringResource(R.string.not_assigned)
    // A missing container uses the fixed hex default; a color string that parseColor rejects
    // throws, and runCatching turns that into AmbYellow.
    val color = runCatching { Color(android.graphics.Color.parseColor(container?.color ?: "#FFD400")) }.getOrDefault(AmbYellow)
    // Explicit symbol and code override the container's own values; e.g. symbol "" with container
    // symbol "A" and code "C12" gives "A C12", only a code gives "C12" after trim, and nothing at
    // all gives the not-assigned text.
    val label = (symbol.ifBlank { container?.symbol.orEmpty() } + " " + code.ifBlank { container?.code.orEmpty() }).trim().ifBlank { unassigned }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(
            Modifier
                .size(10.dp)
                .background(color, RoundedCornerShape(50))
        )
        Text(label, color = AmbBlack, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
        // The status chip appears only when a non-blank status is passed, even if a container is
        // present.
        if (status.isNotBlank()) StatusChip(status)
    }
}

@Composable
fun CompactCard(onClick: (() -> Unit)? = null, content: @Composable RowScope.() -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            content = content
        )
    }
}

@Composable
fun ClickableRecord(
    title: String,
    subtitle: String,
    meta: String = "",
    onClick: () -> Unit,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null
) {
    CompactCard(onClick = onClick) {
        leading?.invoke()
        // The gap is added only with a leading slot, so cards without one start their text at the
        // padding edge.
        if (leading != null) Spacer(Modifier.width(10.dp))
        // weight(1f) lets the text column take the remaining width so the trailing slot keeps its
        // size and long lines ellipsize.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                title,
                color = AmbBlack,
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 16.sp
            )
            // Blank subtitle and meta lines are dropped rather than drawn empty, so the card
            // shrinks to the lines it has.
            if (subtitle.isNotBlank()) {
                Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.5.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = 14.sp
                )
            }
            if (meta.isNotBlank()) {
                Text(
                    meta,
                    color = Color(0xFF8A7000),
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = 13.sp
                )
            }
        }
        // Without a custom trailing slot a chevron is shown to mark the row as navigable.
        if (trailing != null) trailing() else Icon(Icons.Default.ChevronRight, null, tint = Color(0xFF9A9A96))
    }
}

@Composable
fun ListLoadingSkeleton(count: Int = 4) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Draws count plain placeholder blocks of fixed height; zero or a negative count draws
        // none and leaves only the padded column.
        repeat(count) {
            Surface(
                modifier = Modifier.fillMaxWidth().height(72.dp),
                shape = RoundedCornerShape(15.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .35f)
            ) {}
        }
    }
}

@Composable
fun LoadingBlock(text: String? = null) {
    Box(Modifier.fillMaxWidth().padding(28.dp), contentAlignment = Alignment.Center) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp), color = AmbYellow, strokeWidth = 2.dp)
            // A null text falls back to the localized loading string.
            Text(text ?: stringResource(R.string.loading))
        }
    }
}

@Composable
fun ErrorBlock(
    message: String,
    modifier: Modifier =
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
    action: (() -> Unit)? = null
) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                message,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodySmall
            )
            // The retry button is shown only when an action is supplied; otherwise the card holds
            // only the message.
            if (action != null) TextButton(onClick = action) { Text("Retry") }
        }
    }
}

@Composable
fun Metric(label: String, value: String, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(1.dp)
    ) {
        Column(modifier = Modifier.padding(11.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // A short AmbYellow accent bar sits above the value, which is drawn larger than its
            // label beneath.
            Box(Modifier.width(28.dp).height(3.dp).background(AmbYellow, RoundedCornerShape(20.dp)))
            Spacer(Modifier.height(6.dp))
            Text(value, color = AmbBlack, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        }
    }
}

@Composable
fun SmallField(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier, singleLine: Boolean = true) {
    // Thin wrapper over OutlinedTextField that fixes the shape, label size and focus colors; state
    // stays with the caller through value and onValueChange.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label, fontSize = 12.sp) },
        singleLine = singleLine,
        shape = RoundedCornerShape(13.dp),
        colors = OutlinedTextFieldDefaults.colors(cursorColor = AmbBlack, focusedBorderColor = AmbYellowDark, focusedLabelColor = AmbBlack)
    )
}

/**
 * Only the language code is checked, so every English locale gets month-first and every Chinese
 * locale year-first; all other languages get day-first.
 */
private fun getFormatString(includeTime: Boolean): String {
    val lang = Locale.getDefault().language
    val dateFormat =
        when (lang) {
            "en" -> "MM/dd/yyyy"
            "zh" -> "yyyy/MM/dd"
            else -> "dd/MM/yyyy"
        }
    return if (includeTime) "$dateFormat HH:mm" else dateFormat
}

private fun parseAndFormatDate(value: String, fallback: String, includeTime: Boolean): String {
    val clean = value.trim()
    // Blank input and the all-zero timestamp both count as no date and return the caller's
    // fallback.
    if (clean.isBlank() || clean == "0000-00-00 00:00:00") return fallback

    // Output format, following the phone's current locale.
    val outUserFormat = SimpleDateFormat(getFormatString(includeTime), Locale.getDefault())

    // Accepted input formats.
    val formats = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd")

    // Patterns are tried in order; a non-matching one throws a ParseException that the catch
    // swallows so the next pattern runs.
    for (format in formats) {
        try {
            val inputParser = SimpleDateFormat(format, Locale.US)
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them into the next year.
            inputParser.isLenient = false
            // The input is cut to the pattern's character count; parse(String) reads from the
            // start and may leave trailing text unused, so for "2024-03-05T14:30:00" the first
            // pattern fails at the 'T' and the second succeeds, giving "03/05/2024 14:30" under
            // English.
            val datePart = clean.take(format.length)
            val parsed = inputParser.parse(datePart) ?: continue

            // A date-only input has no real time, so even when time was asked for it is written
            // without one instead of showing a made-up 00:00; "2024-03-05" gives "03/05/2024"
            // under English.
            if (format == "yyyy-MM-dd" && includeTime) {
                val dateOnlyOut = SimpleDateFormat(getFormatString(false), Locale.getDefault())
                return dateOnlyOut.format(parsed)
            }
            return outUserFormat.format(parsed) // The parsed date, formatted in the user's local format.
        } catch (e: Exception) {
            // Otherwise try the next pattern.
        }
    }
    // Text that matches no pattern is returned trimmed but otherwise unchanged, so unexpected
    // formats still show something.
    return clean
}

fun displayDateTime(value: String, fallback: String = "—"): String {
    // Blank input gives "—" by default; a date-only input comes back without a time.
    return parseAndFormatDate(value, fallback, true)
}

fun displayDate(value: String, fallback: String = "—"): String {
    return parseAndFormatDate(value, fallback, false)
}

@Composable
fun EmptyState(title: String, message: String) {
    // Title and message are centered horizontally with a 4dp gap and extra vertical padding so the
    // state stands apart from surrounding lists.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, color = AmbBlack, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}

@Composable
fun GhostButton(text: String, onClick: () -> Unit) {
    // Draws an outlined, AmbBlack-bordered compact button; its label is kept to a single line so
    // the button stays short.
    OutlinedButton(
        onClick = onClick,
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, AmbBlack),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = AmbBlack),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
    ) {
        Text(text, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** A shipment row: number, receiver, container (or notAssignedText), status and where a tap leads. */
@Composable
fun CargoRowCard(shipment: Shipment, notAssignedText: String, detailLabel: String, onClick: () -> Unit) {
    // Builds the container label the same way ContainerBadge does; e.g. empty symbol and code trim
    // to "" and become notAssignedText.
    val container = (shipment.containerSymbol + " " + shipment.containerCode).trim().ifBlank { notAssignedText }
    // The subtitle falls back to the customer name when the receiver name is blank.
    ClickableRecord(
        title = shipment.shipmentNo,
        subtitle = shipment.receiverName.ifBlank { shipment.customerName },
        meta = container,
        onClick = onClick,
        leading = { RecordLeadingIcon(kind = RecordLeadingKind.SHIPMENT) },
        trailing = {
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // operationalStatus is both label and color key here, since kind defaults to the
                // text.
                StatusChip(shipment.operationalStatus)
                Text(detailLabel, color = MaterialTheme.colorScheme.primary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
    )
}
