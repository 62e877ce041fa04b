package com.zalsavel.payments.android.bluetooth

/** One advertisement seen by the scanner; [manufacturerData] is the advertiser's own data, if any. */
class ScanResult(val address: String, val name: String?, val rssi: Int, val manufacturerData: ByteArray?)
