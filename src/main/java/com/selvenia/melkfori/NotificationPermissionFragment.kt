/*
 * Shows a full-screen dialog that cannot be cancelled and asks for notification permission. Its
 * title and message are chosen from the stored user type. Each button passes an action string to
 * the listener set through setListener and then closes the dialog. On Android 13 and later, Allow
 * also requests POST_NOTIFICATIONS through the host activity, so that activity receives the answer
 * with PERMISSION_REQUEST_CODE.
 */
package com.selvenia.melkfori

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment

import com.selvenia.melkfori.data.Persistence

class NotificationPermissionFragment : DialogFragment() {

    companion object {
        private const val TAG = "NotifDialog"
        /**
         * The host activity matches this code in onRequestPermissionsResult to recognise the
         * answer to the Allow request.
         */
        const val PERMISSION_REQUEST_CODE = 1001
    }

    interface PermissionResultListener {
        fun onPermissionAction(action: String) // "allow_requested", "remind", "decline"
    }

    /**
     * If this is still null when a button is pressed, the action is dropped but the dialog still
     * closes.
     */
    private var listener: PermissionResultListener? = null
    fun setListener(listener: PermissionResultListener) { this.listener = listener }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")
        setStyle(STYLE_NORMAL, R.style.DialogFullScreen)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        Log.d(TAG, "onCreateDialog")
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Log.d(TAG, "onCreateView")
        // The no-title request must come before the window gets its content view, which
        // DialogFragment sets after this view is returned.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.dialog_notification_permission, container, false)
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG, "onStart")
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // MATCH_PARENT in both directions makes the dialog cover the screen, and the 0.6 dim
        // darkens what lies behind it.
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        val lp = dialog?.window?.attributes ?: return
        lp.dimAmount = 0.6f
        dialog?.window?.attributes = lp
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated")

        val img = view.findViewById<ImageView>(R.id.img_bell)
        val title = view.findViewById<TextView>(R.id.tv_title)
        val message = view.findViewById<TextView>(R.id.tv_message)
        val btnAllow = view.findViewById<AppCompatButton>(R.id.btn_allow)
        val btnRemind = view.findViewById<AppCompatButton>(R.id.btn_remind)
        val btnDecline = view.findViewById<AppCompatButton>(R.id.btn_decline)

        // With no attached activity the type is empty, which falls through to the generic text.
        val userType = activity?.let { Persistence.getUserType(it) } ?: ""
        val utl = userType.lowercase()

        // Branches are tried top to bottom and the first role label found inside the type wins, so
        // a type containing two labels gets the earlier branch's text.
        when {
            "املاکی" in utl -> {
                title.text = "اعلان‌های درخواست‌ها را فعال کنید"
                message.text = "با فعال کردن اعلان‌ها شما بلافاصله درخواست‌های مشتریان را دریافت می‌کنید و می‌توانید سریع‌تر پاسخ دهید."
            }
            "مشاور فروش" in utl -> {
                title.text = "اعلان‌ها برای پیگیری درخواست‌ها مهم است"
                message.text = "با فعال کردن اعلان‌ها پیام‌ها و درخواست‌های مشتریان را سریع‌تر دریافت می‌کنید و فرصت‌های بهتر را از دست نمی‌دهید."
            }
            "مشتری" in utl -> {
                title.text = "برای پیگیری وضعیت درخواست‌ها اعلان‌ها را فعال کنید"
                message.text = "با فعال‌کردن اعلان‌ها از وضعیت درخواست‌ها، تاییدها و پیشنهادها سریعاً مطلع می‌شوید."
            }
            else -> {
                title.text = "اعلان‌ها را فعال کنید"
                message.text = "برای دریافت به‌موقع اطلاعیه‌ها و پیشنهادها لطفاً اجازهٔ اعلان‌ها را بدهید."
            }
        }


        btnAllow.setOnClickListener {
            Log.d(TAG, "Allow clicked")
            // Below Android 13 nothing is requested at run time, so only the action is reported.
            // In both cases the listener hears allow_requested before the user answers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity?.let {
                    ActivityCompat.requestPermissions(it, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), PERMISSION_REQUEST_CODE)
                }
                listener?.onPermissionAction("allow_requested")
            } else {
                listener?.onPermissionAction("allow_requested")
            }
            // Allowing state loss keeps a click that comes after the host saved its state from
            // throwing.
            dismissAllowingStateLoss()
        }

        btnRemind.setOnClickListener {
            Log.d(TAG, "Remind clicked")
            listener?.onPermissionAction("remind")
            dismissAllowingStateLoss()
        }

        btnDecline.setOnClickListener {
            Log.d(TAG, "Decline clicked")
            listener?.onPermissionAction("decline")
            dismissAllowingStateLoss()
        }

        // Back presses and outside taps are ignored, so only a button closes the dialog.
        isCancelable = false
    }
}
