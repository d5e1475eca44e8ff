/*
 * Performs blocking HTTP requests with HttpURLConnection and turns every outcome into a Response
 * instead of throwing. sync opens the connection and applies the request's settings and headers,
 * and it writes the body for non-GET methods. It then reads the status, the headers and a body
 * that may be gzip- or deflate-compressed. Failures are mapped to Result codes in the catch
 * blocks. A finally block records latencies and the network type and disconnects, and then the
 * shared observer, if one is set, receives the same Response that is returned.
 */
package com.prilerex.hivecore

import java.io.BufferedInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession
import kotlin.math.abs

object Network {
    /**
     * Callback shared by all callers of sync. It is invoked once per call on the calling thread,
     * after the response is complete, so it sees failures as well as successes.
     */
    internal var observer : ((Response) -> Unit)? = null

    /**
     * 동기화 네트워크 통신 - 백그라운드 스레드만에서만 동작 가능
     *
     * @param request 요청
     * @return Response 요청에 대한 응답
     */
    fun sync(request: Request): Response {
        // Starts as Failed, so any path that neither reaches status 200 nor enters a catch block
        // still reports failure.
        val response = Response(
            request = request,
            result = Result(Result.Code.Failed)
        )
        // The request's hash tags every log line of this call, so that logs from concurrent calls
        // can be told apart.
        val threadHash = request.hashCode()
        var connection: HttpURLConnection? = null
        var inputStream: InputStream?
        val startTime = System.nanoTime()
        // -1 means no status line has arrived yet; the finally block depends on this sentinel.
        var gotFirstByteTime = -1L
        var endTime: Long

        Logger.coreLog("Network [$threadHash] Start network sync. $request")
        try {
            val nc = URL(request.url).openConnection()
            connection = nc as HttpURLConnection
            if (connection is HttpsURLConnection) {
                // The host is accepted only if the TLS session is still valid and the platform's
                // default verifier also accepts the hostname.
                connection.hostnameVerifier =
                    HostnameVerifier { hostname: String, session: SSLSession ->
                        Logger.coreLog("Network [" + threadHash + "] " + "(" + hostname + ") " + "host verifier: " + (session.isValid))
                        return@HostnameVerifier session.isValid &&
                                HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
                    }
            }
            connection.requestMethod = request.method.value
            connection.useCaches = false
            connection.instanceFollowRedirects = true
            // Timeouts are given in seconds and converted to the milliseconds the connection
            // expects, so 30 becomes 30000.
            connection.readTimeout = request.readTimeoutSeconds * 1000
            connection.connectTimeout = request.connectTimeoutSeconds * 1000
            // Custom headers are set first; the addRequestProperty calls below append rather than
            // replace, so a Content-Type in request.header would be sent together with the one
            // from contentType.
            request.header.forEach { (key, value) ->
                connection.setRequestProperty(key, value)
            }
            connection.addRequestProperty("Content-Type", request.contentType.value)
            connection.addRequestProperty("Connection", "close")
            connection.addRequestProperty("HiveCore-Agent", "Hive_Core_v22.0.4")
            when (request.method) {
                Request.MethodType.GET -> {
                    connection.doOutput = false
                }

                else -> {
                    // Must be set before outputStream is opened; it sends a Content-Length equal
                    // to the body size instead of buffering the body.
                    connection.setFixedLengthStreamingMode(request.body.size)
                    connection.doOutput = true
                    connection.outputStream.use { os ->
                        os.write(request.body)
                        os.flush()
                    }
                }
            }
            connection.connect()
            // Reading responseCode completes the exchange, so the first-byte timestamp is taken
            // right after it.
            response.httpStatusCode = connection.responseCode
            response.result.message = connection.responseMessage
            gotFirstByteTime = System.nanoTime()
            Logger.coreLog("Network [$threadHash] response [HttpStatusCode] : " + response.httpStatusCode + " [Message] : " + response.result.message)
            // Only exactly 200 counts as success; other 2xx codes such as 204 keep Failed even
            // though content is still read.
            if(response.httpStatusCode==200){
                response.result.code = Result.Code.Success
            }
            val headerBuilder = StringBuffer()
            // Only the first value of each header is kept. The null key, which HttpURLConnection
            // uses for the status line, is logged but not stored.
            connection.headerFields.forEach { (key, value) ->
                if (key != null) {
                    response.header[key] = value[0]
                }
                headerBuilder.append("\n [" + key + "] = [" + value[0] + "]")
            }
            Logger.coreLog("Network [$threadHash] response [Header Fields] : $headerBuilder")
            Logger.coreLog("Network [$threadHash] response [Content Encoding Type] : " + connection.contentEncoding)
            // connection.inputStream throws for error statuses, so the fallback reads errorStream.
            // That stream is not decompressed and may be null, which leaves content null.
            inputStream = runCatching {
                when {
                    connection.contentEncoding.equals("gzip", true) -> {
                        GZIPInputStream(connection.inputStream)
                    }
                    connection.contentEncoding.equals("deflate", true) -> {
                        InflaterInputStream(connection.inputStream, Inflater(false))
                    }
                    else -> {
                        connection.inputStream
                    }
                }
            }.getOrElse {
                Logger.coreLog("Network [$threadHash] response [ErrorStream] : $it")
                connection.errorStream
            }

            // An 8 KiB buffer is added unless the stream is already buffered; use closes it after
            // readBytes.
            val bufStream: BufferedInputStream? = if (inputStream is BufferedInputStream)
                inputStream
            else
                inputStream?.let { BufferedInputStream(it, 8 * 1024) }

            val content = bufStream?.use {
                it.readBytes()
            }
            // The body is decoded as UTF-8 only for the log, and only for text/plain, text/html or
            // json types; response.content always receives the raw bytes.
            val message = if (connection.contentType != null) {
                when {
                    connection.contentType.contains("text/plain", true)
                            || connection.contentType.contains("text/html", true)
                            || connection.contentType.contains("json", true)
                    -> content?.toString(Charsets.UTF_8)
                    else -> "Can't human-readable content type: " + connection.contentType
                } ?: "No Content Type"

            } else {
                "No Content Type"
            }
            Logger.coreLog("Network [$threadHash] response [Content] : \n$message")
            response.content = content

        } catch (e: IllegalArgumentException) {
            val message = "Network [" + threadHash + "] IllegalArgumentException" + "(" + request.url + ") : " + e
            response.result.code = Result.Code.InvalidParameters
            response.result.message = message
            Logger.coreLog(message, Logger.LogType.Error)
        } catch (e: MalformedURLException) {
            val message = "Network [" + threadHash + "] Invalid Url" + "(" + request.url + ") : " + e
            response.result.code = Result.Code.InvalidParameters
            response.result.message = message
            Logger.coreLog(message, Logger.LogType.Error)
        } catch (e: SocketTimeoutException) {
            val message = "Network [" + threadHash + "] SocketTimeoutException" + "(" + request.url + ") : " + e
            response.result.code = Result.Code.Timeout
            response.result.message = message
            Logger.coreLog(message, Logger.LogType.Error)
        } catch (e: Exception) {
            val message = "Network [" + threadHash + "] Exception" + "(" + request.url + ") : " + e
            response.result.code = Result.Code.Unknown
            response.result.message += "\n $message"
            Logger.coreLog(message, Logger.LogType.Error)
        } catch (e: Throwable) {
            val message = "Network [" + threadHash + "] Throwable" + "(" + request.url + ") : " + e
            response.result.code = Result.Code.Unknown
            response.result.message += "\n $message"
            Logger.coreLog(message, Logger.LogType.Error)
        } finally {
            endTime = System.nanoTime()
            if (gotFirstByteTime == -1L) {
                gotFirstByteTime = endTime
            }
            // If no status was received, gotFirstByteTime equals endTime, so connectLatency covers
            // the whole call and transportLatency is 0. With the first byte at 120 ms and the end
            // at 150 ms, the values are 120, 30 and 150.
            response.connectLatency = elapsedMilliTime(startTime, gotFirstByteTime)
            response.transportLatency = elapsedMilliTime(gotFirstByteTime, endTime)
            response.responseLatency = elapsedMilliTime(startTime, endTime)

            response.networkType = Platform.readNetworkType()
            // Errors from disconnect are ignored, so they cannot replace the result that has
            // already been built.
            try {
                connection?.disconnect()
            } catch (e: Exception) {
                // do nothing
            }
        }
        Logger.coreLog("Network [$threadHash] network connectLatency: ${response.connectLatency} ms.")
        Logger.coreLog("Network [$threadHash] network transportLatency: ${response.transportLatency} ms.")
        Logger.coreLog("Network [$threadHash] network sync ended. It took ${response.responseLatency} ms.")

        observer?.invoke(response)
        return response
    }

    /**
     * abs keeps the result non-negative in either argument order. Integer division truncates, so
     * 1999999 ns gives 1 ms.
     */
    private fun elapsedMilliTime(t0: Long, t1: Long = System.nanoTime()): Long {
        return abs(t1 - t0) / 1000000L
    }
}
