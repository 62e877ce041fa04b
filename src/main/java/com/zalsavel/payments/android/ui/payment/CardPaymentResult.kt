/*
 * Parcelable outcome of a card payment. Each subclass writes only its own data and exposes a
 * CREATOR made by the shared creator helper: Completed delegates to the transaction payload,
 * Canceled writes nothing and Failed writes its reason.
 */
package com.zalsavel.payments.android.ui.payment

import android.os.Parcel
import android.os.Parcelable
import com.zalsavel.payments.android.payment.Transaction

sealed class CardPaymentResult : Parcelable {

    class Completed(val payload: Transaction.ResultPayload) : CardPaymentResult() {
        override fun writeToParcel(dest: Parcel, flags: Int) = payload.writeToParcel(dest, flags)

        companion object {
            @JvmField
            val CREATOR = creator { Completed(Transaction.ResultPayload.CREATOR.createFromParcel(it)) }
        }
    }

    data object Canceled : CardPaymentResult() {
        override fun writeToParcel(dest: Parcel, flags: Int) = Unit

        @JvmField
        val CREATOR = creator { Canceled }
    }

    data class Failed(val reason: Reason) : CardPaymentResult() {
        enum class Reason { NotLoggedIn, NoCardReader, CardReaderUnavailable, Declined }

        /**
         * The reason is stored by enum name and read back with valueOf, which throws on a name it
         * does not know.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(reason.name)

        companion object {
            @JvmField
            val CREATOR = creator { Failed(Reason.valueOf(it.readString()!!)) }
        }
    }

    override fun describeContents(): Int = 0
}

/**
 * The reified type lets newArray build a properly typed array for each subclass.
 */
private inline fun <reified T : CardPaymentResult> creator(crossinline read: (Parcel) -> T) = object : Parcelable.Creator<T> {
    override fun createFromParcel(source: Parcel): T = read(source)
    override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
}
