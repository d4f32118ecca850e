/*
 * Checks VmapXmlParser.parseAdBreaks, which fills a CuePoint list from a VMAP string and returns
 * whether it parsed. The adBreak helper builds one linear break whose ad tag URL ends in the given
 * name. The main test feeds four breaks, two of them sharing an offset, and the second test feeds
 * an unterminated tag.
 */
package jp.co.zenneno.videoplayerlib.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The ad cue points the player sets up from a VMAP document. */
@RunWith(RobolectricTestRunner::class)
class VmapXmlParserTest {

    private fun adBreak(offset: String, tag: String) =
        """<vmap:AdBreak timeOffset="$offset" breakType="linear"><vmap:AdSource><vmap:AdTagURI>http://localhost:18080/vast/$tag.xml</vmap:AdTagURI></vmap:AdSource></vmap:AdBreak>"""

    @Test
    fun findsPreMidAndPostRollsMergingBreaksOfOneOffset() {
        val xml = """<vmap:VMAP xmlns:vmap="http://www.iab.net/videosuite/vmap" version="1.0">""" +
            adBreak("start", "pre") + adBreak("00:01:30.500", "mid1") + adBreak("00:01:30.500", "mid2") +
            adBreak("end", "post") + "</vmap:VMAP>"
        val cues = mutableListOf<CuePoint>()

        assert(VmapXmlParser.parseAdBreaks(xml, cues))

        assertEquals(listOf(CuePoint.PositionType.BEFORE, CuePoint.PositionType.POINT_IN_TIME, CuePoint.PositionType.AFTER),
            cues.map { it.positionType })
        // 00:01:30.500 is read as milliseconds: 90 s plus 500 ms gives 90500.
        assertEquals(90500L, cues[1].position)
        assertEquals(listOf("Pre-roll", "Mid-roll1", "Post-roll"), cues.map { it.properties["name"] })
        // The two breaks at the same offset become one cue. It holds both tag URLs in document
        // order and reports adNumber=2 in its metadata.
        assertEquals(listOf("http://localhost:18080/vast/mid1.xml", "http://localhost:18080/vast/mid2.xml"),
            cues[1].properties["adtag_array"])
        assertEquals("#vmap&adNumber=2", cues[1].properties["metadata"])
    }

    @Test
    fun rejectsADocumentThatDoesNotParse() {
        assertFalse(VmapXmlParser.parseAdBreaks("<vmap:VMAP", mutableListOf()))
    }
}
