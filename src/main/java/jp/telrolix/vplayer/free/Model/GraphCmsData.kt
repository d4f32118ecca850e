/*
 * Wraps a campaign list; toString prints it under a GraphCMSData label.
 */
package jp.telrolix.vplayer.free.Model

data class GraphCmsData(val campaigns: List<Campaign2>){
  override fun toString(): String {
    return "GraphCMSData(campaigns=$campaigns)"
  }
}
