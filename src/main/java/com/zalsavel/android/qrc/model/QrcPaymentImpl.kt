/*
 * Implements the payment model and its commission parts as Parcelables. A payment parcels only its
 * JSON string and is rebuilt on the other side by parsing that string again with toQrcPayment, so
 * it survives a parcel only as far as that parser reads it. References travel as a string map. The
 * commission and its model write nullable numbers with writeValue, which keeps null apart from
 * zero, and each creator reads fields back in the order they were written.
 */
package com.zalsavel.android.qrc.model

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/** [payload] is the JSON the payment was read from; it is what [toJSON] returns and what a parcel carries. */
class QrcPaymentImpl(
    private val payload: String,
    override val type: String?,
    override val uuid: String,
    override val receiverOrganization: String?,
    override val amount: Long,
    override val currency: String?,
    override val country: String?,
    override val referenceNumber: String?,
    override val createdAt: String?,
    override val references: BaseQrcReferences?,
    override val commission: QrcPayment.Commission?,
    override val details: QrcPayment.Details?
) : QrcPayment {

    /**
     * Returns the stored text as given, not JSON rebuilt from the properties.
     */
    override fun toJSON(): String = payload

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(payload)

    /**
     * The creator is typed to the QrcPayment interface, so unparcelling yields whatever
     * toQrcPayment builds; readString()!! throws if the parcel holds a null string at that
     * position.
     */
    companion object CREATOR : Parcelable.Creator<QrcPayment> {
        override fun createFromParcel(source: Parcel) = JSONObject(source.readString()!!).toQrcPayment()

        override fun newArray(size: Int): Array<QrcPayment?> = arrayOfNulls(size)
    }
}

interface BaseQrcReferences : Parcelable {
    val references: Map<String, String>
}

class QrcReferencesInternal(override val references: Map<String, String>) : BaseQrcReferences {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeMap(references)

    companion object CREATOR : Parcelable.Creator<QrcReferencesInternal> {
        // Rebuilt into a HashMap, so the entry order of the map that was written is not kept.
        override fun createFromParcel(source: Parcel) = QrcReferencesInternal(
            HashMap<String, String>().apply { source.readMap(this, String::class.java.classLoader) }
        )

        override fun newArray(size: Int): Array<QrcReferencesInternal?> = arrayOfNulls(size)
    }
}

class QrcPaymentCommissionImpl(
    override val totalAmount: Long?,
    override val vatAmount: Long?,
    override val vatRate: Double?,
    override val modelId: String?,
    override val model: QrcPayment.Commission.Model?
) : QrcPayment.Commission {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(totalAmount)
        dest.writeValue(vatAmount)
        dest.writeValue(vatRate)
        dest.writeString(modelId)
        dest.writeParcelable(model, flags)
    }

    companion object CREATOR : Parcelable.Creator<QrcPaymentCommissionImpl> {
        /**
         * readValue(null) uses the default class loader, which is enough for boxed Long and
         * Double; the casts give back the nullable types, so a written null reads back as null.
         */
        override fun createFromParcel(source: Parcel) = QrcPaymentCommissionImpl(
            source.readValue(null) as Long?,
            source.readValue(null) as Long?,
            source.readValue(null) as Double?,
            source.readString(),
            source.readParcelable(QrcPaymentCommissionModelImpl::class.java.classLoader)
        )

        override fun newArray(size: Int): Array<QrcPaymentCommissionImpl?> = arrayOfNulls(size)
    }
}

class QrcPaymentCommissionModelImpl(
    override val fixed: Long?,
    override val percentage: Double?
) : QrcPayment.Commission.Model {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(fixed)
        dest.writeValue(percentage)
    }

    companion object CREATOR : Parcelable.Creator<QrcPaymentCommissionModelImpl> {
        override fun createFromParcel(source: Parcel) =
            QrcPaymentCommissionModelImpl(source.readValue(null) as Long?, source.readValue(null) as Double?)

        override fun newArray(size: Int): Array<QrcPaymentCommissionModelImpl?> = arrayOfNulls(size)
    }
}
