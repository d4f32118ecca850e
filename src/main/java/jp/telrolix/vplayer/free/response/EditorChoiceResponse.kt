/*
 * Gson model for the "editor_choice" array of ProgramTag, initialised to an empty list.
 */
package jp.telrolix.vplayer.free.response

import com.google.gson.annotations.SerializedName
import jp.telrolix.vplayer.free.Model.ProgramTag
import java.util.ArrayList

class EditorChoiceResponse {

    @SerializedName("editor_choice")
    var editorChoices: List<ProgramTag> = ArrayList()

}
