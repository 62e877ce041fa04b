/*
 * Describes one action panel row: its label, an optional icon, accessibility text, a destructive
 * flag and an optional click callback. It is made Parcelable by hand. writeToParcel and
 * createFromParcel must keep the same field order. The nullable icon id is written as a presence
 * int followed by the value.
 */
package com.zalsavel.ui.components.actionpanel

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

data class OttoActionPanelOption(
        val optionLabel: String,
        val optionIconResId: Int? = null,
        val optionContentDescription: String,
        val optionIsDestructive: Boolean = false,
        val optionCustomActionListener: ((String) -> Unit)? = null,
): Parcelable {
    companion object {


        @JvmField
        val CREATOR : Parcelable.Creator<OttoActionPanelOption> = Creator()
    }

    class Creator : Parcelable.Creator<OttoActionPanelOption> {
        override fun createFromParcel(input: Parcel): OttoActionPanelOption {
            // Reads in write order: the label, a presence int and then the icon id only if
            // present, the description, the destructive flag (nonzero means true), and the
            // listener through Java serialization.
            return OttoActionPanelOption(input.readString() as String,
                    if (input.readInt() != 0) input.readInt() else null,
                    input.readString() as String,
                    input.readInt() != 0,
                    input.readSerializable() as ((String) -> Unit)?
            )
        }
        override fun newArray(size: Int): Array<OttoActionPanelOption?> {
            return arrayOfNulls(size)
        }

    }


    /**
     * Zero means the parcel carries no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }
    override fun writeToParcel(output: Parcel, flags: Int) {
        output.writeString(this.optionLabel)
        if (this.optionIconResId != null) {
            output.writeInt(1)
            output.writeInt(this.optionIconResId)
        } else {
            output.writeInt(0)
        }
        output.writeString(this.optionContentDescription)
        // Written as 1 or 0, and the reader treats any nonzero value as true.
        output.writeInt(if (this.optionIsDestructive) 1 else 0)
        // A null listener is written as a null serializable and read back as null.
        output.writeSerializable(this.optionCustomActionListener as Serializable?)
    }
}
