package com.zalsavel.payments.android.payment

import android.os.Parcel
import android.os.Parcelable

object Transaction {

    /**
     * A completed card payment. [amount] is what the card was charged, tip included, and
     * [gratuityAmount] the tip; both in minor units.
     */
    class ResultPayload(
        val amount: Long,
        val gratuityAmount: Long,
        val reference: TransactionReference
    ) : Parcelable {

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(amount)
            dest.writeLong(gratuityAmount)
            reference.writeToParcel(dest, flags)
        }

        override fun describeContents(): Int = 0

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<ResultPayload> {
                override fun createFromParcel(source: Parcel) =
                    ResultPayload(source.readLong(), source.readLong(), TransactionReference.CREATOR.createFromParcel(source))
                override fun newArray(size: Int) = arrayOfNulls<ResultPayload>(size)
            }
        }
    }
}
