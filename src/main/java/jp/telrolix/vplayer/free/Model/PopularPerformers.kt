/*
 * Wraps the list of strings Gson maps from the "popular_performers" key; the getter hands back the
 * held list itself, and the setter swaps in the caller's list.
 */
package jp.telrolix.vplayer.free.Model

import com.google.gson.annotations.SerializedName

data class PopularPerformers(
    @SerializedName("popular_performers")
    private var popularPerformers: ArrayList<String> = ArrayList()
)
{
    fun getPerformers() : ArrayList<String> {
        return popularPerformers
    }

    fun setPerformers(performers: ArrayList<String>) {
        popularPerformers = performers
    }
}
