/*
 * Carries a message string plus one optional payload, chosen by the constructor: a value with an
 * optional tag, a list, or a customize flag. Fields that the chosen constructor does not set stay
 * null or false, and private setters keep them fixed after construction.
 */
package jp.telrolix.vplayer.free.UI

class MessageHolder {
    var message: String
        private set
    var value: Any? = null
        private set
    var tag: String? = null
        private set
    var items: List<Any>? = null
        private set
    var isCustomize = false
        private set

    constructor(message: String) {
        this.message = message
    }

    constructor(message: String, obj: Any?) {
        this.message = message
        value = obj
    }

    constructor(message: String, obj: Any?, tag: String?) {
        this.message = message
        value = obj
        this.tag = tag
    }

    constructor(message: String, list: List<Any>?) {
        this.message = message
        items = list
    }

    constructor(message: String, isCustomize: Boolean) {
        this.message = message
        this.isCustomize = isCustomize
    }
}
