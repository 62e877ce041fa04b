/*
 * Housing colours a reader reports; Unknown covers any other value.
 */
package com.zalsavel.payments.android.readers.core

enum class ReaderColor {
    Black,
    White,
    Ocean,
    Unknown,
}
