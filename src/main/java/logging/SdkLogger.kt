/*
 * Keeps one shared log sink whose settings are applied by init and cleared by shutdown. init,
 * shutdown and the file step in write all lock the same object, so the writer cannot be closed or
 * replaced while a line is being written. Every public log method ends in write, which prints to
 * logcat when asked and then appends a timestamped line if a writer is open.
 */
package logging

import android.content.Context
import android.util.Log
import com.rennodor.partner.ble.sdk.api.model.SdkInitConfig
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * SDK log sink: logcat when the config enables console logging, and a file under
 * LogConfig.logDirectory when it enables file logging. The "WithConsole" forms always reach logcat.
 */
object SdkLogger {
    /**
     * Volatile because write reads it outside the lock that init and shutdown hold when they set
     * it.
     */
    @Volatile
    var consoleLogEnabled: Boolean = false
        private set

    private var writer: PrintWriter? = null
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    @Synchronized
    fun init(context: Context, config: SdkInitConfig) {
        // Closing first means a second init releases the previous file, and leaves no writer if
        // file logging is now off.
        closeWriter()
        val logConfig = config.logConfig
        consoleLogEnabled = logConfig.enableConsoleLog
        if (logConfig.enableFileLog) {
            val dir = logConfig.logDirectory ?: File(context.filesDir, "crs_partner_ble_sdk/logs")
            // If the directory or file cannot be opened, the error goes to logcat and writer stays
            // null, so only file output is lost.
            writer = runCatching {
                dir.mkdirs()
                // Append mode keeps earlier logs, and autoflush flushes after each println.
                PrintWriter(FileWriter(File(dir, "crs_partner_ble_sdk.log"), true), true)
            }.onFailure { Log.e("SdkLogger", "open log file failed", it) }.getOrNull()
        }
    }

    @Synchronized
    fun shutdown() {
        closeWriter()
        consoleLogEnabled = false
    }

    fun logInfo(tag: String, msg: String) = write(Log.INFO, tag, msg, null, consoleLogEnabled)

    fun logError(tag: String, msg: String) = write(Log.ERROR, tag, msg, null, consoleLogEnabled)

    fun logError(tag: String, msg: String, t: Throwable) = write(Log.ERROR, tag, msg, t, consoleLogEnabled)

    fun logErrorWithCause(tag: String, msg: String, t: Throwable) = logError(tag, msg, t)

    fun infoWithConsole(tag: String, msg: String) = write(Log.INFO, tag, msg, null, true)

    fun errorWithConsole(tag: String, msg: String) = write(Log.ERROR, tag, msg, null, true)

    fun logI(tag: String, msg: String) = logInfo(tag, msg)

    fun logE(tag: String, msg: String) = logError(tag, msg)

    fun logWithCause(tag: String, msg: String, t: Throwable) = logError(tag, msg, t)

    private fun write(priority: Int, tag: String, msg: String, t: Throwable?, console: Boolean) {
        val text = if (t == null) msg else "$msg\n${Log.getStackTraceString(t)}"
        if (console) {
            Log.println(priority, tag, text)
        }
        synchronized(this) {
            // SimpleDateFormat is not thread-safe, so it is used inside the lock. Only ERROR is
            // marked E and every other priority is marked I: an error with tag Ble and message x
            // becomes the time followed by "E/Ble: x".
            writer?.println("${timeFormat.format(Date())} ${if (priority == Log.ERROR) "E" else "I"}/$tag: $text")
        }
    }

    private fun closeWriter() {
        writer?.close()
        writer = null
    }
}
