/*
 * Shows a full-screen, undimmed dialog with five PIN fields and checks the typed code against the
 * "pin_code" value of the chat document fetched for the streamer id passed to newInstance.
 * onCreate starts that fetch, and bindViews wires touch, delete-key and text listeners onto the
 * fields. Every text change joins the fields into one string: a match opens
 * StreamerLoginInputUserNameDialog as a child dialog with the same DismissListener, and a wrong
 * code of pinLength characters is cleared after 300 ms. Focus and border highlight move together,
 * and focusedView records the active field so onResume can restore it.
 */
package jp.telrolix.vplayer.free.UI.streamerLogin

import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment

import com.google.firebase.firestore.DocumentSnapshot

import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.UI.chats.ChatManager
import jp.telrolix.vplayer.free.UI.chats.DocumentListener

class StreamerLoginInputCodeDialog : DialogFragment() {
    private var pinCode1: EditText? = null
    private var pinCode2: EditText? = null
    private var pinCode3: EditText? = null
    private var pinCode4: EditText? = null
    private var pinCode5: EditText? = null
    private var invalidLayout: ConstraintLayout? = null
    private var borderPinCode1: View? = null
    private var borderPinCode2: View? = null
    private var borderPinCode3: View? = null
    private var borderPinCode4: View? = null
    private var borderPinCode5: View? = null
    private var closeImage: ImageView? = null
    private var listener: DismissListener? = null
    private var repository: ChatManager? = null
    private var focusedView: View? = null
    /**
     * Stays "" until the fetch callback in onCreate sets it, so no input can match before the
     * document arrives.
     */
    private var expectedPin = ""
    private var inputCode = ""
    /**
     * Counts characters across all fields joined, not filled positions.
     */
    private val pinLength = 5
    /**
     * Runs the delayed wrong-code reset; onDestroyView removes pending posts so the reset never
     * touches views after teardown.
     */
    private val resetHandler = Handler()

    companion object {
        @JvmStatic
        fun newInstance(id: String, isLive: Boolean): StreamerLoginInputCodeDialog {
            val dialog = StreamerLoginInputCodeDialog()
            val bundle = Bundle()
            bundle.putString("streamer_id", id)
            bundle.putBoolean("isLive", isLive)
            dialog.arguments = bundle
            return dialog
        }
    }

    /**
     * Only fields 2–5 get this listener, since each needs an earlier field to fall back to.
     * Returning false lets the EditText still process the delete itself.
     */
    private val keyListener = View.OnKeyListener { view, keyCode, keyEvent ->
        if (keyEvent != null && keyEvent.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
            // Handle delete key press for each pin field
            when (view) {
                pinCode2 -> handleDeleteKey(pinCode2, pinCode1)
                pinCode3 -> handleDeleteKey(pinCode3, pinCode2)
                pinCode4 -> handleDeleteKey(pinCode4, pinCode3)
                pinCode5 -> handleDeleteKey(pinCode5, pinCode4)
            }
            return@OnKeyListener false
        }
        false
    }

    private val clickListener = View.OnClickListener {
        CommonKotlin.hideKeyboard(it, context)
        dismissWithCallback()
    }

    /**
     * Back dismisses through dismissWithCallback so the listener hears about it; returning false
     * keeps the dialog's default back handling.
     */
    private val dialogKeyListener = DialogInterface.OnKeyListener { _, keyCode, event ->
        if (event != null && event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            dismissWithCallback()
            return@OnKeyListener false
        }
        false
    }

    /**
     * On finger up, every field and border is reset and only the touched field is highlighted.
     * Returning false lets the EditText still place the cursor and take focus from the touch.
     */
    private val touchListener = View.OnTouchListener { view, event ->
        if (event != null && event.action == MotionEvent.ACTION_UP) {
            clearAllFocus()
            unfocusAllBorders()
            view?.let {
                focusPinField(it)
            }
            focusedView = view
        }
        false
    }

    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            // No implementation required
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // No implementation required
        }

        // Example: expectedPin "12345" and fields holding 1,2,3,4,5 join to "12345" and open the
        // name dialog; "12344" has length 5 without matching, so the reset is posted.
        override fun afterTextChanged(s: Editable?) {
            inputCode = readEnteredPin()
            if (inputCode.isNotEmpty() && inputCode == expectedPin) {
                showUserNameDialog()
            } else {
                hideInvalidLayout()
                if (inputCode.length == pinLength) {
                    // showInvalidLayout must run after resetPinInput, because each setText there
                    // re-enters this watcher and calls hideInvalidLayout. The final focusPinField
                    // is needed because the watcher moves focus forward while fields are cleared.
                    resetHandler.postDelayed({
                        resetPinInput()
                        showInvalidLayout()
                        focusPinField(pinCode1)
                    }, 300)
                }
            }
            // Runs after every change, including clears and a match, so focus advances whenever
            // fields 1–4 change.
            onPinTextChanged(s)
        }
    }

    private fun showInvalidLayout() {
        invalidLayout?.visibility = View.VISIBLE
    }

    private fun hideInvalidLayout() {
        invalidLayout?.visibility = View.GONE
    }

    /**
     * Using childFragmentManager makes the name dialog belong to this fragment, which stays open
     * under it.
     */
    private fun showUserNameDialog() {
        val fragmentTransaction = childFragmentManager.beginTransaction()
        val dialog = StreamerLoginInputUserNameDialog.newInstance()
        listener?.let {
            (dialog as StreamerLoginInputUserNameDialog).setListener(it)
        }
        dialog?.show(fragmentTransaction, CommonKotlin.dialogTag())
    }

    fun setListener(listener: DismissListener) {
        this.listener = listener
    }

    /**
     * The fetch starts before the view exists. A missing "streamer_id" becomes "" and is still
     * passed to fetchChatDocument, and isLivestream is set before the fetch is made.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val streamerId = arguments?.getString("streamer_id") ?: ""
        val isLive = arguments?.getBoolean("isLive") ?: false
        repository = ChatManager()
        repository?.isLivestream = isLive
        repository?.fetchChatDocument(streamerId, object : DocumentListener() {
            override fun onDocument(docs: DocumentSnapshot) {
                // The value is compared as text, so a non-string field matches only through its
                // toString form.
                expectedPin = docs.get("pin_code").toString()
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_streamer_login_input_code, container, false)
    }

    override fun onPause() {
        super.onPause()
        // Hides the keyboard when the dialog goes to the background; onResume brings it back.
        pinCode1?.let { CommonKotlin.hideKeyboard(it, context) }
    }

    override fun onDestroyView() {
        resetHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Restores the field saved by the touch listener or moveToPinField, then asks for the
        // keyboard with the same 1000 delay used in bindViews.
        focusedView?.let { focusPinField(it) }
        context?.let { CommonKotlin.showKeyboardDelayed(it, 1000) }
    }

    /**
     * A transparent background, no dimming and MATCH_PARENT size make the dialog full-screen. An
     * outside touch cancels without going through dismissWithCallback, so the listener is not
     * called on that path.
     */
    override fun onStart() {
        super.onStart()
        dialog?.apply {
            window?.setBackgroundDrawable(ColorDrawable(0))
            window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setCanceledOnTouchOutside(true)
            setOnKeyListener(dialogKeyListener)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
    }

    // Bind UI components to their respective views
    private fun bindViews(view: View) {
        pinCode1 = view.findViewById<View>(R.id.edit_text_pin_code_1) as EditText
        pinCode2 = view.findViewById<View>(R.id.edit_text_pin_code_2) as EditText
        pinCode3 = view.findViewById<View>(R.id.edit_text_pin_code_3) as EditText
        pinCode4 = view.findViewById<View>(R.id.edit_text_pin_code_4) as EditText
        pinCode5 = view.findViewById<View>(R.id.edit_text_pin_code_5) as EditText
        attachTouchListeners()
        attachKeyListeners()
        borderPinCode1 = view.findViewById<View>(R.id.border_view_of_pin_code_1) as View
        borderPinCode2 = view.findViewById<View>(R.id.border_view_of_pin_code_2) as View
        borderPinCode3 = view.findViewById<View>(R.id.border_view_of_pin_code_3) as View
        borderPinCode4 = view.findViewById<View>(R.id.border_view_of_pin_code_4) as View
        borderPinCode5 = view.findViewById<View>(R.id.border_view_of_pin_code_5) as View
        closeImage = view.findViewById<View>(R.id.img_close) as ImageView
        invalidLayout = view.findViewById<View>(R.id.layout_invalid) as ConstraintLayout
        attachTextWatchers()
        context?.let { CommonKotlin.showKeyboardDelayed(it, 1000) }
        closeImage?.setOnClickListener(clickListener)
        focusAndHighlight(pinCode1, borderPinCode1)
        focusedView = pinCode1
    }

    // Attach touch listeners to PIN code text fields
    private fun attachTouchListeners() {
        pinCode1?.setOnTouchListener(touchListener)
        pinCode2?.setOnTouchListener(touchListener)
        pinCode3?.setOnTouchListener(touchListener)
        pinCode4?.setOnTouchListener(touchListener)
        pinCode5?.setOnTouchListener(touchListener)
    }

    // Attach key listeners to PIN code text fields
    private fun attachKeyListeners() {
        pinCode2?.setOnKeyListener(keyListener)
        pinCode3?.setOnKeyListener(keyListener)
        pinCode4?.setOnKeyListener(keyListener)
        pinCode5?.setOnKeyListener(keyListener)
    }

    // Attach text watchers to PIN code text fields
    private fun attachTextWatchers() {
        pinCode1?.addTextChangedListener(textWatcher)
        pinCode2?.addTextChangedListener(textWatcher)
        pinCode3?.addTextChangedListener(textWatcher)
        pinCode4?.addTextChangedListener(textWatcher)
        pinCode5?.addTextChangedListener(textWatcher)
    }

    // Unfocus all PIN code borders
    private fun unfocusAllBorders() {
        borderPinCode1?.background = resources.getDrawable(R.drawable.un_focus_border_text_streamer_login)
        borderPinCode2?.background = resources.getDrawable(R.drawable.un_focus_border_text_streamer_login)
        borderPinCode3?.background = resources.getDrawable(R.drawable.un_focus_border_text_streamer_login)
        borderPinCode4?.background = resources.getDrawable(R.drawable.un_focus_border_text_streamer_login)
        borderPinCode5?.background = resources.getDrawable(R.drawable.un_focus_border_text_streamer_login)
    }

    // Clear focus from all PIN code fields
    private fun clearAllFocus() {
        pinCode1?.clearFocus()
        pinCode2?.clearFocus()
        pinCode3?.clearFocus()
        pinCode4?.clearFocus()
        pinCode5?.clearFocus()
    }

    // Dismiss the dialog and call the callback
    private fun dismissWithCallback() {
        // Dismisses first, then reports onDismiss(true).
        dialog?.dismiss()
        listener?.onDismiss(true)
    }

    // Read entered PIN code from text fields
    private fun readEnteredPin(): String {
        val firstCode = pinCode1?.text
        val secondCode = pinCode2?.text
        val thirdCode = pinCode3?.text
        val fourthCode = pinCode4?.text
        val fifthCode = pinCode5?.text
        return "$firstCode$secondCode$thirdCode$fourthCode$fifthCode"
    }

    // Reset all PIN code text fields and borders
    private fun resetPinInput() {
        pinCode1?.setText("")
        pinCode2?.setText("")
        pinCode3?.setText("")
        pinCode4?.setText("")
        pinCode5?.setText("")
        borderPinCode1?.background = resources.getDrawable(R.drawable.focus_border_text_streamer_login)
        borderPinCode2?.background = resources.getDrawable(R.drawable.un_focus_border_text_streamer_login)
        borderPinCode3?.background = resources.getDrawable(R.drawable.un_focus_border_text_streamer_login)
        borderPinCode4?.background = resources.getDrawable(R.drawable.un_focus_border_text_streamer_login)
        borderPinCode5?.background = resources.getDrawable(R.drawable.un_focus_border_text_streamer_login)
    }

    // Move focus to the given PIN field and unhighlight the given border
    private fun moveToPinField(pinField: EditText?, border: View?) {
        focusedView = pinField
        focusPinField(pinField)
        unhighlightBorder(border)
    }

    // Clear the given PIN field and move focus to it
    private fun clearPinField(pinField: EditText?) {
        when (pinField) {
            pinCode1 -> {
                pinCode1?.setText("")
                moveToPinField(pinCode1, borderPinCode2)
            }
            pinCode2 -> {
                pinCode2?.setText("")
                moveToPinField(pinCode2, borderPinCode3)
            }
            pinCode3 -> {
                pinCode3?.setText("")
                moveToPinField(pinCode3, borderPinCode4)
            }
            pinCode4 -> {
                pinCode4?.setText("")
                moveToPinField(pinCode4, borderPinCode5)
            }
        }
    }

    // Highlight the border of the focused PIN field
    private fun highlightBorder(view: View?) {
        view?.background = resources.getDrawable(R.drawable.focus_border_text_streamer_login)
    }

    // Focus the specified PIN field and highlight its border
    private fun focusPinField(pinField: View?) {
        when (pinField) {
            pinCode1 -> focusAndHighlight(pinCode1, borderPinCode1)
            pinCode2 -> focusAndHighlight(pinCode2, borderPinCode2)
            pinCode3 -> focusAndHighlight(pinCode3, borderPinCode3)
            pinCode4 -> focusAndHighlight(pinCode4, borderPinCode4)
            pinCode5 -> focusAndHighlight(pinCode5, borderPinCode5)
        }
    }

    // Helper function to request focus on a PIN field and highlight its border
    private fun focusAndHighlight(pinField: View?, border: View?) {
        pinField?.requestFocus()
        highlightBorder(border)
    }

    // Handle the delete key press
    private fun handleDeleteKey(pinField: EditText?, previousField: EditText?) {
        if (pinField?.text.toString().isEmpty()) {
            clearPinField(previousField)
        } else {
            pinField?.setText("")
            clearPinField(pinField)
        }
    }

    // PIN text is changed, handle transitions to next fields
    private fun onPinTextChanged(s: Editable?) {
        when {
            s === pinCode1?.editableText -> moveToPinField(pinCode2, borderPinCode1)
            s === pinCode2?.editableText -> moveToPinField(pinCode3, borderPinCode2)
            s === pinCode3?.editableText -> moveToPinField(pinCode4, borderPinCode3)
            s === pinCode4?.editableText -> moveToPinField(pinCode5, borderPinCode4)
        }
    }

    // Unhighlight the specified border
    private fun unhighlightBorder(view: View?) {
        view?.background = resources.getDrawable(R.drawable.un_focus_border_text_streamer_login)
    }
}
