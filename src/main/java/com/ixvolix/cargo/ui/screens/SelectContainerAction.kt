/*
 * Builds a click callback that stores the given container's id in selected when invoked.
 */
package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.core.ContainerInfo

internal fun selectContainerAction(
    container: ContainerInfo,
    selected: MutableState<Int?>
): () -> Unit {
    return { selected.value = container.id }
}
