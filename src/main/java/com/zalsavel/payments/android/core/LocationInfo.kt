package com.zalsavel.payments.android.core

import android.location.Location

interface LocationInfo {

    val state: com.zalsavel.android.commons.state.State<State>

    /** The newest fix the device holds, or null without permission or fix. */
    val lastKnown: Location?

    sealed class State {
        /** The fine location permission is missing. */
        object Denied : State()

        /** Permission granted, but location is off. */
        object Disabled : State()

        object Enabled : State()
    }
}
