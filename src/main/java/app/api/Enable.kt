package app.api

import d.f.a.y.c_2

/**
 * android stays null when not supplied, which is distinct from an explicit false.
 */
data class Enable(
    @c_2("Android")
    val android: Boolean? = null,
)
