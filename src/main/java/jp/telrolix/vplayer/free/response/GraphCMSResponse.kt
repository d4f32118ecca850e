/*
 * Wraps the top-level "data" object of a reply as GraphCmsData.
 */
package jp.telrolix.vplayer.free.response

import jp.telrolix.vplayer.free.Model.GraphCmsData

data class GraphCMSResponse (
    val data: GraphCmsData
)
