/*
 * Turns a JSON response object into the payment model tree. toQrcPayment is the only entry point
 * outside this file, and it calls the private converters for references, commission and details;
 * those in turn build the commission model and the coordinates. A null uuid, amount, latitude or
 * longitude raises JSONException, and an absent optional object simply becomes null.
 */
package com.zalsavel.android.qrc.model

import com.zalsavel.android.qrc.util.getDoubleOrNull
import com.zalsavel.android.qrc.util.getLongOrNull
import com.zalsavel.android.qrc.util.getStringOrNull

import org.json.JSONException
import org.json.JSONObject

/**
 * Both values are required, so a coordinates object missing either one fails the whole payment
 * parse, even though coordinates themselves are optional.
 */
private fun JSONObject.toQrcCoordinates(): QrcCoordinates = QrcCoordinates(
    latitude = getDoubleOrNull("latitude")
        ?: throw JSONException("Broken json"),
    longitude = getDoubleOrNull("longitude")
        ?: throw JSONException("Broken json")
)


internal fun JSONObject.toQrcPayment(): QrcPayment {
    return QrcPaymentImpl(
        payload = toString(),
        type = getStringOrNull("type"),
        uuid = getStringOrNull("uuid") ?: throw JSONException("Broken json"),
        receiverOrganization = getStringOrNull("receiverOrganization"),
        amount = getLongOrNull("amount")
            ?: throw JSONException("Broken json"),
        currency = getStringOrNull("currency"),
        country = getStringOrNull("country"),
        referenceNumber = getStringOrNull("referenceNumber"),
        createdAt = getStringOrNull("createdAt"),
        references = optJSONObject("references")?.toQrcReferences(),
        commission = optJSONObject("commission")?.toQrcPaymentCommission(),
        details = optJSONObject("details")?.toQrcPaymentDetails()
    )
}

/**
 * Copies every key into a string map; getString coerces non-string values to text, so {"a":1}
 * yields "a" -> "1", and an empty object yields an empty map.
 */
private fun JSONObject.toQrcReferences(): BaseQrcReferences {
    val map = mutableMapOf<String, String>()
    keys().forEach { key -> map[key] = getString(key) }
    return QrcReferencesInternal(map)
}

/**
 * Unlike toQrcPayment, nothing here throws on a null field; nulls pass straight into the model.
 */
private fun JSONObject.toQrcPaymentCommission(): QrcPayment.Commission {
    return QrcPaymentCommissionImpl(
        totalAmount = getLongOrNull("totalAmount"),
        vatAmount = getLongOrNull("vatAmount"),
        vatRate = getDoubleOrNull("vatRate"),
        modelId = getStringOrNull("modelId"),
        model = optJSONObject("model")?.toQrcPaymentCommissionModel()
    )
}

private fun JSONObject.toQrcPaymentCommissionModel(): QrcPayment.Commission.Model {
    return QrcPaymentCommissionModelImpl(
        fixed = getLongOrNull("fixed"),
        percentage = getDoubleOrNull("percentage")
    )
}

private fun JSONObject.toQrcPaymentDetails(): QrcPayment.Details {
    return QrcPaymentDetailsImpl(
        paypalTransactionId =
        getStringOrNull("paypalTransactionId"),

        coordinates = optJSONObject("coordinates")?.toQrcCoordinates()
    )
}
