package com.ixvolix.cargo.ui.screens

import android.content.Context
import android.net.Uri
import com.ixvolix.cargo.util.copyUriToCache
import java.io.File

// Helper to copy image to cache
private fun copyDailyReceivingPhoto(context: Context, uri: Uri): File {
	// The copy always goes under the fixed name "daily_receiving_photo", whichever uri is picked.
	return copyUriToCache(context, uri, "daily_receiving_photo")
}
