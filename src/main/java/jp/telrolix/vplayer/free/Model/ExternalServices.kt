/*
 * Gson-mapped record of an external service entry. Its annotated constructor properties carry the
 * thumbnail, description, section name, service URL, logo, display start and end dates, and
 * program strings. Five further private fields are reached only through explicit getter and setter
 * pairs.
 */
package jp.telrolix.vplayer.free.Model

import com.google.gson.annotations.SerializedName

data class ExternalServices (
  @SerializedName("thumbnail") var thumbnail: String? = null,
  @SerializedName("description") var description: String? = null,
  @SerializedName("section_name") var sectionName: String? = null,
  @SerializedName("service_url") var serviceUrl: String? = null,
  @SerializedName("logo") var logo: String? = null,
  @SerializedName("display_start_date") var startDate: String? = null,
  @SerializedName("display_end_date") var endDate: String? = null,
  @SerializedName("programs") var programs: ArrayList<String> = arrayListOf(),
){
  /**
   * These back the accessor pairs below, and each starts as null.
   */
  private var title: String? = null
  private var subtitle :  String? = null
  private var url : String? = null
  private var label : String? = null
  private var code : String? = null

  fun getLabel(): String? {
	// Each getter turns a null into an empty string, so callers never receive null even though the
	// return type allows it.
	return label ?: ""
  }

  fun setLabel(value: String?) {
	this.label = value
  }

  fun getUrl(): String? {
	return url ?: ""
  }

  fun setUrl(value: String?) {
	this.url = value
  }

  fun getCode(): String? {
	return code ?: ""
  }

  fun setCode(value: String?) {
	this.code = value
  }

  fun getSubtitle(): String? {
	return subtitle ?: ""
  }

  fun setSubtitle(value: String?) {
	this.subtitle = value
  }

  fun getTitle(): String? {
	return title ?: ""
  }

  fun setTitle(value: String?) {
	this.title = value
  }
}
