/*
 * Decides whether the kiosk may run, using either a server-signed phone license token or a 14-day
 * trial, and talks to a license server to activate or refresh that token. status works offline
 * from saved Prefs state: it verifies the token with an Ed25519 key and falls back to the trial
 * when the token is missing, bad or not for this phone. activate, checkNow and checkIfDue all go
 * through request. request posts JSON on a background thread, checks the signed reply against this
 * phone's fingerprint and a fresh nonce, stores the token on success, and reports back on the main
 * thread. Failure text is kept in Prefs so status can show it later.
 */
package ph.melratro.kiosk

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.TimeUnit
import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPublicKey
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec
import org.json.JSONObject

object KioskLicense {
    private const val SERVER = "https://license.example"
    /**
     * Base64 Ed25519 public key used by verifyToken; a token signed with any other key fails
     * verification.
     */
    private const val PUBLIC_KEY = "/qNv0Hi1Jp6M56BG5nBYcFWC/WVjA2L9+80X1/DaTZI="
    /**
     * Prefixed to the payload before the signature check, so a signature only verifies for bytes
     * signed under this exact prefix, including the newline.
     */
    private const val TOKEN_DOMAIN = "melratro-license-v1\n"
    /**
     * 14 × 24 × 60 × 60 × 1000 = 1,209,600,000 ms.
     */
    private const val TRIAL_MILLIS = 14L * 24 * 60 * 60 * 1000

    /**
     * active says whether the kiosk may run now, licensed says whether the answer came from a
     * phone license rather than the trial, and daysLeft is non-zero only during the trial.
     */
    data class Status(
        val active: Boolean,
        val licensed: Boolean,
        val daysLeft: Int,
        val message: String,
    )

    /**
     * May clear an unusable token and record why; that makes this and later calls fall through to
     * the trial branch.
     */
    fun status(context: Context): Status {
        val appContext = context.applicationContext
        val now = Prefs.trustedNowMillis(appContext)
        /**
         * Claims carry times in whole seconds, so the millisecond clock is divided by 1000.
         */
        val nowSeconds = now / 1000
        val token = Prefs.licenseToken(appContext)
        if (token.isNotEmpty()) {
            val claims = try {
                verifyToken(token)
            } catch (error: Exception) {
                // A token that fails signature or parsing is removed so it is not re-verified on
                // every call, and its error becomes the trial-ended message below.
                Prefs.clearLicenseToken(appContext)
                Prefs.setLicenseError(appContext, "The saved phone license could not be verified: ${error.message}")
                null
            }
            // board must equal this phone's current fingerprint, so a token from another device,
            // or one saved before the Android ID changed, is not accepted.
            if (
                claims != null &&
                claims.kind == "license" &&
                claims.type == "phone" &&
                claims.board == fingerprint(appContext)
            ) {
                return if (licenseValid(claims, nowSeconds)) {
                    val error = Prefs.licenseError(appContext)
                    // A reached check time together with a recorded error means the last server
                    // check failed while until still lies ahead, so the license is running on
                    // grace.
                    val message = if (claims.checkAt <= nowSeconds && error.isNotEmpty()) {
                        "Offline grace period. Last check: $error"
                    } else {
                        "Phone license active."
                    }
                    Status(true, true, 0, message)
                } else {
                    // licensed stays true while active is false: the token is genuine for this
                    // phone, but until or expires has passed, and only a fresh server check can
                    // restore it.
                    Status(
                        false,
                        true,
                        0,
                        "The phone license needs an internet check. Connect to the internet, then check it in admin.",
                    )
                }
            } else if (claims != null) {
                // A verified token that is the wrong kind, type or device is dropped, and the
                // server's own message is kept when it has one.
                Prefs.clearLicenseToken(appContext)
                Prefs.setLicenseError(
                    appContext,
                    claims.message.ifEmpty { "The saved license is not an active license for this phone." },
                )
            }
        }

        val start = Prefs.trialStart(appContext).coerceAtMost(now)
        /**
         * Clamped at zero so an ended trial never yields negative days.
         */
        val remaining = (start + TRIAL_MILLIS - now).coerceAtLeast(0L)
        // Rounds the remaining time up to whole days.
        val daysLeft = TimeUnit.MILLISECONDS.toDays(remaining + TimeUnit.DAYS.toMillis(1) - 1).toInt()
        /**
         * With 86,400,001 ms left, adding one day minus 1 ms and truncating gives 2 days; with
         * exactly 86,400,000 ms left it gives 1 day, and the label reads "1 day".
         */
        return if (remaining > 0) {
            Status(
                true,
                false,
                daysLeft,
                "Free trial: $daysLeft day${if (daysLeft == 1) "" else "s"} left.",
            )
        } else {
            // The last recorded license error replaces the default text, so a failed activation
            // still explains itself after the trial.
            val message = Prefs.licenseError(appContext).ifEmpty {
                "The 14-day trial has ended. Activate a phone license to continue."
            }
            Status(false, false, 0, message)
        }
    }

    /**
     * Contacts the server only when a saved token's check time has been reached; with no token, or
     * before that time, it returns without calling onResult.
     */
    fun checkIfDue(context: Context, onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        val appContext = context.applicationContext
        val token = Prefs.licenseToken(appContext)
        if (token.isEmpty()) return
        val claims = try {
            verifyToken(token)
        } catch (error: Exception) {
            Prefs.clearLicenseToken(appContext)
            Prefs.setLicenseError(appContext, "The saved phone license could not be verified: ${error.message}")
            // Here onResult runs synchronously on the caller's thread, whereas request delivers it
            // on the main thread.
            onResult(false, Prefs.licenseError(appContext))
            return
        }
        if (claims.checkAt > Prefs.trustedNowMillis(appContext) / 1000) return
        request(appContext, "/api/v1/check", JSONObject().put("token", token), onResult)
    }

    /**
     * Asks the server regardless of the token's check time; with no saved token it answers at once
     * without any network use.
     */
    fun checkNow(context: Context, onResult: (Boolean, String) -> Unit) {
        val appContext = context.applicationContext
        val token = Prefs.licenseToken(appContext)
        if (token.isEmpty()) {
            onResult(false, "Activate a phone license first.")
            return
        }
        request(appContext, "/api/v1/check", JSONObject().put("token", token), onResult)
    }

    /**
     * Code, email and TOTP are trimmed but the password is sent exactly as typed.
     */
    fun activate(
        context: Context,
        code: String,
        email: String,
        password: String,
        totp: String,
        onResult: (Boolean, String) -> Unit,
    ) {
        val appContext = context.applicationContext
        val body = JSONObject()
            .put("code", code.trim())
            .put("email", email.trim())
            .put("password", password)
            .put("totp", totp.trim())
            .put("platform", "phone")
        request(appContext, "/api/v1/activate", body, onResult)
    }

    /**
     * Adds device fields to data in place before posting, so each caller passes a freshly built
     * JSONObject.
     */
    private fun request(
        context: Context,
        path: String,
        data: JSONObject,
        onResult: (Boolean, String) -> Unit,
    ) {
        val board = fingerprint(context)
        // Without an Android ID there is nothing to bind a token to, so this fails before any
        // network use.
        if (board.isEmpty()) {
            onResult(false, "Android did not provide a device ID, so this phone cannot be licensed.")
            return
        }
        // Random nonce that the signed reply must echo back.
        val random = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // 16 random bytes become 32 lowercase hex characters; masking with 0xff makes a byte of -1
        // print as "ff" rather than a negative value.
        val nonce = random.joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
        data.put("board", board)
            .put("nonce", nonce)
            .put("label", "${Build.MANUFACTURER} ${Build.MODEL}".take(60))
            .put("version", "0.9.5")

        Thread {
            val result = try {
                val response = JSONObject(post("$SERVER$path", data.toString()))
                if (response.optBoolean("ok")) {
                    val token = response.optString("token")
                    val claims = verifyToken(token)
                    // Requiring the echoed nonce ties the reply to this request, so an older
                    // signed token for the same phone cannot stand in for it.
                    if (claims.board != board || claims.nonce != nonce) {
                        throw IllegalStateException("The license server reply did not match this phone.")
                    }
                    if (claims.kind != "license" || claims.type != "phone") {
                        Prefs.clearLicenseToken(context)
                        Pair(false, claims.message.ifEmpty { "This is not an active phone license." })
                    } else if (!licenseValid(claims, Prefs.trustedNowMillis(context) / 1000)) {
                        Pair(false, "The phone license has expired or its offline grace period has ended.")
                    } else {
                        Prefs.setLicenseToken(context, token)
                        Prefs.setLicenseError(context, "")
                        Pair(true, "Phone license active.")
                    }
                } else {
                    Pair(false, response.optString("error", "The license server refused the request."))
                }
            } catch (error: Exception) {
                Pair(false, "Could not check the phone license: ${error.message ?: "connection failed"}")
            }
            // Only failures are written to Prefs; the success path cleared the error already.
            if (!result.first) Prefs.setLicenseError(context, result.second)
            // The callback always reaches the main looper, so callers can update the UI from it
            // directly.
            Handler(Looper.getMainLooper()).post { onResult(result.first, result.second) }
        }.start()
    }

    /**
     * A non-2xx answer throws with the server's "error" field if the body is JSON carrying one,
     * otherwise with a message such as "License server returned HTTP 503."
     */
    private fun post(url: String, body: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        try {
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // errorStream can be null, and orEmpty then yields "", which fails JSON parsing below
            // and gives the generic HTTP message.
            val response = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                val message = try {
                    JSONObject(response).optString("error").ifEmpty { "License server returned HTTP $status." }
                } catch (error: Exception) {
                    "License server returned HTTP $status."
                }
                throw IllegalStateException(message)
            }
            return response
        } finally {
            // Runs on both the return and throw paths.
            connection.disconnect()
        }
    }

    /**
     * Times are Unix seconds; until bounds normal use, expires is an optional hard end, and
     * checkAt marks when a server check becomes due.
     */
    private data class Claims(
        val kind: String,
        val type: String,
        val board: String,
        val checkAt: Long,
        val until: Long,
        val expires: Long,
        val nonce: String,
        val message: String,
    )

    /**
     * Expects "payload.signature", both parts unpadded URL-safe Base64; the payload is parsed as
     * JSON only after the signature verifies.
     */
    private fun verifyToken(token: String): Claims {
        val separator = token.indexOf('.')
        /**
         * Needs a non-empty part on each side of the first dot and at most 8192 characters
         * overall.
         */
        require(separator > 0 && separator < token.lastIndex && token.length <= 8192) {
            "the signed token is malformed"
        }
        val payload = Base64.decode(token.substring(0, separator), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val signature = Base64.decode(token.substring(separator + 1), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val key = EdDSAPublicKey(EdDSAPublicKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT), EdDSANamedCurveTable.getByName("Ed25519")))
        val engine = EdDSAEngine()
        engine.initVerify(key)
        // The signature covers the domain prefix followed by the payload.
        engine.update(TOKEN_DOMAIN.toByteArray(Charsets.UTF_8))
        engine.update(payload)
        require(engine.verify(signature)) { "the signature is not valid" }
        /**
         * Absent fields become "" or 0 through optString and optLong, so a missing expires reads
         * as no hard end.
         */
        val claims = JSONObject(String(payload, Charsets.UTF_8))
        return Claims(
            kind = claims.optString("kind"),
            type = claims.optString("type"),
            board = claims.optString("board"),
            checkAt = claims.optLong("check"),
            until = claims.optLong("until"),
            expires = claims.optLong("expires"),
            nonce = claims.optString("nonce"),
            message = claims.optString("msg"),
        )
    }

    /**
     * until must be strictly later than now, while a non-zero expires is still accepted during its
     * own second. Example: with until 1000, now 999 passes and now 1000 fails.
     */
    private fun licenseValid(claims: Claims, nowSeconds: Long): Boolean =
        claims.until > nowSeconds && (claims.expires == 0L || claims.expires >= nowSeconds)

    /**
     * Produces a per-device ID without sending the raw Android ID. It trims and lowercases the ID,
     * adds a fixed prefix, hashes it with SHA-256, and writes the first 16 of the 32 digest bytes
     * as 32 hex characters.
     */
    private fun fingerprint(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.trim()
            ?.lowercase(Locale.ROOT)
            .orEmpty()
        // An empty result makes request refuse to license and makes saved-token board checks in
        // status fail.
        if (androidId.isEmpty()) return ""
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("melratro-board-v1:$androidId".toByteArray(Charsets.UTF_8))
        return digest.take(16).joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
    }
}
