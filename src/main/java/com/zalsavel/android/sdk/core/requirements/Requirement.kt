/*
 * Exposes the readers core Requirement type under this package's name.
 */
package com.zalsavel.android.sdk.core.requirements

typealias Requirement = com.zalsavel.payments.android.readers.core.Requirement
