package ph.melratro.kiosk

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Updates this app straight from the download server: it checks the server
 * for a newer version and, if one is found, downloads it and installs it
 * through PackageInstaller in the background.
 */
object UpdateManager {

    const val BASE = "https://updates.example"
    private const val APK_FILE = "kiosk-update.apk"
    private const val ACTION_RESULT = "ph.melratro.kiosk.INSTALL_RESULT"

    @Volatile private var busy = false

    /**
     * Runs one update check on a background thread, stores the outcome with
     * [Prefs.setLastUpdateResult] and reports it on the main thread via
     * [onResult].
     */
    fun checkAndUpdate(context: Context, onResult: (String) -> Unit) {
        if (busy) {
            onResult("Already checking…")
            return
        }
        busy = true
        val app = context.applicationContext
        Thread {
            val msg = try {
                run(app)
            } catch (e: Exception) {
                "Update check failed: ${e.message ?: e.javaClass.simpleName}"
            }
            busy = false
            Prefs.setLastUpdateResult(app, msg)
            Handler(Looper.getMainLooper()).post { onResult(msg) }
        }.start()
    }

    /**
     * Compares the version on the server against the running app and, if it
     * is newer, downloads and installs it. Returns a human-readable line
     * describing the outcome.
     */
    private fun run(context: Context): String {
        // 1. Is there a kiosk update at all?
        val info = httpGetString("$BASE/download/kiosk/info")
            ?: return "Can't reach the update server."
        val j = JSONObject(info)
        if (!j.optBoolean("available", false)) {
            return "No kiosk app is hosted on the server yet."
        }
        val serverVer = j.optString("version", "")
        val myVer = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            ?: BuildConfig.VERSION_NAME
        if (serverVer.isEmpty()) {
            // Without a server version there is nothing to compare against.
            return "The server's kiosk file has no version in its name (expected Example-Kiosk-X.Y.Z.apk)."
        }
        // 2. Up-to-date means same version or newer; only download when the
        //    server has something strictly newer.
        val cmp = compareVersions(serverVer, myVer)
        if (cmp == 0) return "Up to date — version $myVer."
        if (cmp < 0) return "Up to date — version $myVer (the server has an older one, $serverVer)."
        // 3. Download.
        val dest = File(context.cacheDir, APK_FILE)
        if (!download("$BASE/download/kiosk", dest)) {
            return "Could not download version $serverVer."
        }
        try {
            // 4. Only reinstall when the download really IS a newer build of
            //    this app, signed with the same key.
            checkApk(context, dest)?.let { return it }
            installSilently(context, dest)
        } catch (e: Exception) {
            dest.delete()
            throw e
        }
        return "Installing version $serverVer"
    }

    /**
     * Null when [file] is fit to install over this app; otherwise a
     * human-readable reason (the file is deleted on every rejection).
     */
    private fun checkApk(context: Context, file: File): String? {
        val pm = context.packageManager
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
                    else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        fun reject(msg: String): String {
            file.delete()
            return msg
        }
        val apk = pm.getPackageArchiveInfo(file.path, flags)
            ?: return reject("The downloaded file is not a valid app (damaged download?).")
        val mine = pm.getPackageInfo(context.packageName, flags)
        if (apk.packageName != context.packageName) {
            return reject("The server's app is ${apk.packageName}, not this kiosk.")
        }
        // A downloaded APK with the same versionCode is NOT an update.
        val apkCode = versionCode(apk)
        val myCode = versionCode(mine)
        if (apkCode <= myCode) {
            return reject(
                "The server's app (${apk.versionName}, build $apkCode) is not newer " +
                    "than this one (${mine.versionName}, build $myCode). " +
                    "Raise versionCode when you build a new version.")
        }
        val apkKeys = signerHashes(apk)
        val myKeys = signerHashes(mine)
        if (apkKeys.isNotEmpty() && myKeys.isNotEmpty() && apkKeys.intersect(myKeys).isEmpty()) {
            return reject("The server's app is signed with a different key than this kiosk, "
                + "so Android will not update it. Build it with the stable kiosk key, " +
                "or re-install this phone once.")
        }
        return null
    }

    private fun versionCode(p: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= 28) p.longVersionCode
        else @Suppress("DEPRECATION") p.versionCode.toLong()

    private fun signerHashes(p: PackageInfo): Set<String> {
        val sigs = (if (Build.VERSION.SDK_INT >= 28) {
            val si = p.signingInfo
            if (si == null) return emptySet()
            if (si.hasMultipleSigners()) si.apkContentsSigners else si.signingCertificateHistory
        } else {
            @Suppress("DEPRECATION") p.signatures
        }) ?: return emptySet()
        val md = MessageDigest.getInstance("SHA-256")
        return sigs.map { s ->
            md.digest(s.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }.toSet()
    }

    /** "1.0.2" vs "1.0.1" → 1. Compares dotted numeric segments left to right. */
    fun compareVersions(a: String, b: String): Int {
        val pa = a.split('.').map { it.toIntOrNull() ?: 0 }
        val pb = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val x = pa.getOrElse(i) { 0 }
            val y = pb.getOrElse(i) { 0 }
            if (x != y) return x.compareTo(y)
        }
        return 0
    }

    private fun installSilently(context: Context, file: File) {
        val pi = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        )
        params.setAppPackageName(context.packageName)
        val sessionId = pi.createSession(params)
        pi.openSession(sessionId).use { session ->
            session.openWrite("kiosk.apk", 0, file.length()).use { out ->
                file.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            file.delete()
            // Android reports the outcome through the commit callback's
            // intent, including STATUS_PENDING_USER_ACTION when the user has
            // to confirm, and the final STATUS_SUCCESS / STATUS_FAILURE_*.
            // FLAG_MUTABLE lets the installer add its status extras. The
            // receiver unregisters itself on any final status.
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) {
                    val status = i.getIntExtra(PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE)
                    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        // Still open — the user is being asked for permission.
                        val confirm = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                        if (confirm != null) {
                            try { c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
                        }
                        return
                    }
                    try { c.unregisterReceiver(this) } catch (_: Exception) {}
                    val msg = if (status == PackageInstaller.STATUS_SUCCESS) "Update installed."
                    else {
                        val why = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
                        "Update failed: ${installError(status)}" +
                            if (why.isNotEmpty()) " ($why)" else ""
                    }
                    Prefs.setLastUpdateResult(c, msg)
                    if (status != PackageInstaller.STATUS_SUCCESS) {
                        Toast.makeText(c, msg, Toast.LENGTH_LONG).show()
                    }
                }
            }
            val filter = IntentFilter(ACTION_RESULT)
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
            val intent = Intent(ACTION_RESULT).setPackage(context.packageName)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            val pending = PendingIntent.getBroadcast(context, sessionId, intent, flags)
            session.commit(pending.intentSender)
        }
    }

    /** Plain-words reason for a PackageInstaller failure status. */
    internal fun installError(status: Int): String = when (status) {
        PackageInstaller.STATUS_FAILURE_BLOCKED ->
            "Android blocked the install"
        PackageInstaller.STATUS_FAILURE_ABORTED -> "the install was cancelled"
        PackageInstaller.STATUS_FAILURE_INVALID -> "the file is not a valid app"
        PackageInstaller.STATUS_FAILURE_CONFLICT ->
            "it conflicts with the installed app (different signing key or older version)"
        PackageInstaller.STATUS_FAILURE_STORAGE -> "not enough storage on the phone"
        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
            "it is not compatible with this phone"
        else -> "Android could not install it"
    }

    private fun httpGetString(url: String): String? {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 8000
        c.readTimeout = 8000
        return try {
            if (c.responseCode != 200) null else c.inputStream.bufferedReader().readText()
        } finally { c.disconnect() }
    }

    private fun download(url: String, dest: File): Boolean {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 8000
        c.readTimeout = 30000
        return try {
            if (c.responseCode != 200) false
            else { c.inputStream.use { input -> dest.outputStream().use { input.copyTo(it) } }
                   dest.length() > 0 }
        } finally { c.disconnect() }
    }
}
