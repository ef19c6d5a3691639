/*
 * Stand-in server for the outside HTTPS hosts that the app names (the downloader APIs, the fallback
 * server, the app's API, the media and thumbnail URLs), which can't be reached here. It listens on
 * 127.0.0.1 as an HTTPS proxy: the JVM is pointed at it by settings alone (https.proxyHost/Port and a
 * trust store holding the certificate it makes for itself), so the app's URLs and client stay as
 * written. Each answer is computed from its request.
 */
package com.belnetro.youtsana.host

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object StandInServer {
    const val MEDIA = "https://media.example"
    private val HOSTS = listOf("media.example", "app-api.example", "all-media-downloader1.p.rapidapi.com",
        "socialmedia2.rear.cloud", "facebook-reel-and-video-downloader.p.rapidapi.com")

    /** The bodies of the download events posted to the app's API (action=track_download). */
    val downloadEvents = CopyOnWriteArrayList<String>()

    /** A test's own answer to action=init; null answers from init.json beside this file. */
    @Volatile
    var initConfig: String? = null

    private var server: MockWebServer? = null

    /** Starts the server once per JVM, before anything opens a TLS connection. */
    @Synchronized
    fun start() {
        if (server != null) return
        val certificate = HeldCertificate.Builder().commonName("stand-in").apply { HOSTS.forEach { addSubjectAlternativeName(it) } }.build()
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("stand-in", certificate.certificate)
        }
        val file = File.createTempFile("stand-in", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, "stand-in".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                // Every connection starts with the client's CONNECT to the host it wants.
                override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
                override fun dispatch(request: RecordedRequest) =
                    if (request.method == "CONNECT") MockResponse() else answer(request)
            }
            protocols = listOf(Protocol.HTTP_1_1)
            useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", server!!.port.toString())
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val host = request.getHeader("Host").orEmpty().substringBefore(":")
        val path = request.path.orEmpty()
        val body = request.body.readUtf8().let { if (it.startsWith("{")) JSONObject(it) else JSONObject() }
        return when (host) {
            "media.example" -> if (path.startsWith("/gone/")) MockResponse().setResponseCode(404) else media(path)
            "all-media-downloader1.p.rapidapi.com" -> json(allMedia(body.optString("url")))
            "socialmedia2.rear.cloud" -> json(tiktokMedia(body.optString("url"))
                ?.let { JSONObject().put("success", true).put("data", JSONObject().put("url", it)) }
                ?: JSONObject().put("success", false))
            "facebook-reel-and-video-downloader.p.rapidapi.com" -> json(facebook(body.optString("video_link")))
            "app-api.example" -> when (request.requestUrl?.queryParameter("action")) {
                "init" -> MockResponse().setHeader("Content-Type", "application/json")
                    .setBody(initConfig ?: StandInServer::class.java.getResource("init.json")!!.readText())
                "track_download" -> {
                    downloadEvents.add(body.toString())
                    json(JSONObject().put("status", true))
                }
                else -> MockResponse().setResponseCode(400)
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun json(value: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(value.toString())

    private fun linkHost(link: String) = link.toHttpUrlOrNull()?.host.orEmpty()

    /** The TikTok media URL derived from a link whose host is tiktok.com, else null. */
    private fun tiktokMedia(link: String): String? {
        val host = linkHost(link)
        return if (host == "tiktok.com" || host.endsWith(".tiktok.com")) "$MEDIA/tiktok/${key(link)}.mp4" else null
    }

    /**
     * The first downloader API serves only links naming a video number (.../video/123); the number
     * modulo 3 picks which of its three answer shapes comes back.
     */
    private fun allMedia(link: String): JSONObject {
        val media = tiktokMedia(link)
        val number = Regex("/video/(\\d+)").find(link)?.groupValues?.get(1)?.toBigInteger()
        if (media == null || number == null) return JSONObject().put("error", "Unsupported link")
        return when (number.mod(3.toBigInteger()).toInt()) {
            0 -> JSONObject().put("url", media)
            1 -> JSONObject().put("urls", JSONArray().put(JSONObject().put("url", media)))
            else -> JSONObject().put("medias", JSONArray()
                .put(JSONObject().put("type", "audio").put("url", media.replace(".mp4", ".mp3")))
                .put(JSONObject().put("type", "video").put("url", media)))
        }
    }

    private fun facebook(link: String): JSONObject {
        val host = linkHost(link)
        if (host != "fb.watch" && host != "facebook.com" && !host.endsWith(".facebook.com")) return JSONObject().put("status", false)
        val media = "$MEDIA/fb/${key(link)}"
        return JSONObject().put("status", true).put("links", JSONObject()
            .put("Download High Quality", "$media-hd.mp4").put("Download Low Quality", "$media-sd.mp4"))
    }

    private fun key(link: String) = link.substringAfter("://").replace(Regex("[^A-Za-z0-9]+"), "_").trim('_')

    private fun isImage(path: String) = path.endsWith(".png") || path.endsWith(".jpg")

    private fun media(path: String) = MockResponse().setHeader("Content-Type", if (isImage(path)) "image/png" else "audio/wav")
        .setBody(Buffer().write(mediaBytes(path)))

    /** The bytes served for a media path: a solid-colour PNG for images, else a two-second WAV tone. */
    fun mediaBytes(path: String): ByteArray {
        val seed = abs(path.hashCode())
        if (isImage(path)) {
            val image = BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply { color = Color(seed and 0xFFFFFF); fillRect(0, 0, 64, 36); dispose() }
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }
        val rate = 8000
        val samples = rate * 2
        val hertz = 220 + seed % 660
        val wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        wav.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) wav.putShort((sin(2 * PI * hertz * i / rate) * 8000).toInt().toShort())
        return wav.array()
    }
}
