package com.dralavel.uniapp.utils

import b.m.d_2
import b.m.f_2
import b.m.n

/**
 * Every hook is empty, so subclasses override only the lifecycle events they need.
 */
abstract class BaseLifecycleObserver : f_2 {

    @n(d_2.b_2.ON_CREATE)
    open fun onCreate() {
    }

    @n(d_2.b_2.ON_START)
    open fun onStart() {
    }

    @n(d_2.b_2.ON_RESUME)
    open fun onResume() {
    }

    @n(d_2.b_2.ON_PAUSE)
    open fun onPause() {
    }

    @n(d_2.b_2.ON_STOP)
    open fun onStop() {
    }

    @n(d_2.b_2.ON_DESTROY)
    open fun onDestroy() {
    }
}
