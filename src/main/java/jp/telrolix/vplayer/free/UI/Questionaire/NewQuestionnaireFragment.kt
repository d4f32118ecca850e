/*
 * Shows the questionnaire as a dialog that hosts its pages in its own child fragment manager,
 * starting with IntroQuestionnaireFragment. Because the intro page is added here, its
 * parentFragmentManager is this dialog's child manager, so later pages replace one another inside
 * this dialog. Each time the dialog resumes or becomes menu-visible it logs a start_questionnaire
 * event tagged with location and puts MainActivity into questionnaire mode. Dismissal tells
 * MainActivity to clear the questionnaire.
 */
package jp.telrolix.vplayer.free.UI.Questionaire

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
import android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.R

class NewQuestionnaireFragment : DialogFragment() {
    private var showSkipButton = false
    /**
     * This is a field kept in the saved instance state, so a recreated dialog keeps the location
     * last set with setLocation.
     */
    private var location = "home"
    /**
     * Passes the skip-button flag from this dialog's arguments on to the intro page.
     */
    private fun showIntroFragment() {
        val fragment = IntroQuestionnaireFragment.newInstance(showSkipButton)
        childFragmentManager
            .beginTransaction()
            .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
            .replace(R.id.questionnair_fragment, fragment)
            ?.commit()
    }

    /**
     * Uses requireContext, so this throws if the dialog is not attached; setMenuVisibility catches
     * that, onResume does not. Each call logs one more event.
     */
    private fun logScreenView() {
        AnalyticsEvents.logEventWithLocation(
            requireContext().applicationContext,
            "start_questionnaire",
            location,
            hashMapOf<String, Any>("screen_type" to "home"),
            true,
        )
        val mainAct = activity
        if (mainAct is MainActivity) {
            mainAct.updateBottomNavVisibility(true)
        }
    }

    /**
     * Should be called before the dialog resumes if the first logged event is to carry it;
     * otherwise "home" is used.
     */
    fun setLocation(location: String) {
        this.location = location
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments leave the skip button hidden.
        arguments?.let {
            showSkipButton = it.getBoolean("isShowSkipButton")
        }
        savedInstanceState?.getString("location")?.let {
            location = it
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("location", location)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.fragment_questionaire_new, container, false)
        // The intro screen is set up only on a fresh start; a restored child screen is kept.
        if (savedInstanceState == null) {
            showIntroFragment()
        }
        return view
    }

    /**
     * Runs on every dismissal, including through skip, which reaches
     * MainActivity.closeQuestionnaire from the intro page.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        val mainAct = activity
        if (mainAct is MainActivity) {
            mainAct.clearQuestionnaire()
        }
    }

    override fun onResume() {
        super.onResume()
        // Hidden dialogs log nothing on resume.
        if (!isHidden) logScreenView()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        val ctx = context ?: return
        val window = activity?.window
        window?.addFlags(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window?.clearFlags(FLAG_TRANSLUCENT_STATUS)
        // Applies the same status bar flags and colour as the intro page, here as soon as the
        // dialog's view exists.
        window?.statusBarColor = ContextCompat.getColor(ctx, R.color.bg_video)
    }

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        if (menuVisible) {
            try {
                // Exceptions, such as one from requireContext before the dialog is attached, are
                // printed and not thrown.
                logScreenView()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(showSkipButton: Boolean): NewQuestionnaireFragment =
            NewQuestionnaireFragment().apply {
                // The flag goes in the arguments Bundle so it survives the dialog being recreated,
                // like location does through onSaveInstanceState.
                arguments =
                    Bundle().apply {
                        putBoolean("isShowSkipButton", showSkipButton)
                    }
            }
    }
}
