/*
 * A full-screen dialog that asks for a streamer name and stores the trimmed entry in default
 * shared preferences under "streamer_name". onCreate reads any saved name. onCreateView inflates
 * the layout, caches its views and sets the border's top margin by orientation. onViewCreated
 * focuses the field, binds listeners and restores the saved text. onStart makes the window
 * transparent, undimmed and full-size. The close button, the back key and OK all end in
 * dismissDialog, which tells the DismissListener whether the dialog was cancelled.
 */
package jp.telrolix.vplayer.free.UI.streamerLogin

import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.R

class StreamerLoginInputUserNameDialog : DialogFragment() {
    private var streamerName: String = ""

    private var borderView: View? = null
    private var editText: AppCompatEditText? = null
    private var closeButton: ImageView? = null
    private var okButton: ImageView? = null
    private var listener: DismissListener? = null

    /**
     * Created on first use because requireContext() throws before the fragment is attached; the
     * first read happens in onCreate.
     */
    private val sharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(requireContext())
    }

    private val prefs: SharedPreferences
        get() = sharedPreferences

    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun afterTextChanged(s: Editable?) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // The length is taken after trimming, so input of only spaces hides OK, and a null
            // sequence counts as length 0.
            val hasText = (s?.trim()?.length ?: 0) > 0
            if (hasText) {
                showOkButton()
            } else {
                hideOkButton()
            }
        }
    }

    /**
     * OK saves first and then dismisses with isCancel false, while close dismisses with isCancel
     * true.
     */
    private val clickListener: View.OnClickListener = View.OnClickListener { view ->
        when (view?.id) {
            R.id.img_close -> dismissDialog(true)
            R.id.img_ok -> {
                saveStreamerName()
                dismissDialog(false)
            }
        }
    }

    // Back key closes the dialog as cancelled
    private val keyListener: DialogInterface.OnKeyListener = DialogInterface.OnKeyListener { _, keyCode, event ->
        val isKeyDown = event?.action == KeyEvent.ACTION_DOWN
        if (isKeyDown && keyCode == KeyEvent.KEYCODE_BACK) {
            dismissDialog(true)
        }
        // Returning false leaves the key unconsumed, so the dialog's own back handling still runs
        // after dismissDialog.
        return@OnKeyListener false
    }

    companion object {
        @JvmStatic
        fun newInstance() = StreamerLoginInputUserNameDialog()
    }

    /**
     * Without a listener set here, dismissals are not reported to anyone.
     */
    fun setListener(listener: DismissListener) {
        this.listener = listener
    }

    private fun bindListeners() {
        closeButton ?. setOnClickListener(clickListener)
        okButton ?. setOnClickListener(clickListener)
        editText ?. addTextChangedListener(textWatcher)
    }

     private fun initView(view: View) {
        borderView = view.findViewById(R.id.border_view_of_user_name)
        editText = view.findViewById(R.id.edit_text_user_name)
        closeButton = view.findViewById(R.id.img_close)
        okButton = view.findViewById(R.id.img_ok)
    }

    private fun saveStreamerName() {
        val editableText = editText?.text?.trim()
        // apply() writes to disk asynchronously, but later reads through the same preferences see
        // the new value.
        prefs.edit().putString("streamer_name", editableText.toString()).apply()
    }

    // Also closes the dialog registered under the shared tag
    private fun dismissDialog(isCancel: Boolean) {
        // Dismisses whatever fragment is registered under the shared tag, cast to DialogFragment;
        // when this fragment has no activity, nothing is dismissed here.
        activity?.supportFragmentManager?.let { fragmentManager ->
            val fragment = fragmentManager.findFragmentByTag(CommonKotlin.streamerLoginDialogTag)
            (fragment as DialogFragment).dismiss()
        }

        // The keyboard is hidden and the listener is notified even when no activity was found.
        CommonKotlin.hideKeyboard(editText, context)
        listener?.onDismiss(isCancel)
    }

    private fun showOkButton() {
        okButton?.visibility = View.VISIBLE
    }

    private fun hideOkButton() {
        okButton?.visibility = View.GONE
    }

    private fun updateTopMargin(configuration: Configuration) {
        // Landscape gets 20 dp and every other orientation 79 dp, both converted to pixels by
        // AppConfigHelper.dpToPxXdpi. The params are assigned back so the change takes effect.
        val layoutParams = borderView ?.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.topMargin = if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AppConfigHelper.dpToPxXdpi(context, 20f)
        } else {
            AppConfigHelper.dpToPxXdpi(context, 79F)
        }
        borderView ?.layoutParams = layoutParams
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume so the keyboard never stays up while the dialog is paused.
        CommonKotlin.hideKeyboard(editText, context)
    }

    override fun onResume() {
        super.onResume()
        context?.run { CommonKotlin.showKeyboardDelayed(this, 0) }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Reapplies the orientation margin on rotation, since onCreateView sets it only at
        // inflation.
        updateTopMargin(newConfig)
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An absent key yields the empty default, which onViewCreated treats as no saved name.
        streamerName = prefs.getString("streamer_name", "").toString()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_streamer_login_input_user_name, container, false)
        initView(view)

        val configuration = resources.configuration
        updateTopMargin(configuration)
        return view
    }

    override fun onStart() {
        super.onStart()
        // Returns early when there is no Dialog, for example when the fragment is not shown as a
        // dialog.
        val dialog = dialog ?: return
        // ColorDrawable(0) is fully transparent, so only the inflated layout is drawn; together
        // with cleared dimming and MATCH_PARENT size, the window covers the screen without shading
        // what lies behind it.
        dialog.window ?.setBackgroundDrawable(ColorDrawable(0))
        dialog.window ?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.window ?.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnKeyListener(keyListener)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        editText?.requestFocus()
        // Listeners are bound before setText, so the watcher also reacts to the restored name.
        bindListeners()
        if (streamerName != "") {
            editText?.setText(streamerName)
            // Puts the cursor after the restored text; for example, a 5-character name places it
            // at index 5.
            editText?.setSelection(streamerName.length);
            showOkButton()
        }
    }
}
