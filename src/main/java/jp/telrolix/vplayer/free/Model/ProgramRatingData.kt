/*
 * Bundles ProgramRating entries in a list that, unlike the fields it contains, is non-null.
 */
package jp.telrolix.vplayer.free.Model

data class  ProgramRatingData (
    val programRatingList : List<ProgramRating>
){
    fun getProgramRatingListValue():List<ProgramRating>{
        return this.programRatingList
    }
}
