package com.ixvolix.cargo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonOutline
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.PopupProperties
import com.ixvolix.cargo.core.Customer
import com.ixvolix.cargo.ui.theme.ambMuted
import com.ixvolix.cargo.ui.theme.ambWhite
import java.util.Locale

// Full-name field with a dropdown of matching customers below it.
@Composable
private fun BoxWithConstraintsScope.FullNameFieldWithSuggestions(
    fieldsLocked: Boolean,
    customerSuggestions: List<Customer>,
    name: MutableState<String>,
    nameCursorEndRequest: MutableIntState,
    selectedCustomer: MutableState<Customer?>,
    phone: MutableState<String>,
    allowNewSameName: MutableState<Boolean>,
    showSuggestions: MutableState<Boolean>
) {
    // The popup takes the smaller of the available width and 306dp. For example, 280dp available
    // gives 280dp, and 400dp available gives 306dp.
    val namePopupWidth = minOf(this.maxWidth, 306.dp)
    CompactReceivingField(
        value = name.value,
        onValueChange = {
            if (selectedCustomer.value != null) {
                // Typing breaks the link to a previously picked customer. The phone is cleared
                // only when such a link existed, so a phone entered by hand survives later name
                // edits. The same-name opt-in is also reset on every keystroke, and a blank name
                // hides the suggestions.
                phone.value = ""
            }
            selectedCustomer.value = null
            allowNewSameName.value = false
            name.value = it
            showSuggestions.value = it.isNotBlank()
        },
        label = "Full name *",
        modifier = Modifier.fillMaxWidth(),
        enabled = !fieldsLocked,
        leadingIcon = Icons.Filled.PersonSearch,
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, imeAction = ImeAction.Next),
        singleLine = true,
        cursorEndRequest = nameCursorEndRequest.intValue,
        labelWeight = FontWeight.Bold
    )
    // All three conditions must hold. Locking the fields or an empty suggestion list hides the
    // menu without resetting showSuggestions, so it can reappear once they change back.
    DropdownMenu(
        expanded = showSuggestions.value && customerSuggestions.isNotEmpty() && !fieldsLocked,
        onDismissRequest = { showSuggestions.value = false },
        modifier = Modifier.width(namePopupWidth).background(ambWhite),
        offset = DpOffset(0.dp, (-4).dp),
        properties = PopupProperties()
    ) {
        customerSuggestions.forEach { customer ->
            DropdownMenuItem(
                text = {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Filled.PersonOutline,
                            contentDescription = null,
                            modifier = Modifier.size(17.dp),
                            tint = ambMuted
                        )
                        Spacer(Modifier.width(8.dp))
                        // Locale.ROOT keeps the uppercase mapping the same on every device locale,
                        // for example with Turkish dotted and dotless i.
                        Text(
                            text = customer.fullName.uppercase(Locale.ROOT),

                            modifier = Modifier.weight(1f),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                },
                onClick = {
                    onSuggestedCustomerPicked(
                        customer,
                        selectedCustomer,
                        name,
                        nameCursorEndRequest,
                        phone,
                        showSuggestions
                    )
                },
                modifier = Modifier.height(45.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
            )
        }
        // Show divider + add new option when the typed name matches an existing suggestion
        val hasExactMatch = customerSuggestions.any { normalizedCustomerName(it.fullName) == normalizedCustomerName(name.value) }
        // Both sides go through normalizedCustomerName, so "Add new" appears only when the typed
        // name equals an existing suggestion after normalization. It is the way to keep a new
        // customer with that same name instead of picking the existing one.
        if (hasExactMatch) {
            HorizontalDivider()
            DropdownMenuItem(
                text = { Text("Add new") },
                onClick = {
                    onAddNewSameName(allowNewSameName, selectedCustomer, showSuggestions)
                },
                modifier = Modifier.height(38.dp)
            )
        }
    }
}
