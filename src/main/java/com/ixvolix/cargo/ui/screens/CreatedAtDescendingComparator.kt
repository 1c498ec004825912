/*
 * Sorts queued receivings so that a later createdAt comes before an earlier one.
 */
package com.ixvolix.cargo.ui.screens

import com.ixvolix.cargo.core.QueuedReceiving

/** Newest first by creation time. */
class CreatedAtDescendingComparator : Comparator<QueuedReceiving> {
    /**
     * Comparing right against left reverses the natural order.
     */
    override fun compare(left: QueuedReceiving, right: QueuedReceiving): Int =
        right.createdAt.compareTo(left.createdAt)
}
