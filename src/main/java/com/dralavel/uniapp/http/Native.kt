/*
 * Groups a native update's version, per-platform mandatory flags, per-platform download links, a
 * local path and prompts. Each nested object is parcelled by calling its own writeToParcel and
 * read back through its own CREATOR. An int flag precedes each nested object, 0 for null and 1 for
 * present. createFromParcel reads flags, objects and the string in exactly the write order, so the
 * two methods must change together.
 */
package com.dralavel.uniapp.http

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * localPath has no SerializedName. It sits between downloadUrl and prompts both in the constructor
 * and in the parcel order.
 */
data class Native(
        @SerializedName("version")
        val version: Version? = null,
        @SerializedName("mandatory")
        val mandatory: Mandatory? = null,
        @SerializedName("download_url")
        val downloadUrl: DownloadURL? = null,
        val localPath: String? = null,
        @SerializedName("prompt")
        val prompts: Prompts? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (version == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            version.writeToParcel(parcel, flags)
        }
        if (mandatory == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            mandatory.writeToParcel(parcel, flags)
        }
        if (downloadUrl == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            downloadUrl.writeToParcel(parcel, flags)
        }
        parcel.writeString(localPath)
        if (prompts == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            prompts.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Native> {
        /**
         * The read order is version, mandatory, downloadUrl, localPath, prompts, mirroring
         * writeToParcel. A mismatch would feed one object's data to another type's CREATOR.
         */
        override fun createFromParcel(parcel: Parcel): Native {
            return Native(
                    if (parcel.readInt() == 0) null else Version.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null else Mandatory.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null else DownloadURL.CREATOR.createFromParcel(parcel),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else Prompts.CREATOR.createFromParcel(parcel))
        }

        override fun newArray(size: Int): Array<Native?> {
            return arrayOfNulls(size)
        }
    }

}
