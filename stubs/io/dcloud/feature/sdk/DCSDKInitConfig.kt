/*
 * Stand-in for the mini-program engine SDK's start options (see DCUniMPSDK.kt): it keeps what it is given.
 */
package io.dcloud.feature.sdk

class MenuActionSheetItem(val title: String, val id: String)

class DCSDKInitConfig private constructor(
    val capsule: Boolean,
    val menuDefFontSize: String?,
    val menuDefFontColor: String?,
    val menuDefFontWeight: String?,
    val menuActionSheetItems: List<MenuActionSheetItem>,
    val enableBackground: Boolean,
) {
    class Builder {
        private var capsule = true
        private var fontSize: String? = null
        private var fontColor: String? = null
        private var fontWeight: String? = null
        private var items: List<MenuActionSheetItem> = emptyList()
        private var background = false

        fun setCapsule(value: Boolean) = apply { capsule = value }
        fun setMenuDefFontSize(value: String) = apply { fontSize = value }
        fun setMenuDefFontColor(value: String) = apply { fontColor = value }
        fun setMenuDefFontWeight(value: String) = apply { fontWeight = value }
        fun setMenuActionSheetItems(value: List<MenuActionSheetItem>) = apply { items = value }
        fun setEnableBackground(value: Boolean) = apply { background = value }
        fun build() = DCSDKInitConfig(capsule, fontSize, fontColor, fontWeight, items, background)
    }
}
