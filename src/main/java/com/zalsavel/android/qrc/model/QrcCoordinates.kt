/*
 * Holds a location and a merchant's charge, carries coordinates across Android parcels, and turns
 * both into JSON, with the checkout's JSON nesting the coordinates and the currency's ISO 4217
 * code.
 */
package com.zalsavel.android.qrc.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Currency
import org.json.JSONObject

class QrcCoordinates(val latitude: Double, val longitude: Double) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
    }

    companion object CREATOR : Parcelable.Creator<QrcCoordinates> {
        /**
         * Reads latitude and then longitude, in the order writeToParcel wrote them; if either side
         * swaps the order, the values swap silently, since both are plain doubles.
         */
        override fun createFromParcel(source: Parcel) = QrcCoordinates(source.readDouble(), source.readDouble())

        override fun newArray(size: Int): Array<QrcCoordinates?> = arrayOfNulls(size)
    }
}

/** What the merchant charges: [amount] in minor units of the currency, for [productName]. */
class QrcCheckout(val amount: Long, val productName: String)

fun QrcCoordinates.toJSONObject(): JSONObject = JSONObject().apply {
    put("latitude", latitude)
    put("longitude", longitude)
}

fun QrcCheckout.toJSONObject(coordinates: QrcCoordinates, currency: Currency): JSONObject = JSONObject().apply {
    put("amount", amount)
    put("currency", currency.currencyCode)
    put("productName", productName)
    put("coordinates", coordinates.toJSONObject())
}
