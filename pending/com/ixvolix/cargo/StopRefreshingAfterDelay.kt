package com.ixvolix.cargo

import androidx.compose.runtime.MutableState

private suspend fun stopRefreshingAfterDelay(refreshing: MutableState<Boolean>) {
    // Holds refreshing true for 350 ms; cancellation here leaves it true.
    kotlinx.coroutines.delay(350)
    refreshing.value = false
}
