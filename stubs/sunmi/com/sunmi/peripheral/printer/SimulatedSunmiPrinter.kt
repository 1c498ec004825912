// Stand-in for the Sunmi printer SDK (a device library no registry serves): a simulated built-in
// printer. It accepts every call, answers the callbacks as the device does and keeps a copy of each
// bitmap it printed in [printed], where a run or a test can look at it.
package com.sunmi.peripheral.printer

import android.graphics.Bitmap

object SimulatedSunmiPrinter : SunmiPrinterService {
    /** Value returned by updatePrinterState(). */
    @Volatile var state: Int = 1

    /** Value returned as printerPaper. */
    @Volatile override var printerPaper: Int = 1

    /** Copies of the printed bitmaps, oldest first (the caller recycles its own). */
    val printed: MutableList<Bitmap> = java.util.Collections.synchronizedList(mutableListOf())

    override fun updatePrinterState(): Int = state

    override fun setAlignment(alignment: Int, callback: InnerResultCallback?) {
        callback?.onRunResult(true)
    }

    override fun printBitmap(bitmap: Bitmap, callback: InnerResultCallback?) {
        printed += bitmap.copy(Bitmap.Config.ARGB_8888, false)
        callback?.onRunResult(true)
    }

    override fun lineWrap(lines: Int, callback: InnerResultCallback?) {
        callback?.onRunResult(true)
    }
}
