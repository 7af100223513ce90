package ph.melratro.kiosk

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Talks to the paired Wi-Fi coin vendo: HTTP with JSON to Prefs.vendoUrl, naming this phone by
 * its paired id and secret and keeping the vendo's portal session cookie. Each call runs on a
 * background thread and answers on the main looper.
 */
object VendoClient {
    /** The phone's portal session on the vendo: state such as "active" or "paused". */
    data class Session(val state: String, val secondsLeft: Int)

    /** The vendo's coin window: pesos inserted so far, the minutes they buy and each coin. */
    data class Coin(val open: Boolean, val secondsLeft: Int, val total: Int, val minutes: Int, val coins: List<Int>)

    /** What the vendo reported, or the error that kept it from answering. */
    data class State(val session: Session?, val coin: Coin?, val error: String?)

    /** Pairs with the vendo at url using the code it shows; stores the phone id, secret and box. */
    fun pair(context: Context, url: String, code: String, onResult: (Boolean, String) -> Unit) {
        val app = context.applicationContext
        val base = url.trim().trimEnd('/').let { if ("://" in it) it else "http://$it" }
        val body = JSONObject().put("code", code.trim()).put("label", "${Build.MANUFACTURER} ${Build.MODEL}".take(60))
        send(app, "/api/pair", body, base, onResult) { r ->
            val box = r.optString("box")
            Prefs.setPaired(app, base, r.getString("phone_id"), r.getString("secret"), box)
            "Paired with $box."
        }
    }

    /** Reports that this phone is alive, and whether its screen is on. */
    fun heartbeat(context: Context, screenOn: Boolean = true, onResult: (Boolean, String) -> Unit) =
        send(context.applicationContext, "/api/heartbeat", JSONObject().put("screen_on", screenOn), null, onResult) { "OK" }

    /** Asks the vendo to open its coin window; answers with the window's seconds. */
    fun openCoin(context: Context, onResult: (Boolean, String, Int) -> Unit) {
        var seconds = 0
        send(context.applicationContext, "/api/coin/open", JSONObject(), null, { ok, msg -> onResult(ok, msg, seconds) }) { r ->
            seconds = r.optInt("seconds"); "The coin box is open."
        }
    }

    /** Closes the coin window; the vendo credits what was inserted. */
    fun closeCoin(context: Context, onResult: (Boolean, String) -> Unit) =
        send(context.applicationContext, "/api/coin/close", JSONObject(), null, onResult) { "The coin box is closed." }

    /** Resumes a paused portal session. */
    fun resume(context: Context, onResult: (Boolean, String) -> Unit) =
        send(context.applicationContext, "/api/resume", JSONObject(), null, onResult) { "Connection resumed." }

    /** Reads the portal session and the coin window. */
    fun state(context: Context, onResult: (State) -> Unit) {
        var state = State(null, null, null)
        send(context.applicationContext, "/api/state", JSONObject(), null, { ok, msg ->
            onResult(if (ok) state else State(null, null, msg))
        }) { r ->
            val s = r.optJSONObject("session")
            val c = r.optJSONObject("coin")
            state = State(
                s?.let { Session(it.optString("state"), it.optInt("seconds_left")) },
                c?.let {
                    val coins = it.optJSONArray("coins")
                    Coin(it.optBoolean("open"), it.optInt("seconds_left"), it.optInt("total"), it.optInt("minutes"),
                        List(coins?.length() ?: 0) { i -> coins!!.getInt(i) })
                },
                null,
            )
            "OK"
        }
    }

    /**
     * Posts body (with this phone's id and secret) to the vendo and hands the answer to read,
     * whose text is the success message; any failure gives false with a readable message.
     */
    private fun send(
        app: Context, path: String, body: JSONObject, base: String?,
        onResult: (Boolean, String) -> Unit, read: (JSONObject) -> String,
    ) {
        Thread {
            val result = try {
                val url = base ?: Prefs.vendoUrl(app).ifEmpty { throw IllegalStateException("no vendo is paired") }
                body.put("phone_id", Prefs.phoneId(app)).put("secret", Prefs.phoneSecret(app))
                Pair(true, read(post(app, url + path, body.toString())))
            } catch (e: Exception) {
                Pair(false, e.message ?: e.javaClass.simpleName)
            }
            Handler(Looper.getMainLooper()).post { onResult(result.first, result.second) }
        }.start()
    }

    private fun post(app: Context, url: String, body: String): JSONObject {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.connectTimeout = 5000
        c.readTimeout = 8000
        c.setRequestProperty("Content-Type", "application/json")
        val cookie = Prefs.portalCookie(app)
        if (cookie.isNotEmpty()) c.setRequestProperty("Cookie", cookie)
        try {
            c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val status = c.responseCode
            c.getHeaderField("Set-Cookie")?.let { Prefs.setPortalCookie(app, it.substringBefore(';')) }
            val text = (if (status in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val json = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
            if (status !in 200..299) throw IllegalStateException(json.optString("error").ifEmpty { "the vendo answered HTTP $status" })
            return json
        } finally {
            c.disconnect()
        }
    }
}
