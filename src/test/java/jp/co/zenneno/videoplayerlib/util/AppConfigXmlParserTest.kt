/*
 * Checks that AppConfigXmlParser.parseAppConfigs fills a map from an appConfig XML string and
 * returns true, and that an entry without its own adBaseUri takes the android URL from the default
 * entry.
 */
package jp.co.zenneno.videoplayerlib.util

import jp.co.zenneno.videoplayerlib.model.AdType
import jp.co.zenneno.videoplayerlib.model.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The player's app/ad config XML: every config starts from the "default" one. */
@RunWith(RobolectricTestRunner::class)
class AppConfigXmlParserTest {

    @Test
    fun configsInheritTheDefaultsTheyDoNotSet() {
        val xml = """<appConfig><configs>
            <config id="vplayer"><adType>1</adType></config>
            <config id="default"><adType>3</adType><adBaseUri><android>http://localhost:18080/ad/</android></adBaseUri></config>
            </configs></appConfig>"""
        val out = HashMap<String, AppConfig>()

        assert(AppConfigXmlParser.parseAppConfigs(xml, out))

        // The default entry only feeds the others; it does not become a key of the filled map
        // itself.
        assertEquals(setOf("vplayer"), out.keys)
        assertEquals(AdType.AOL, out["vplayer"]!!.adType)
        assertEquals("http://localhost:18080/ad/", out["vplayer"]!!.adUrl)
    }
}
