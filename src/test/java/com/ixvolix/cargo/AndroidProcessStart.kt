package com.ixvolix.cargo

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.startup.InitializationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Android's part of a process start, which Robolectric leaves out: a connected network (internet, validated), and the
 * manifest's androidx.startup provider, created as Android creates it, which starts WorkManager.
 */
fun startAndroidProcess(context: Context) {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
    Robolectric.setupContentProvider(InitializationProvider::class.java, "${context.packageName}.androidx-startup")
    // androidx.startup's and WorkManager's singletons outlive a test inside one Robolectric sandbox, while each test
    // has a new application: a later test of the same class binds WorkManager to its own.
    if (WorkManagerImpl.getInstance()?.applicationContext !== context.applicationContext) {
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, Configuration.Builder().build()))
    }
}
