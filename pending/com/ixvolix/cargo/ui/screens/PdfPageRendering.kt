package com.ixvolix.cargo.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import java.io.File

/**
 * Reads the index at call time, so it renders whichever page is selected then.
 */
private fun renderPageAt(file: File, pageIndex: MutableIntState): Bitmap =
    renderPdfPage(file, pageIndex.intValue)
