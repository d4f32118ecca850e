/*
 * Declares the Gson model for a JSON config object that holds a name and a list of per-platform
 * URL entries, whose keys are mapped through the @SerializedName values.
 */
package jp.telrolix.vplayer.free

import com.google.gson.annotations.SerializedName

class AppConfig2 {

    @SerializedName("name")
    var name: String? = null

    @SerializedName("platforms")
    var platforms: ArrayList<PlatformUrls> = ArrayList()

    inner class PlatformUrls {
        @SerializedName("fire_tablet_dev")
        var fireTabletDev: String? = null

        @SerializedName("default")
        var defaultPlatform: String? = null

        @SerializedName("fire_tablet_beta")
        var fireTabletBeta: String? = null

        @SerializedName("fire_tablet_prod")
        var fireTabletProd: String? = null
    }
}
