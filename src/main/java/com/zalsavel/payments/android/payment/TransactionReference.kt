package com.zalsavel.payments.android.payment

import android.os.Parcel
import android.os.Parcelable

/**
 * The app's own reference of a payment (e.g. its order id), handed back with the result.
 */
class TransactionReference private constructor(val id: String) : Parcelable {

    class Builder(private val id: String) {
        fun build(): TransactionReference = TransactionReference(id)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(id)

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TransactionReference> {
            override fun createFromParcel(source: Parcel) = TransactionReference(source.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<TransactionReference>(size)
        }
    }
}
