package com.renbebex.data

/**
 * The JVM system property renbebex.server (such as http://127.0.0.1:3000) points every server
 * address at one host, for the tests and the start command; unset, each address stays as written.
 */
internal fun serverAddress(written: String): String = System.getProperty("renbebex.server") ?: written
