/*
 * Read-only record of a program's id, title, thumbnail URL and site, exposed through getters.
 */
package jp.telrolix.vplayer.free.Model

data class Program (
    private val programId:String,
    private val programTitle: String,
    private val thumbnail: String,
    private val site: String,
)
{
    fun getId() : String {
        return programId
    }

    /**
     * Returns programTitle, since there is no separate name field.
     */
    fun getName() : String {
        return programTitle
    }

    fun getSiteName() : String {
        return site
    }

    fun getThumbnailUrl() : String {
        return thumbnail
    }
}
