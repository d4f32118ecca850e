/*
 * Gson model for the "external_services" array of ExternalServices, defaulting to an empty mutable
 * list.
 */
package jp.telrolix.vplayer.free.response

import com.google.gson.annotations.SerializedName
import jp.telrolix.vplayer.free.Model.ExternalServices
import java.util.ArrayList

data class ExternalServicesResponse(@SerializedName("external_services") var externalServices: ArrayList<ExternalServices> = ArrayList())
