package com.selvinex.guardian

import android.content.Context
import android.location.LocationManager

/** Whether the device's location setting is on. */
object LocationState {
    fun isLocationOn(ctx: Context): Boolean =
        ctx.getSystemService(LocationManager::class.java)?.isLocationEnabled == true
}
