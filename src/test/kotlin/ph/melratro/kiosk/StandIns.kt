package ph.melratro.kiosk

import java.io.Closeable
import java.io.File
import java.util.Collections

/** A stand-in of stubs/ run as its own process; [lines] is what it has printed. */
open class StandIn(vararg command: String) : Closeable {
    val process: Process = ProcessBuilder(*command).redirectErrorStream(true).start()
    val lines: MutableList<String> = Collections.synchronizedList(ArrayList())

    init {
        Thread { process.inputStream.bufferedReader().forEachLine { lines += it } }.apply { isDaemon = true }.start()
    }

    /** The last line so far, from line [from] on, that matches [pattern]; waits up to 15 s for one. */
    fun await(pattern: String, from: Int = 0): MatchResult {
        val regex = Regex(pattern)
        repeat(750) {
            synchronized(lines) { lines.drop(from).lastOrNull { regex.containsMatchIn(it) } }?.let { return regex.find(it)!! }
            Thread.sleep(20)
        }
        throw AssertionError("no line like '$pattern' in $lines")
    }

    fun command(line: String) = process.outputStream.run { write("$line\n".toByteArray()); flush() }

    override fun close() = process.destroy()
}

/** The vendo box stand-in, on a port of its own. */
class Vendo : StandIn("python3", "-u", "stubs/vendo_box.py", "--port", "0") {
    val url = await("at (http://\\S+)").groupValues[1]
    val code get() = await("Pairing code: (\\d+)").groupValues[1]
}

/** The update and licence server stand-ins, started once for the whole run (port 443). */
object Servers {
    /** The folder of kiosk files that the update stand-in hosts. */
    val updates = File(System.getenv("STUBS_DIR") ?: "target/stubs", "updates")

    fun start() {
        if (System.getProperty("melratro.servers") != null) return
        updates.mkdirs()
        val servers = StandIn("python3", "-u", "stubs/servers.py", "--dir", updates.parent, "--files", updates.path)
        servers.await("Stand-ins ready")
        Runtime.getRuntime().addShutdownHook(Thread { servers.close() })
        System.setProperty("melratro.servers", "on")
    }
}
