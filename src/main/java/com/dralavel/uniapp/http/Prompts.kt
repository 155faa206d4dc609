/*
 * Carries a fallback language and an optional per-language map of Prompt, and flattens both into a
 * Parcel; the nested creator reads the fields back in exactly the order writeToParcel wrote them.
 */
package com.dralavel.uniapp.http

import android.os.Parcel
import android.os.Parcelable

data class Prompts(val fallbackLanguage: String? = null, val languages: Map<String, Prompt>? = null)
    : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.fallbackLanguage)
        val languages = this.languages
        // A 0 marks a null map, while 1 followed by the size marks a present one, so the reader
        // can tell null apart from an empty map.
        if (languages == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(languages.size)
            languages.forEach { k, v ->
                dest.writeString(k)
                v.writeToParcel(dest, flags)
            }
        }
    }

    override fun describeContents(): Int = 0

    private class PromptsCreator : Parcelable.Creator<Prompts> {
        override fun createFromParcel(parcel: Parcel): Prompts {
            val fallbackLanguage = parcel.readString()
            // Entries go into a LinkedHashMap, so they keep the order in which they were written.
            return Prompts(fallbackLanguage, if (parcel.readInt() == 0) null else LinkedHashMap<String, Prompt>().apply {
                repeat(parcel.readInt()) {
                    put(parcel.readString()!!, Prompt.CREATOR.createFromParcel(parcel))
                }
            })
        }

        override fun newArray(size: Int): Array<Prompts?> = arrayOfNulls(size)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Prompts> = PromptsCreator()

    }
}
