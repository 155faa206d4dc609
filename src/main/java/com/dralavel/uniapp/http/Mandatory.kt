/*
 * Holds nullable per-platform mandatory flags from the JSON keys iOS and Android. Each flag is
 * parcelled as a presence int followed by a value int, so null stays distinct from false.
 */
package com.dralavel.uniapp.http

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Mandatory(
        @SerializedName("iOS")
        val ios: Boolean? = null,
        @SerializedName("Android")
        val android: Boolean? = null
) : Parcelable {

    /**
     * For example, ios = true and android = null write the ints 1, 1, 0. The reader then sees flag
     * 1 with value 1, and flag 0 with nothing after it.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (ios == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (ios) 1 else 0)
        }
        if (android == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (android) 1 else 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Mandatory> {
        override fun createFromParcel(parcel: Parcel): Mandatory {
            // each value is preceded by a presence flag
            return Mandatory(
                    if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                    if (parcel.readInt() == 0) null else parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<Mandatory?> {
            return arrayOfNulls(size)
        }
    }
}
