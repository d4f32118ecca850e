/*
 * Gson model for the "fan_program" array of FanProgram entries, initialised to an empty list.
 */
package jp.telrolix.vplayer.free.response

import com.example.example.FanProgram
import com.google.gson.annotations.SerializedName
import java.util.ArrayList

class FanProgramResponse {

    @SerializedName("fan_program")
    var fanPrograms: ArrayList<FanProgram> = ArrayList()

}
