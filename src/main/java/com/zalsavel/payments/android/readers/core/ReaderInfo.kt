/*
 * Stores the one paired reader as three strings in private shared preferences and builds a fresh
 * ReaderInfo from them on each read.
 */
package com.zalsavel.payments.android.readers.core

import android.content.Context

/** A paired reader. */
class ReaderInfo(val model: ReaderModel, val address: String, val name: String)

/**
 * Keeps the paired reader, the one payments are taken with.
 */
internal class PairedReaderStorage(context: Context) {

    private val preferences = context.getSharedPreferences("zalsaVel-SDK-Readers", Context.MODE_PRIVATE)

    var reader: ReaderInfo?
        get() {
            // A missing model key means no reader is stored; the stored name must match a
            // ReaderModel constant, since valueOf throws otherwise.
            val model = preferences.getString(MODEL, null) ?: return null
            return ReaderInfo(
                ReaderModel.valueOf(model),
                preferences.getString(ADDRESS, null)!!,
                preferences.getString(NAME, null)!!
            )
        }
        set(value) {
            // Setting null writes null for all three keys, which SharedPreferences treats as
            // removing them, so the getter then returns null; apply saves in the background.
            preferences.edit()
                .putString(MODEL, value?.model?.name)
                .putString(ADDRESS, value?.address)
                .putString(NAME, value?.name)
                .apply()
        }

    private companion object {
        const val MODEL = "paired-reader-model"
        const val ADDRESS = "paired-reader-address"
        const val NAME = "paired-reader-name"
    }
}
