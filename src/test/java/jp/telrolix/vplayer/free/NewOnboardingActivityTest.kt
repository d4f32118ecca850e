package jp.telrolix.vplayer.free

import android.content.Intent
import android.view.View
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import jp.telrolix.vplayer.free.UI.Onboarding.NewOnboardingActivity
import jp.telrolix.vplayer.free.UI.Questionaire.QuestionnaireFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The onboarding: genres, the questionnaire, the interest step, then the main shell. */
@RunWith(RobolectricTestRunner::class)
class NewOnboardingActivityTest {

    @Test
    fun skippingTheInterestStepCompletesTheOnboardingAndOpensTheMainShell() {
        val activity = Robolectric.buildActivity(NewOnboardingActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), NewOnboardingActivity::class.java).putExtra("programID", "p1")).setup().get()
        activity.findViewById<View>(R.id.tv_genre_1).performClick()
        activity.findViewById<View>(R.id.btn_submit).performClick()
        ShadowLooper.idleMainLooper()
        val questionnaire = activity.supportFragmentManager.findFragmentById(R.id.new_onboarding_fragment) as QuestionnaireFragment
        questionnaire.requireView().findViewById<View>(R.id.btn_cancel).performClick()
        ShadowLooper.idleMainLooper()

        // The interest step: its footer's skip button ends the onboarding
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewCategories)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 10000)
        list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)!!.itemView.findViewById<View>(R.id.btn_cancel).performClick()

        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("welcome_complete", false))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals("p1", next.getStringExtra("programID"))
        assertTrue(activity.isFinishing)
    }
}
