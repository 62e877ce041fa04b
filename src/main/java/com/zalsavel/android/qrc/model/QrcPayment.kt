/*
 * Describes a QR-code payment as a read-only Parcelable contract with nested details and
 * commission types. Only uuid and amount are non-null, and every other property, nested objects
 * included, may be absent.
 */
package com.zalsavel.android.qrc.model

import android.os.Parcelable

interface QrcPayment : Parcelable {
    val uuid: String
    val type: String?
    val receiverOrganization: String?
    val amount: Long
    val currency: String?
    val country: String?
    val referenceNumber: String?
    val details: Details?
    val createdAt: String?
    val references: BaseQrcReferences?
    val commission: Commission?

    fun toJSON(): String

    interface Details : Parcelable {
        val paypalTransactionId: String?
        val coordinates: QrcCoordinates?
    }

    /**
     * Each commission property, and the nested model, is nullable on its own, so a commission can
     * be partly filled.
     */
    interface Commission : Parcelable {
        val totalAmount: Long?
        val vatAmount: Long?
        val vatRate: Double?
        val modelId: String?
        val model: Model?

        interface Model : Parcelable {
            val fixed: Long?
            val percentage: Double?
        }
    }
}
