package jp.telrolix.vplayer.free.Model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Model class for Postcode
 *
 * @property code 郵便番号
 * @property prefCode 都道府県コード
 * @property cityCode 市町村コード
 */
class Postcode : Parcelable {

    /**
     * When reading, Gson accepts either key. When writing, it uses "code".
     */
    @SerializedName(value = "code", alternate = ["postCode"])
    var code: String? = null

    @SerializedName(value = "pref_code", alternate = ["prefCode"])
    var prefCode: String? = null

    @SerializedName(value = "city_code", alternate = ["cityCode"])
    var cityCode: String? = null

    /**
     * With no annotation, Gson maps sortOrder and address by their field names.
     */
    var sortOrder: Int? = null

    var address: String? = null

    override fun describeContents(): Int = 0

    // Only a marker is written; field values are not parcelled.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Only the marker goes into the parcel. The copy built from it has every field null.
        dest.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Postcode> = PostcodeCreator()
    }

    class PostcodeCreator : Parcelable.Creator<Postcode> {

        override fun createFromParcel(source: Parcel): Postcode {
            // The marker is consumed so the parcel position stays aligned for any data that
            // follows.
            source.readInt()
            return Postcode()
        }

        override fun newArray(size: Int): Array<Postcode?> = arrayOfNulls(size)
    }
}
