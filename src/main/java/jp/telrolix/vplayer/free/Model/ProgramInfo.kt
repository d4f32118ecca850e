/*
 * Immutable program entry built from six required values; the tvchannel parameter becomes the
 * tvChannel property.
 */
package jp.telrolix.vplayer.free.Model

class ProgramInfo(id: String, programId: String, title: String, logo: String, tvchannel: String, index: Int) {
  val id = id
  val programId = programId;
  val title = title
  val logo = logo
  val tvChannel = tvchannel
  val index = index
}
