/*
 * Stand-in: the one loopback HTTP server under the plain stand-ins of the services the SDK talks to (sign-in service,
 * QR payment backend, analytics collector, readers service). Each stand-in is a Route that answers the requests
 * whose path it handles; nothing here is the real service.
 */
package standin

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StandInServer {
    interface Route {
        /** Path prefix this stand-in serves, e.g. "/auth". */
        val prefix: String

        fun dispatch(request: RecordedRequest, server: StandInServer): MockResponse
    }

    private val server = MockWebServer()
    val routes = mutableListOf<Route>()

    fun add(route: Route): StandInServer = apply { routes.add(route) }

    /** Loopback URL of [path] on this server, e.g. url("/qrc") = "http://127.0.0.1:PORT/qrc". */
    fun url(path: String): String = server.url(path).toString()

    fun start(): StandInServer = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path ?: "/"
                val route = routes.firstOrNull { path.startsWith(it.prefix) }
                    ?: return MockResponse().setResponseCode(404)
                return route.dispatch(request, this@StandInServer)
            }
        }
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
    }

    fun shutdown() = server.shutdown()
}
