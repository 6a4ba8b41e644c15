/*
 * Marks an integration as available or not configured, with detail text.
 */
package com.renbebex.data

sealed interface IntegrationState {
    data class Available(val detail: String) : IntegrationState
    data class NotConfigured(val detail: String) : IntegrationState
}
