package com.ixvolix.cargo

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Marks the network online and starts WorkManager as the manifest's startup provider does on a device. */
fun startWorkManagerOnline(context: Context) {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
    // Bound to this test's context: WorkManager's and androidx.startup's singletons outlive a test
    // inside one Robolectric sandbox.
    WorkManagerImpl.setDelegate(WorkManagerImpl(context, Configuration.Builder().build()))
}
