package jp.telrolix.vplayer.free.Model

class Category2(val id: String? = null, val name: String? = null, val homeIndex: Int? = null)
