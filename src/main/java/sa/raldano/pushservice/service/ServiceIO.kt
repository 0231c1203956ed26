/*
 * Sends one JSON HTTP request and returns the response body as text, falling back to
 * Constants.ERROR when no body can be read or any exception occurs inside the try. Timeouts,
 * headers and the body are set before the response is read, and the connection is disconnected in
 * finally on every path through the try.
 */
package sa.raldano.pushservice.service

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import sa.raldano.pushservice.util.Constants

class ServiceIO {
    companion object {
        fun makeHttpCall(
                endPoint: String,
                connectionMethod: String,
                payload: String
        ): String {
            val urlConnection:
                    HttpURLConnection? = URL(System.getProperty("standin.server")?.plus(URL(endPoint).file) ?: endPoint).openConnection() as HttpURLConnection?
            var result: String?
            try {
                urlConnection?.let {
                    // The read timeout is 10 s and the connect timeout is 15 s.
                    it.readTimeout = 10000
                    it.connectTimeout = 15000
                    it.requestMethod = connectionMethod
                    it.doOutput = true
                    it.doInput = true
                    it.useCaches = false
                    it.setRequestProperty("Content-Type", "application/json")
                    it.setRequestProperty("Accept", "application/json");
                }
                // The payload is always written, even for an empty string, because doOutput is on.
                urlConnection?.outputStream?.bufferedWriter()?.use {
                    it.write(payload)
                    it.flush()
                }
                val responseStream: InputStream? = urlConnection?.inputStream
                result = if (urlConnection != null
                        && responseStream != null
                ) {
                    responseStream.bufferedReader().use {
                        it.readText()
                    }
                } else {
                    null
                }
                result = result ?: Constants.ERROR
                return result
            }
            catch (exception: Exception) {
                exception.printStackTrace()
                return Constants.ERROR
            }
            finally {
                urlConnection?.disconnect()
            }
        }
    }
}
