package io.github.zentafen.vartovyisvitla

import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Локальний журнал застосунку: кожен запис іде в logcat і, після [start], у файл
 * journal.log.
 *
 * Формат рядка — дата-час, рівень, тег, повідомлення, а за помилки — і
 * повний стек під ним.
 */
object Journal {

    private const val LOGCAT_TAG = "Vartovyi"

    @Volatile
    private var file: File? = null

    /** Коли увімкнено, пишуться й `D`-записи. */
    @Volatile
    var verbose: Boolean = false

    /** Кличеться рано, ще в [App.onCreate]; до цього записи проходять мимо файла. */
    fun start(folder: File, verbose: Boolean = false) {
        file = File(folder, "journal.log")
        Journal.verbose = verbose
    }

    fun debug(tag: String, message: String) {
        // Skipped debug records reach neither logcat nor the file.
        if (verbose) write(Log.DEBUG, "D", tag, message, null)
    }

    fun info(tag: String, message: String) = write(Log.INFO, "I", tag, message, null)

    fun warn(tag: String, message: String, error: Throwable? = null) =
        write(Log.WARN, "W", tag, message, error)

    fun error(tag: String, message: String, error: Throwable? = null) =
        write(Log.ERROR, "E", tag, message, error)

    /** Останні [limit] рядків файла журналу. */
    fun lines(limit: Int = 5000): List<String> = synchronized(this) {
        // Reads share the lock with writes, so they never see a file halfway through trimming. A
        // read failure comes back as one line instead of an exception.
        try {
            file?.takeIf { it.exists() }?.readLines()?.takeLast(limit) ?: emptyList()
        } catch (error: Exception) {
            listOf("journal cannot be read: $error")
        }
    }

    /**
     * Записує журнал у [target] під заголовком [header]. Повертає кількість
     * рядків, або -1, коли записати не вдалося. [lastHours] лишає лише рядки,
     * починаючи з першого, що не старший за стільки годин.
     */
    fun export(target: File, header: String, lastHours: Long?): Int = synchronized(this) {
        try {
            var records = file?.takeIf { it.exists() }?.readLines() ?: emptyList()
            if (lastHours != null) {
                val edge = java.time.LocalDateTime.now().minusHours(lastHours)
                // Lines without a timestamp, such as stack lines, cannot start the range but are
                // kept once it has started. If no line is recent enough, nothing is exported.
                val from = records.indexOfFirst { line -> stampOf(line)?.let { !it.isBefore(edge) } ?: false }
                records = if (from >= 0) records.drop(from) else emptyList()
            }
            // Header trailing whitespace is trimmed, then one blank line separates it from the
            // records.
            target.writeText(header.trimEnd() + "\n\n" + records.joinToString(separator = "\n", postfix = "\n"))
            records.size
        } catch (error: Exception) {
            // This goes to logcat only, not into the file being exported.
            Log.w(LOGCAT_TAG, "journal cannot be exported", error)
            -1
        }
    }

    /**
     * Час запису з початку рядка. Рік у рядку не пишеться, тож береться поточний;
     * якщо так виходить більш ніж на добу вперед, запис — з минулого року.
     */
    private fun stampOf(line: String): java.time.LocalDateTime? = try {
        val now = java.time.LocalDateTime.now()
        val recordTime = java.time.LocalDateTime.parse(
            "${now.year}-${line.take(14)}",
            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
        )
        // Example: in early January, "12-31 23:50:00" parses as the coming December 31, more than
        // a day ahead, so it is moved back one year.
        if (recordTime.isAfter(now.plusDays(1))) recordTime.minusYears(1)
        else recordTime
    } catch (_: Exception) {
        null
    }

    /** Останні [lines] рядків файла журналу одним текстом. */
    fun tail(lines: Int = 400): String = synchronized(this) {
        try {
            // Unlike lines(), a missing file ends in the catch branch and returns the error text.
            file?.readLines()?.takeLast(lines)?.joinToString("\n") ?: ""
        } catch (error: Exception) {
            "journal cannot be read: $error"
        }
    }

    private fun write(level: Int, levelTag: String, tag: String, message: String, cause: Throwable?) {
        val stack = cause?.let { StringWriter().apply { it.printStackTrace(PrintWriter(this)) }
            .toString().trimEnd() }
        val body = if (stack == null) "" else "\n$stack"
        Log.println(level, LOGCAT_TAG, "$tag: $message$body")

        // Logcat always gets the record. The file gets it only after start().
        val target = file ?: return
        synchronized(this) {
            try {
                // The size is checked before the append, so the file can pass MAX_BYTES by one
                // record. Halving counts lines, not bytes: with 1001 lines, 500 are dropped.
                if (target.length() > MAX_BYTES) {
                    // Файл завеликий — старіша половина рядків відкидається.
                    val lines = target.readLines()
                    target.writeText(lines.drop(lines.size / 2).joinToString("\n", postfix = "\n"))
                }
                target.appendText(
                    buildString {
                        append(LocalDateTime.now().format(STAMP)).append(' ').append(levelTag).append(' ')
                        append(tag).append(": ").append(message).append('\n')
                        if (stack != null) append(stack).append('\n')
                    },
                )
            } catch (error: Exception) {
                Log.w(LOGCAT_TAG, "journal file cannot be written", error)
            }
        }
    }

    /** Розмір файла, після якого він урізається вдвічі. */
    private const val MAX_BYTES = 256 * 1024

    /**
     * Fourteen characters with no year; stampOf reads exactly this prefix and supplies the year.
     */
    private val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss")
}
