package app.api

import d.f.a.n
import i.f0
import k.a0.f_2
import k.a0.i_2
import k.d_2

interface AppApi {
    @f_2("https://static.example/app-update.json")
    fun fetchTorriLioCollection(): d_2<f0>

    /**
     * The caller passes the complete authorization value; nothing is prefixed here.
     */
    @f_2("https://api.example/api/v1/enduser/user-profile")
    fun fetchUserProfile(@i_2("authorization") token: String): d_2<n>
}
