/*
 * Builds an element tree from an XML string with an XmlPullParser and offers path lookups on it.
 * parse walks events through parseTree, whose start-tag handlers create an XmlElement, copy its
 * attributes and recurse through parseInto until that element's end tag, so each child is complete
 * before it joins its parent. Text is stored only when it directly precedes an element's end tag
 * with no child before it. Lookups compare names ignoring case.
 */
package jp.co.zenneno.videoplayerlib.util

import java.io.IOException
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * XML文字列解析
 */
open class XmlParser {

    /**
     * XML要素
     */
    class XmlElement(name: String?) {

        // フィールド
        private var attributes: MutableMap<String, String>? = null
        var children: MutableList<XmlElement>? = null
            private set
        var text: String? = null
        var name: String

        /**
         * The parameter is nullable, so a null name fails here. An empty name is allowed and is
         * used for placeholders.
         */
        init {
            if (name == null) {
                throw NullPointerException("element name is null.")
            }
            this.name = name
        }

        // メソッド

        fun addChild(child: XmlElement) {
            if (this.children == null) {
                this.children = ArrayList()
            }
            this.children!!.add(child)
        }

        fun findElement(path: String?): XmlElement? {
            return findElementWithSeparator(path)
        }

        /**
         * Splits the path and descends one level per segment, following the first child whose name
         * matches ignoring case; later siblings of the same name are never tried. For example,
         * "vmap:AdSource/vmap:AdTagURI" matches an AdSource child, then its AdTagURI child.
         * Returns null as soon as a step finds no match.
         */
        fun findElementWithSeparator(path: String?, separator: String? = SEPARATOR): XmlElement? {
            if (path == null || separator == null) {
                throw NullPointerException("path or separator parameters is null.")
            }

            val names = path.split(separator).toTypedArray()
            return if (names.isEmpty()) null else findChildRecursive(this, names, 0)
        }

        /**
         * Null when no attribute was ever set or the key is absent. Keys are matched
         * case-sensitively.
         */
        fun getAttribute(key: String?): String? {
            return if (this.attributes == null) null else this.attributes!![key]
        }

        fun getChildrenByName(name: String?): List<XmlElement> {
            val ret = ArrayList<XmlElement>()
            // Children stay null until addChild, so an element without children gives an empty list.
            this.children?.forEach { xmlElement ->
                if (xmlElement.name.equals(name, ignoreCase = true)) {
                    ret.add(xmlElement)
                }
            }
            return ret
        }

        /**
         * Strips characters with code 32 or below from both ends: start moves right past leading
         * ones, then end moves left past trailing ones. For example, "  ab \n" keeps indices 2..3,
         * giving "ab". All-whitespace or empty text gives "", and only null text gives null.
         */
        fun getTrimmedText(): String? {
            var trimmedText: String? = null
            this.text?.let {
                var start = 0
                var end = it.length - 1
                var firstCharDetected = false
                var lastCharDetected = false

                while (start <= end) {
                    val nextChar = it[if (!lastCharDetected) start else end]
                    val nextCharIsSpace = nextChar.code <= 32
                    if (!lastCharDetected) {
                        if (!nextCharIsSpace) {
                            firstCharDetected = true
                            lastCharDetected = true
                        } else if (!firstCharDetected) {
                            start++
                        }
                    } else {
                        if (!nextCharIsSpace) {
                            break
                        }

                        --end
                    }
                }

                trimmedText = it.subSequence(start, end + 1).toString()
            }
            return trimmedText
        }

        fun requireElement(path: String?): XmlElement {
            return requireElementWithSeparator(path)
        }

        /**
         * Never returns null. On a miss it builds a new empty-named element with no children,
         * attributes or text, so chained lookups and getTrimmedText return null or empty results.
         */
        fun requireElementWithSeparator(path: String?, separator: String? = SEPARATOR): XmlElement {
            var element = this.findElementWithSeparator(path, separator)
            return if (element != null) element else XmlElement("")
        }

        fun setAttribute(name: String, value: String) {
            if (this.attributes == null) {
                this.attributes = HashMap()
            }

            attributes!![name] = value
        }

        companion object {
            const val SEPARATOR = "/"

            private fun findChildRecursive(parent: XmlElement, names: Array<String>, index: Int): XmlElement? {
                parent.children?.let {
                    val child: XmlElement? = null
                    val indexName = names[index]
                    for (currentElement in it) {
                        if (currentElement.name.equals(indexName, ignoreCase = true)) {
                            if (names.size > index + 1) {
                                return findChildRecursive(currentElement, names, index + 1)
                            }

                            return currentElement
                        }
                    }
                    return child
                }

                return null
            }
        }
    }

    /**
     * Invoked with the parser on a START_TAG; the handlers here consume that element's subtree up
     * to its END_TAG.
     */
    interface ElementStartHandler {
        @Throws(IOException::class, XmlPullParserException::class)
        fun handleStartTag(parser: XmlPullParser)
    }

    interface TextHandler {
        fun handleText(text: String?)
    }

    companion object {
        /**
         * Returns the first top-level element with its whole subtree. Returns null when there is
         * no element or an XmlPullParserException or IOException occurs, and partial results are
         * discarded. With the factory's default settings namespace processing is off, so names
         * keep prefixes such as vmap:AdBreak.
         */
        fun parse(text: String?) : XmlElement? {
            var children: XmlElement? = null
            try {
                val parser = XmlPullParserFactory.newInstance().newPullParser()
                parser.setInput(StringReader(text))
                val depth = ArrayList<XmlElement>()
                parseTags(parser, object : ElementStartHandler {
                    override fun handleStartTag(parser: XmlPullParser) {
                        val newElement = XmlElement(parser.name)

                        for (i in 0 until parser.attributeCount) {
                            val name = parser.getAttributeName(i)
                            val value = parser.getAttributeValue(null, name)
                            newElement.setAttribute(name, value)
                        }

                        parseInto(parser, newElement)
                        // Added only after parseInto has read up to this element's end tag, so the
                        // list holds complete elements.
                        depth.add(newElement)
                    }
                })
                if (depth.size > 0) {
                    children = depth[0]
                }
            } catch (e1: XmlPullParserException) {
                e1.printStackTrace()
            } catch (e2: IOException) {
                e2.printStackTrace()
            }
            return children
        }

        @Throws(IOException::class, XmlPullParserException::class)
        protected fun parseTags(parser: XmlPullParser, startHandler: ElementStartHandler?) {
            parseTree(parser, startHandler, null)
        }

        @Throws(IOException::class, XmlPullParserException::class)
        protected fun parseTree(parser: XmlPullParser, startHandler: ElementStartHandler?, textHandler: TextHandler?) {
            // This is the depth of the current START_TAG, or 0 at document start. The matching
            // END_TAG reports the same depth, which tells the loop its element is finished. When
            // called from parse, no end tag has depth 0, so the walk runs to END_DOCUMENT.
            val startDepth = parser.depth
            var parsed = false
            parser.next()
            var eventType = parser.eventType

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Only text seen before any child start tag counts, and it is kept only if the
                // next event closes the element. The event read here is handled in the same pass,
                // so a start tag right after text is not skipped.
                if (eventType == XmlPullParser.TEXT) {
                    if (!parsed) {
                        val text = parser.text
                        eventType = parser.next()
                        if (eventType == XmlPullParser.END_TAG && textHandler != null) {
                            textHandler.handleText(text)
                        }
                    }
                }

                if (eventType != XmlPullParser.START_TAG) {
                    if (eventType == XmlPullParser.END_TAG && parser.depth == startDepth) {
                        return
                    }
                } else {
                    // The handler leaves the parser on the child's END_TAG; the next() below moves
                    // past it.
                    if (startHandler != null) {
                        startHandler.handleStartTag(parser)
                    }
                    parsed = true
                }

                eventType = parser.next()
            }
            return
        }

        @Throws(IOException::class, XmlPullParserException::class)
        protected fun parseInto(parser: XmlPullParser, element: XmlElement) {
            // Each child found inside element is built the same way and appended once its own
            // subtree is read, keeping document order among siblings.
            parseTree(parser, object : ElementStartHandler {
                override fun handleStartTag(parser: XmlPullParser) {
                    val newElement = XmlElement(parser.name)

                    for (i in 0 until parser.attributeCount) {
                        val name = parser.getAttributeName(i)
                        val value = parser.getAttributeValue(null, name)
                        newElement.setAttribute(name, value)
                    }

                    parseInto(parser, newElement)
                    element.addChild(newElement)
                }
            }, object : TextHandler {
                override fun handleText(text: String?) {
                    // Given the checks in parseTree, this runs at most once per element.
                    element.text = text
                }
            })
        }

    }
}
