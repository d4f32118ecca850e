package jp.telrolix.vplayer.free.Model

class Category2(val id: String? = null, val name: String? = null, val homeIndex: Int? = null) {
    /** Drawable shown beside the section title, when set. */
    var iconResId: Int? = null
}
