/*
 * Creates QR code payment transactions and tracks them so that they can be failed when the user
 * signs out. start builds a transaction with a fresh time-based id, records it on the events loop
 * and sends it Start. The manager's own Start action registers the auth listener once; after that,
 * any auth update that finds the user signed out sends NotAuthenticated to every tracked
 * transaction. The list of transactions is only touched inside tasks posted to the loop.
 */
package com.zalsavel.android.qrc.transaction

import com.zalsavel.android.auth.AuthState
import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.qrc.model.QrcCheckout
import com.zalsavel.android.qrc.util.UUIDFactory
import java.util.Currency

interface QrcTransactionManager {
    /** Starts a payment of [checkout] in [currency]; [reference] is the merchant's own, to retrieve it by later. */
    fun start(checkout: QrcCheckout, currency: Currency, reference: String? = null): QrcTransaction
}

internal interface QrcTransactionManagerInternal {
    val publicApi: QrcTransactionManager

    fun action(action: Action)

    sealed class Action {
        object Start : Action()
    }

    companion object
}

internal fun QrcTransactionManagerInternal.Companion.create(
    auth: ZettleAuth,
    transactionFactory: (QrcTransactionInfoInternal) -> QrcTransactionInternal,
    loop: EventsLoop,
    log: Log
): QrcTransactionManagerInternal = QrcTransactionManagerInternalImpl(auth, transactionFactory, loop, log["QrcTransactionManager"])

/** Creates the transactions and fails those still running when the user is signed out. */
private class QrcTransactionManagerInternalImpl(
    private val auth: ZettleAuth,
    private val transactionFactory: (QrcTransactionInfoInternal) -> QrcTransactionInternal,
    private val loop: EventsLoop,
    private val logger: Log
) : QrcTransactionManagerInternal, QrcTransactionManager {
    // Finished transactions (Completed or Failed) are dropped only when the next transaction
    // starts, so until then they still receive NotAuthenticated.
    private val transactions = mutableListOf<QrcTransactionInternal>()
    // Guards the listener registration, so repeated Start actions register nothing further.
    private var started = false

    override val publicApi: QrcTransactionManager = this

    private val authStateListener: (AuthState) -> Unit = {
        loop.post {
            // Checks the current login rather than the state delivered to the listener.
            if (!auth.isLoggedIn()) {
                transactions.forEach { it.action(QrcTransactionInternal.Action.NotAuthenticated) }
            }
        }
    }

    override fun action(action: QrcTransactionManagerInternal.Action) = loop.post {
        when (action) {
            is QrcTransactionManagerInternal.Action.Start -> if (!started) {
                started = true
                auth.registerAuthStateUpdateListener(authStateListener)
            }
        }
    }

    override fun start(checkout: QrcCheckout, currency: Currency, reference: String?): QrcTransaction {
        val transaction = transactionFactory(QrcTransactionInfoInternal(UUIDFactory.createUUID1(), reference, checkout, currency))
        logger.d("Created transaction ${transaction.info.id}")
        // The add is posted to the loop, while Start below is sent at once, so the transaction may
        // be running before it is tracked.
        loop.post {
            transactions.removeAll { it.state.get().let { state -> state is QrcTransactionInternal.State.Completed || state is QrcTransactionInternal.State.Failed } }
            transactions.add(transaction)
        }
        transaction.action(QrcTransactionInternal.Action.Start)
        return transaction.publicApi
    }
}
