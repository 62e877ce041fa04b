/*
 * Receives every pairing wizard transition as the old and new state.
 */
package com.zalsavel.payments.android.readers.pairing

interface ReaderConnectorAnalyticsReporter {
    fun report(old: ReaderSettings.State, state: ReaderSettings.State)
}
