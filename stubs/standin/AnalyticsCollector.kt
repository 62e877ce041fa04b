/*
 * Stand-in: the analytics collector. Takes POSTed batches {"events": [...]} under /analytics and keeps every event
 * it receives in memory, in arrival order; nothing is forwarded or stored elsewhere.
 */
package standin

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONException
import org.json.JSONObject

class AnalyticsCollector : StandInServer.Route {
    override val prefix = "/analytics"

    private val received = mutableListOf<JSONObject>()

    /** Every event received so far. */
    val events: List<JSONObject>
        get() = synchronized(received) { received.toList() }

    override fun dispatch(request: RecordedRequest, server: StandInServer): MockResponse {
        if (request.method != "POST") return MockResponse().setResponseCode(405)
        val events = try {
            JSONObject(request.body.readUtf8()).getJSONArray("events")
        } catch (e: JSONException) {
            return MockResponse().setResponseCode(400)
        }
        synchronized(received) {
            for (i in 0 until events.length()) received += events.getJSONObject(i)
        }
        return MockResponse().setResponseCode(202)
            .setBody(JSONObject().put("accepted", events.length()).toString())
    }
}
