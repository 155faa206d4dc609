/*
 * Holds one app entry that Gson reads from the JSON keys appid, version, download_url, mandatory
 * and prompt. It passes that entry between Android components as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel must use the same field order and encoding. Strings are written
 * directly. The nullable boolean and the nested prompts object each get an int presence flag
 * first.
 */
package com.dralavel.uniapp.http

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * localPath has no SerializedName, so Gson matches it by field name. It still travels through the
 * parcel as the last string.
 */
data class App(
        @SerializedName("appid")
        val appId: String? = null,
        @SerializedName("version")
        val version: String? = null,
        @SerializedName("download_url")
        val downloadUrl: String? = null,
        @SerializedName("mandatory")
        val mandatory: Boolean? = null,
        @SerializedName("prompt")
        val prompts: Prompts? = null,
        val localPath: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(appId)
        parcel.writeString(version)
        parcel.writeString(downloadUrl)
        // Null is written as 0. A value is written as 1 and then 1 for true or 0 for false, which
        // keeps false distinct from null.
        if (mandatory == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (mandatory) 1 else 0)
        }
        if (prompts == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            prompts.writeToParcel(parcel, flags)
        }
        parcel.writeString(localPath)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<App> {
        override fun createFromParcel(parcel: Parcel): App {
            return App(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    // a presence flag precedes the boolean value
                    if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                    if (parcel.readInt() == 0) null else Prompts.CREATOR.createFromParcel(parcel),
                    parcel.readString())
        }

        override fun newArray(size: Int): Array<App?> {
            return arrayOfNulls(size)
        }
    }

}
