/*
 * Holds payment details and carries them through an Android Parcel. The writer puts the
 * transaction id, then an int flag, then the coordinates only when the flag is 1, and CREATOR
 * reads them back in that same order.
 */
package com.zalsavel.android.qrc.model

import android.os.Parcel
import android.os.Parcelable

class QrcPaymentDetailsImpl(
    override val paypalTransactionId: String?,
    override val coordinates: QrcCoordinates?
) : QrcPayment.Details, Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(paypalTransactionId)
        // Presence flag, followed by the coordinates when present
        val coordinates = coordinates
        if (coordinates != null) {
            dest.writeInt(1)
            coordinates.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<QrcPaymentDetailsImpl> {
        /**
         * Kotlin evaluates arguments left to right, so the string is read before the flag;
         * swapping the arguments would misread the parcel.
         */
        override fun createFromParcel(source: Parcel) =
            QrcPaymentDetailsImpl(
                source.readString(),
                if (source.readInt() != 0) QrcCoordinates.CREATOR.createFromParcel(source) else null
            )

        override fun newArray(size: Int): Array<QrcPaymentDetailsImpl?> = arrayOfNulls(size)
    }
}
