/*
 * Stand-in: the readers service (the SDK's NetworkClientImpl posts JSON and uploads files to it). It records every
 * request that arrives and answers with what it recorded; nothing more.
 */
package standin

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

class ReadersService : StandInServer.Route {
    override val prefix = "/readers"

    class Received(val method: String, val path: String, val contentType: String?, val body: ByteArray)

    val received = CopyOnWriteArrayList<Received>()

    override fun dispatch(request: RecordedRequest, server: StandInServer): MockResponse {
        val body = request.body.readByteArray()
        received += Received(request.method ?: "", request.path ?: "", request.getHeader("Content-Type"), body)
        return MockResponse()
            .setHeader("Content-Type", "application/json")
            .setBody(JSONObject().put("received", received.size).put("bytes", body.size).toString())
    }
}
