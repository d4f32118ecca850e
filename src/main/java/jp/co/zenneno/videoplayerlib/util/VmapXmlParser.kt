/*
 * Turns a VMAP document into ad cue points. The root's vmap:AdBreak children are grouped by
 * consecutive equal timeOffset, and each group becomes one cue point carrying the ad tag URLs of
 * its linear breaks. Start, end and clock offsets map to pre-roll, post-roll and numbered mid-roll
 * positions.
 */
package jp.co.zenneno.videoplayerlib.util

object VmapXmlParser : XmlParser() {

    /**
     * Splits on ':' or '.' and sums hours, minutes, seconds and a fourth field taken as raw
     * milliseconds. For example, "00:01:30.500" gives 60000 + 30000 + 500 = 90500, and a null
     * string gives 0.
     */
    private fun parseTimeToMillis(str: String?): Long {
        var timezones = str?.split(Regex("[:.]"))?.toTypedArray()
        return timezones?.let {
            var millis: Long = 0
            if (it.size >= 1) { millis += Util.parseInt(it[0], 0) * 3600000 }
            if (it.size >= 2) { millis += Util.parseInt(it[1], 0) * 60000 }
            if (it.size >= 3) { millis += Util.parseInt(it[2], 0) * 1000 }
            if (it.size >= 4) { millis += Util.parseInt(it[3], 0) }
            millis
        } ?: 0
    }

    /**
     * Appends to the caller's list without clearing it. Returns false when parsing fails or an
     * exception is thrown, and true otherwise, even if nothing was added.
     */
    @JvmStatic
    fun parseAdBreaks(xmlString: String?, cuePointList: MutableList<CuePoint>): Boolean {
        try {
            val root = parse(xmlString)
                ?: return false

            val elem = root.getChildrenByName("vmap:AdBreak")

            var i = 0
            var mid_roll_idx = 0
            while (i < elem.size) {
                val time_offset = elem[i].getAttribute("timeOffset")
                if (Util.isEmpty(time_offset)) {
                    i++
                    continue
                }
                val urlArr = mutableListOf<String?>()
                // Consumes the run of breaks sharing this timeOffset, ignoring case. The first one
                // always matches itself, so i advances and the outer loop ends. Breaks without an
                // offset inside the run are skipped without ending it.
                while (i < elem.size) {
                    val e = elem[i]
                    val offset = e.getAttribute("timeOffset")
                    if (!Util.isEmpty(offset)) {
                        if (!offset.equals(time_offset, true)) {
                            break
                        }
                        val breakType = e.getAttribute("breakType")
                        // A missing path yields an empty placeholder element with null text, so
                        // the vmap:AdTagURI fallback runs instead of throwing.
                        var adTagUrl = e.requireElementWithSeparator("vmap:AdSource/vmap:VASTAdData/VAST/Ad/Wrapper/VASTAdTagURI")
                                .getTrimmedText()
                        if (Util.isEmpty(adTagUrl)) {
                            adTagUrl = e.requireElementWithSeparator("vmap:AdSource/vmap:AdTagURI")
                                    .getTrimmedText()
                        }
                        if (!Util.isEmpty(breakType) && breakType.equals("linear", true)) {
                            if (!Util.isEmpty(adTagUrl)) {
                                urlArr.add(adTagUrl)
                            }
                        }
                    }
                    i++
                }
                var cuePoint: CuePoint? = null
                val properties = HashMap<String,Any>()
                // A group with no linear URL still yields a cue point, with adNumber=0.
                properties["metadata"] = String.format("#vmap&adNumber=%d", urlArr.size)
                properties["adtag_array"] = urlArr
                if (time_offset.equals("start", true)) {
                    properties["name"] = "Pre-roll"
                    cuePoint = CuePoint(CuePoint.PositionType.BEFORE,
                            "ad",
                            properties)
                } else if (time_offset.equals("end", true)) {
                    properties["name"] = "Post-roll"
                    cuePoint = CuePoint(CuePoint.PositionType.AFTER,
                            "ad",
                            properties)
                }
                // Offsets that are neither start, end nor this clock form leave cuePoint null, so
                // that group adds nothing.
                if (time_offset?.matches(Regex("[0-9]{2}:[0-9]{2}:[0-9]{2}.*")) == true) {
                    val millis = parseTimeToMillis(time_offset)
                    if (millis == 0L) {
                        properties["name"] = "Pre-roll"
                        cuePoint = CuePoint(CuePoint.PositionType.BEFORE,
                                "ad",
                                properties)
                    } else {
                        // Counts only nonzero clock offsets: 00:00:00, 00:05:00 and 00:10:00 give
                        // Pre-roll, Mid-roll1 and Mid-roll2.
                        mid_roll_idx++
                        val adName = String.format("Mid-roll%d", mid_roll_idx)
                        properties["name"] = adName
                        cuePoint = CuePoint(millis,
                                CuePoint.PositionType.POINT_IN_TIME,
                                "ad",
                                properties)
                    }
                }
                if (cuePoint != null) {
                    cuePointList.add(cuePoint)
                }
            }

            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }
}
