/*
 * Pairs an iOS download link with an Android one, read from the JSON keys iOS and Android, and
 * parcels them as two plain strings.
 */
package com.dralavel.uniapp.http

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class DownloadURL(
        @SerializedName("iOS")
        val ios: String? = null,
        @SerializedName("Android")
        val android: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(ios)
        parcel.writeString(android)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * createFromParcel reads the strings in the order writeToParcel wrote them, ios first.
     * Reordering only one side would swap the two links.
     */
    companion object CREATOR : Parcelable.Creator<DownloadURL> {
        override fun createFromParcel(parcel: Parcel): DownloadURL {
            return DownloadURL(
                    parcel.readString(),
                    parcel.readString())
        }

        override fun newArray(size: Int): Array<DownloadURL?> {
            return arrayOfNulls(size)
        }
    }

}
