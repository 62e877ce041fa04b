/*
 * Holds the app and device identity and renders it as a flat JSON object; a companion extension
 * fills it in from the Context and Build.
 */
package com.zalsavel.payments.android.core

import android.content.Context
import android.os.Build
import org.json.JSONObject

/** The app and device the SDK runs in, as analytics reports them. */
data class AppInfo(
    val packageName: String,
    val appVersion: String,
    val deviceId: String,
    val osVersion: String,
    val deviceModel: String
) {
    fun toJson(): JSONObject = JSONObject()
        .put("packageName", packageName)
        .put("appVersion", appVersion)
        .put("deviceId", deviceId)
        .put("osVersion", osVersion)
        .put("deviceModel", deviceModel)

    /**
     * This empty companion lets create be declared as an extension.
     */
    companion object
}

/**
 * A null versionName becomes an empty string; deviceId comes from the caller.
 */
fun AppInfo.Companion.create(context: Context, uniqueDeviceId: String): AppInfo = AppInfo(
    packageName = context.packageName,
    appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "",
    deviceId = uniqueDeviceId,
    osVersion = Build.VERSION.RELEASE,
    deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}"
)
