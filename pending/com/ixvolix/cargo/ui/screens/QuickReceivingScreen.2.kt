package com.ixvolix.cargo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvolix.cargo.ui.theme.ambBlack
import com.ixvolix.cargo.ui.theme.ambMuted
import com.ixvolix.cargo.ui.theme.ambOutline
import com.ixvolix.cargo.ui.theme.ambWhite
import com.ixvolix.cargo.ui.theme.ambYellow

// Compact single-line text field with a caption drawn over its top border.
@Composable
fun CompactReceivingField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isError: Boolean = false,
    leadingIcon: ImageVector? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    uppercaseInput: Boolean = false,
    sentenceCaseInput: Boolean = false,
    cursorEndRequest: Int = 0,
    valueFontWeight: FontWeight = FontWeight.Normal
) {
    // Only a String comes in and goes out, so the cursor and selection live here. A first showing
    // puts the cursor after the last character.
    var editValue by remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
    // Starts equal to the incoming request so the first effect run doesn't count as a new request.
    // Any later change to cursorEndRequest, even with identical text, moves the cursor to the end.
    var processedCursorRequest by remember { mutableIntStateOf(cursorEndRequest) }
    LaunchedEffect(value, cursorEndRequest) {
        // Re-apply the value with the cursor at its end when the text differs or a new
        // end-of-text request arrives. Value and selection are replaced together so the
        // selection is never clamped against stale text.
        when {
            editValue.text != value ||
                processedCursorRequest != cursorEndRequest -> {
                editValue = TextFieldValue(value, TextRange(value.length))
            }
        }
        // Recorded after every run, matched or not, so each request is honoured once.
        processedCursorRequest = cursorEndRequest
    }
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    // An error outranks focus, so a focused invalid field stays in the error colour. The label and
    // icon follow the same order.
    val borderColor = when {
        isError -> MaterialTheme.colorScheme.error
        focused -> ambYellow
        else -> ambOutline
    }
    val labelColor = when {
        isError -> MaterialTheme.colorScheme.error
        focused -> ambYellow
        else -> ambMuted
    }

    // Top padding leaves room for the caption, which is lifted 8dp above the box over the border.
    Box(modifier = modifier.padding(top = 6.dp)) {
        val fieldValue = editValue
        // Rebuilt only when a processing flag or the callback changes. Writes go through the
        // editValue state, so the lambda never holds stale text.
        val onFieldChange = remember(uppercaseInput, sentenceCaseInput, onValueChange) {
            { nextValue: TextFieldValue ->
                val selection = nextValue.selection
                val editedText = processPharmacyTextInput(
                    text = nextValue.text,
                    uppercase = uppercaseInput,
                    filipinoSentenceCase = sentenceCaseInput
                )
                // Processing can change the text length, so the raw selection is clamped. If five
                // typed characters come back as four, a cursor at 5 becomes 4.
                editValue = TextFieldValue(
                    text = editedText,
                    selection = TextRange(
                        start = selection.start.coerceIn(0, editedText.length),
                        end = selection.end.coerceIn(0, editedText.length)
                    )
                )
                // The parent gets the processed text. When it comes back as value it equals
                // editValue.text, so the effect leaves the cursor alone.
                onValueChange(editedText)
            }
        }
        BasicTextField(
            value = fieldValue,
            onValueChange = onFieldChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            singleLine = true,
            keyboardOptions = keyboardOptions,
            interactionSource = interactionSource,
            textStyle = TextStyle(
                color = if (enabled) ambBlack else ambMuted,
                fontSize = 15.sp,
                fontWeight = valueFontWeight,
                lineHeight = 21.sp
            ),
            cursorBrush = SolidColor(ambBlack),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(ambWhite, MaterialTheme.shapes.small)
                        .border(1.dp, borderColor, MaterialTheme.shapes.small)
                        .padding(
                            start = if (leadingIcon == null) 10.dp else 8.dp,
                            top = 10.dp,
                            end = 8.dp,
                            bottom = 10.dp
                        )
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        if (leadingIcon != null) {
                            Icon(
                                imageVector = leadingIcon,
                                contentDescription = null,
                                tint = when {
                                    isError -> MaterialTheme.colorScheme.error
                                    focused -> ambYellow
                                    else -> ambMuted
                                },
                                modifier = Modifier.size(18.dp)
                            )
                        }
                        // The decoration box must place the inner text field exactly once, after
                        // the optional icon.
                        innerTextField()
                    }
                }
            }
        )
        // Drawn after the field so it paints on top. Its white background hides the border line
        // behind the caption.
        Text(
            text = label,
            modifier = Modifier
                .align(Alignment.TopStart)
                .offset(x = 12.dp, y = (-8).dp)
                .background(ambWhite)
                .padding(horizontal = 4.dp),
            color = labelColor,
            fontSize = 11.sp,
            lineHeight = 15.sp,
            maxLines = 1
        )
    }
}
