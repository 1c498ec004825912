package com.ixvolix.cargo.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.ixvolix.cargo.ui.theme.AmbMuted
import java.util.Locale

private fun readEditValue(editValue: MutableState<TextFieldValue>): TextFieldValue = editValue.value

private fun setEditValue(editValue: MutableState<TextFieldValue>, value: TextFieldValue) {
    editValue.value = value
}

private fun setProcessedCursorRequest(processedCursorRequest: MutableIntState, value: Int) {
    processedCursorRequest.intValue = value
}

private fun processedCursorRequest(processedCursorRequest: MutableIntState): Int = processedCursorRequest.intValue

private fun isFocused(focused: State<Boolean>): Boolean = focused.value

// Applies the field's case mode; the selection is kept only when the text length is unchanged,
// otherwise the cursor moves to the end.
private fun normalizeEdit(
    uppercaseInput: Boolean,
    sentenceCaseInput: Boolean,
    onValueChange: (String) -> Unit,
    editValue: MutableState<TextFieldValue>,
    edited: TextFieldValue,
) {
    val normalizedText = when {
        // Locale.ROOT keeps case mapping the same on every device locale, e.g. no Turkish
        // dotless-i rules.
        uppercaseInput -> edited.text.uppercase(Locale.ROOT)
        sentenceCaseInput -> {
            val lower = edited.text.lowercase(Locale.ROOT)
            // Only the first letter of the whole text is capitalized, after skipping digits and
            // punctuation: "12 BOX" becomes "12 box", then "12 Box".
            val firstLetterIndex = lower.indexOfFirst { it.isLetter() }
            if (firstLetterIndex >= 0) {
                lower.replaceRange(
                    firstLetterIndex,
                    firstLetterIndex + 1,
                    lower[firstLetterIndex].titlecase(Locale.ROOT),
                )
            } else {
                lower
            }
        }
        else -> edited.text
    }

    // Uppercasing can change length, e.g. "ß" becomes "SS" (1 to 2 chars), so the old selection
    // could point past the new text.
    val fitted = if (normalizedText.length == edited.text.length) {
        edited.copy(text = normalizedText)
    } else {
        TextFieldValue(text = normalizedText, selection = TextRange(normalizedText.length))
    }

    // The field state is set before the callback so the field and the caller both get the
    // normalized text, not the raw edit.
    setEditValue(editValue, fitted)
    onValueChange(fitted.text)
}

@Composable
private fun receivingFieldDecoration(
    isError: Boolean,
    borderColor: Color,
    focused: State<Boolean>,
    leadingIcon: androidx.compose.ui.graphics.vector.ImageVector?,
    innerTextField: @Composable () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 52.dp)
            .border(
                width = if (isFocused(focused) || isError) 2.dp else 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(10.dp),
            )
            .padding(horizontal = 12.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leadingIcon?.let { icon ->
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = AmbMuted,
            )
            Spacer(Modifier.width(10.dp))
        }
        // weight(1f) gives the text field whatever width the optional icon leaves.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            innerTextField()
        }
    }
}
