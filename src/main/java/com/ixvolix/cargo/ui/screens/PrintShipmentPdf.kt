/*
 * Prints a PDF on the built-in printer; failures become an error message, and the printing flag is
 * cleared either way.
 */
package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.print.SunmiBuiltInPrinter
import java.io.File

private suspend fun printShipmentPdf(
    printer: SunmiBuiltInPrinter,
    file: File,
    printFailedText: String,
    actionError: MutableState<String?>,
    printing: MutableState<Boolean>,
) {
    try {
        printer.printPdfDocument(file).getOrThrow()
    } catch (e: Exception) {
        // trim removes the trailing space left when the exception has no message.
        actionError.value = "$printFailedText ${e.message.orEmpty()}".trim()
    } finally {
        printing.value = false
    }
}
