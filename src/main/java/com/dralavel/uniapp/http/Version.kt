/*
 * Holds the iOS and Android version strings, which Gson maps from the JSON keys "iOS" and
 * "Android", and passes them through a Parcel as two nullable strings.
 */
package com.dralavel.uniapp.http

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Version(@SerializedName("iOS") val ios: String? = null, @SerializedName("Android") val android: String? = null)
    : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.ios)
        dest.writeString(this.android)
    }

    override fun describeContents(): Int = 0

    private class VersionCreator : Parcelable.Creator<Version> {
        /**
         * Reads ios before android to match the write order, since swapping either side would
         * exchange the two values.
         */
        override fun createFromParcel(parcel: Parcel): Version {
            val ios = parcel.readString()
            val android = parcel.readString()
            return Version(ios, android)
        }

        override fun newArray(size: Int): Array<Version?> = arrayOfNulls(size)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Version> = VersionCreator()

    }
}
