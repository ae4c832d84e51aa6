package com.mivirel.assistant

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import java.util.Locale

/** The phone's location, used only while the user has turned it on in settings. */
object WrenLocation {
    data class Place(val latitude: Double, val longitude: Double, val label: String)

    private const val PREFS = "wren-location"

    fun setEnabled(app: Context, on: Boolean) {
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("enabled", on).apply()
    }

    /**
     * The last known location with a place name ("Denver, Colorado"; blank when none is found),
     * or null when the setting is off, the permission is missing or no location is known.
     */
    fun current(app: Context): Place? {
        if (!app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", false)) return null
        val permitted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { app.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (!permitted) return null
        val manager = app.getSystemService(LocationManager::class.java) ?: return null
        // The newest fix of any enabled provider.
        val location = runCatching {
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        }.getOrNull() ?: return null
        @Suppress("DEPRECATION")
        val label = runCatching {
            Geocoder(app, Locale.getDefault()).getFromLocation(location.latitude, location.longitude, 1)
                ?.firstOrNull()
                ?.let { listOfNotNull(it.locality ?: it.subAdminArea, it.adminArea, it.countryName).distinct().take(2).joinToString(", ") }
        }.getOrNull().orEmpty()
        return Place(location.latitude, location.longitude, label)
    }
}
