/*
 * Shows any DialogFragment without its own activity. start() packs the caller's extras and the
 * fragment's class name into an intent. onCreate later rebuilds the fragment from that name and
 * shows it, so the fragment sees this activity's intent extras.
 */
package com.dralavel.base.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.util.startActivitySafely
import com.dralavel.base.BaseActivity

/**
 * A translucent activity that shows one DialogFragment; the dialog reads its arguments from this activity's intent.
 */
class DialogContainerActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val name = intent.getStringExtra(EXTRA_DIALOG)
        // Without a class name there is nothing to show, so the activity closes.
        if (name == null) {
            finish()
            return
        }
        // After a recreation the fragment manager restores the dialog itself, so showing it again
        // would add a second copy.
        if (savedInstanceState == null) {
            // The FragmentFactory builds the class by name. A class that is not a DialogFragment
            // fails the cast here.
            val dialog = supportFragmentManager.fragmentFactory.instantiate(classLoader, name) as DialogFragment
            dialog.show(supportFragmentManager, name)
        }
    }

    companion object {
        private const val EXTRA_DIALOG = "EXTRA_DIALOG"

        fun start(clz: Class<out DialogFragment>, ctx: Context, bundle: Bundle? = null) {
            val intent = Intent(ctx, DialogContainerActivity::class.java)
            // The name is put after the bundle, so an EXTRA_DIALOG key inside the bundle is
            // overwritten.
            bundle?.let { intent.putExtras(it) }
            intent.putExtra(EXTRA_DIALOG, clz.name)
            ctx.startActivitySafely(intent)
        }
    }
}
