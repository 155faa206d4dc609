/*
 * Shows a full-width consent dialog with two tappable links in its text, and acts on the user's
 * choice. The dialog is an anonymous AppCompatDialog built in onCreateDialog, and its onCreate
 * inflates the layout and wires the buttons. Declining dismisses the fragment and finishes the
 * hosting activity. Accepting saves the acceptance flag in SP, reports the grant through
 * UMConfigure and dismisses the fragment; if the host is a SplashActivity, it is then told through
 * onContractAccepted. Callers open it with show.
 */
package app.dialog

import android.app.Dialog
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import app.core.APP
import app.core.SP
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.FragmentManager
import cn.org.gdftu.matrix.uniapp.R
import com.dralavel.uniapp.activity.SplashActivity
import com.dralavel.uniapp.activity.WebActivity
import com.umeng.commonsdk.UMConfigure
import sdk.helper.isContractAccepted

class ContractDialogFragment : BaseDialogFragment() {

    /**
     * A getter, so SP is read again on every access rather than captured once.
     */
    private val config: SharedPreferences
        get() = SP

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return object : AppCompatDialog(requireContext()) {
            override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)

                setContentView(R.layout.dialog_accept_contract)

                // With the window background and decor padding removed, only the inflated layout's
                // own background is visible, stretched to the full screen width.
                window?.apply {
                    attributes?.apply {
                        width = WindowManager.LayoutParams.MATCH_PARENT
                        height = WindowManager.LayoutParams.WRAP_CONTENT
                    }
                    setBackgroundDrawable(null)
                    decorView.apply {
                        setPadding(0, 0, 0, 0)
                        setBackgroundColor(Color.TRANSPARENT)
                    }
                }

                // Declining closes the whole host activity, not just the dialog, so the screen
                // behind cannot be used without consent.
                findViewById<View>(R.id.disagree)?.setOnClickListener {
                    this@ContractDialogFragment.dismiss()
                    activity?.finish()
                }

                // The flag is saved and the grant reported before the host is notified, so
                // onContractAccepted runs after both. Hosts other than SplashActivity get no
                // callback.
                findViewById<View>(R.id.agree)?.setOnClickListener {
                    config.isContractAccepted = true
                    UMConfigure.submitPolicyGrantResult(APP, true)
                    this@ContractDialogFragment.dismiss()
                    (activity as? SplashActivity)?.onContractAccepted()
                }

                // LinkMovementMethod is what makes the spans receive taps, and a transparent
                // highlight hides the tap highlight.
                findViewById<TextView>(R.id.content)?.apply {
                    highlightColor = Color.TRANSPARENT
                    movementMethod = LinkMovementMethod.getInstance()
                    // Both link ranges are counted back from the end of the string resource, each
                    // five characters long: for a 40-character text they are 27 until 32 and 34
                    // until 39. Changing the text's ending moves the links.
                    setText(SpannableString(getString(R.string.contract_content)).apply {
                        setSpan(
                            WebActivity.LinkSpan(
                                requireContext(),
                                "https://docs.example/service-agreement.html"
                            ),
                            length - 13,
                            length - 8,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        setSpan(
                            WebActivity.LinkSpan(
                                requireContext(),
                                "https://docs.example/privacy-policy.html"
                            ),
                            length - 6,
                            length - 1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    })
                }
            }
        }
    }

    companion object {
        /**
         * Shown with a null tag.
         */
        fun show(fm: FragmentManager) {
            ContractDialogFragment().show(fm, null)
        }
    }
}
