package com.renbebex.testing

import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/**
 * Starts the game servers' stand-in (stubs/game-server/server.js, after `npm ci` there) once per
 * test JVM, with short match timers, and points every server address of the app at it through the
 * system property renbebex.server; a shutdown hook stops it. Call [ensureStarted] (or use this
 * object as a `@get:Rule(order = 0)`) before the app's classes that read the address load. A
 * renbebex.server that is already set (an outside server, or another Robolectric sandbox's start)
 * is used as it is.
 */
object GameServerStub : TestRule {
    const val PROPERTY = "renbebex.server"
    const val QUESTION_SECONDS = 3
    const val PREPARING_STEP_MS = 150
    const val RESULT_REVEAL_MS = 300

    /** Returns the stand-in's address, such as http://127.0.0.1:40123. */
    fun ensureStarted(): String = synchronized(System.getProperties()) {
        System.getProperty(PROPERTY) ?: start().also { System.setProperty(PROPERTY, it) }
    }

    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() {
            ensureStarted()
            base.evaluate()
        }
    }

    private fun start(): String {
        val builder = ProcessBuilder("node", "server.js")
            .directory(File("stubs/game-server").absoluteFile)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
        builder.environment() += mapOf(
            "PORT" to "0",
            "QUESTION_SECONDS" to "$QUESTION_SECONDS",
            "PREPARING_STEP_MS" to "$PREPARING_STEP_MS",
            "RESULT_REVEAL_MS" to "$RESULT_REVEAL_MS",
        )
        val process = builder.start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy(); process.waitFor(2, TimeUnit.SECONDS) })
        val output = process.inputStream.bufferedReader()
        val port = generateSequence(output::readLine).firstNotNullOfOrNull { line ->
            line.removePrefix("LISTENING ").takeIf { it != line }?.trim()
        } ?: error("The game-server stand-in stopped before listening (exit ${process.waitFor()}).")
        // Keeps reading so the stand-in never blocks on a full pipe.
        thread(isDaemon = true, name = "game-server-stub-output") { output.forEachLine { } }
        return "http://127.0.0.1:$port"
    }
}
