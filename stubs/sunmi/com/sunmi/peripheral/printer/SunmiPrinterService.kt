// Stand-in for the Sunmi printer SDK (a device library no registry serves): the service's calls the app makes.
package com.sunmi.peripheral.printer

import android.graphics.Bitmap

interface SunmiPrinterService {
    /** 1 normal, 2 preparing, 3 comm error, 4 out of paper, 5 overheated, 6 cover open, 7 cutter error, 505 no printer. */
    fun updatePrinterState(): Int

    /** 1 for 58 mm paper, 2 for 80 mm. */
    val printerPaper: Int

    fun setAlignment(alignment: Int, callback: InnerResultCallback?)
    fun printBitmap(bitmap: Bitmap, callback: InnerResultCallback?)
    fun lineWrap(lines: Int, callback: InnerResultCallback?)
}
