/*
 * Fixed backend addresses: the HTTP and socket URLs share one host and port.
 */
package util

/** The app's settings: where its backend is. */
class AppConfig {
    val baseUrl = "http://127.0.0.1:8091"
    val apiPath = "api"
    val socketUrl = "http://127.0.0.1:8091"
}
