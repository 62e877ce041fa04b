/*
 * Defines the analytics event shape and the adapter that turns events into JSON records and posts
 * them. When built, the adapter subscribes to the user config state and caches the latest user
 * info, so each record carries whoever was signed in when toRecord ran. send looks up the
 * analytics service URL on every call and posts all of its records in one request.
 */
package com.zalsavel.payments.android.analytics

import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.auth.model.UserInfo
import com.zalsavel.android.commons.state.State
import com.zalsavel.android.commons.state.stateObserver
import com.zalsavel.payments.android.core.AppInfo
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Events in the analytics collector's format, and the adapter that delivers them. */
object Gdp {

    class Event(
        val domain: String,
        val component: String,
        val page: String,
        val action: String,
        val properties: JSONObject
    )

    /**
     * Stamps each event with the time, the signed-in user and the app, and posts batches to the
     * analytics URL that the service lookup gives.
     */
    class Adapter internal constructor(
        userConfigState: State<UserConfig>,
        private val appInfo: AppInfo,
        private val client: OkHttpClient
    ) {
        /**
         * Written by the state observer and read by toRecord, possibly on different threads.
         */
        @Volatile
        private var userInfo: UserInfo? = null

        private val userConfigObserver = stateObserver<UserConfig> { userInfo = it.userInfo }

        init {
            userConfigState.addObserver(userConfigObserver)
        }

        /**
         * Before any user config arrives, user is an empty object, because JSONObject.put with a
         * null value stores nothing.
         */
        internal fun toRecord(event: Event): JSONObject = JSONObject()
            .put("domain", event.domain)
            .put("component", event.component)
            .put("page", event.page)
            .put("action", event.action)
            .put("properties", event.properties)
            .put("timestamp", System.currentTimeMillis())
            .put("user", userInfo.let { user ->
                JSONObject()
                    .put("userUuid", user?.userUUID)
                    .put("organizationUuid", user?.organizationUUID?.toString())
            })
            .put("app", appInfo.toJson())

        /** Returns whether the collector took the batch. */
        internal fun send(records: List<JSONObject>): Boolean {
            // A failed lookup or an empty URL list returns false without making a request, so the
            // caller keeps the batch.
            val url = when (val urls = ZettleAuth.instance.getServiceUrls(SERVICE)) {
                is Result.Success -> urls.data.urls.firstOrNull()
                is Result.Failure -> null
            } ?: return false
            val body = JSONObject().put("events", JSONArray(records)).toString()
                .toRequestBody("application/json".toMediaType())
            return try {
                // use closes the response; only a 2xx status counts as taken.
                client.newCall(Request.Builder().url(url).post(body).build()).execute().use { it.isSuccessful }
            } catch (e: IOException) {
                false
            }
        }

        companion object {
            private const val SERVICE = "analytics"

            /**
             * Each adapter created here gets its own OkHttpClient.
             */
            fun create(userConfigState: State<UserConfig>, appInfo: AppInfo): Adapter =
                Adapter(userConfigState, appInfo, OkHttpClient())
        }
    }
}
