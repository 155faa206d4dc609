/*
 * Carries prompt text (a title, content, and confirm and dismiss labels) plus a nullable
 * dismissible flag, all parsed by Gson. It is parcelled as four strings followed by the flagged
 * boolean.
 */
package com.dralavel.uniapp.http

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Prompt(
        @SerializedName("title")
        val title: String? = null,
        @SerializedName("content")
        val content: String? = null,
        @SerializedName("confirm")
        val confirm: String? = null,
        @SerializedName("dismiss")
        val dismiss: String? = null,
        @SerializedName("dismissible")
        val dismissible: Boolean? = null
) : Parcelable {

    /**
     * Strings are written in constructor order, and createFromParcel reads them by position.
     * Reordering fields here requires the same change there.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(content)
        parcel.writeString(confirm)
        parcel.writeString(dismiss)
        // dismissible = false writes 1, 0, while null writes a single 0. The reader therefore
        // consumes one or two ints depending on the first one.
        if (dismissible == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (dismissible) 1 else 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Prompt> {
        override fun createFromParcel(parcel: Parcel): Prompt {
            return Prompt(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    // a presence flag precedes the boolean value
                    if (parcel.readInt() == 0) null else parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<Prompt?> {
            return arrayOfNulls(size)
        }
    }
}
