package com.ixvolix.cargo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvolix.cargo.ui.theme.ambBlack
import com.ixvolix.cargo.ui.theme.ambGreen
import com.ixvolix.cargo.ui.theme.ambWhite
import com.ixvolix.cargo.ui.theme.ambYellow

// Card body: a column holding the icon tile, the ready label and the round start button.
@Composable
private fun ColumnScope.ReadyCardContent(
    tinyHero: Boolean,
    iconTileSize: Dp,
    circleDiameter: Dp,
    receiving: MutableState<Boolean>,
    compact: Boolean
) {
    // SpaceEvenly spreads the three children over the card's full height. tinyHero halves the
    // vertical padding to leave them more room.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp, vertical = if (tinyHero) 6.dp else 12.dp),
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Surface(
            modifier = Modifier.size(iconTileSize),
            shape = RoundedCornerShape(if (tinyHero) 10.dp else 15.dp),
            color = ambBlack,
            contentColor = ambYellow
        ) {
            // The Box centres the icon, since Surface does not align its content.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The icon scales with the tile at 56%, so a 50.dp tile gives a 28.dp icon.
                Icon(
                    imageVector = Icons.Default.Inventory2,
                    contentDescription = "Receiving",
                    modifier = Modifier.size(iconTileSize * 0.56f)
                )
            }
        }
        // Kept to one line so a wrap cannot push the button down.
        Text(
            "READY TO RECEIVE",
            color = ambBlack,
            fontSize = if (tinyHero) 11.sp else 13.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1
        )
        // Only ever sets receiving to true; nothing in this card sets it back to false. Width and
        // height both come from circleDiameter, so CircleShape draws a true circle. Zero
        // contentPadding stops the button's default padding from squeezing the label inside a
        // small circle.
        Button(
            onClick = { receiving.value = true },
            modifier = Modifier
                .size(circleDiameter),
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = ambGreen,
                contentColor = ambWhite
            ),
            elevation = ButtonDefaults.buttonElevation(
                defaultElevation = 4.dp,
                pressedElevation = 1.dp
            ),
            contentPadding = PaddingValues(0.dp)
        ) {
            ButtonContent(tinyHero, compact)
        }
    }
}
