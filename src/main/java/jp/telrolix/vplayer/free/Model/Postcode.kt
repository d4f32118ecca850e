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

    // A marker is written first, followed by the field values.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The marker goes into the parcel ahead of the fields.
        dest.writeInt(1)
        dest.writeString(code)
        dest.writeString(prefCode)
        dest.writeString(cityCode)
        dest.writeValue(sortOrder)
        dest.writeString(address)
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
            return Postcode().apply {
                code = source.readString()
                prefCode = source.readString()
                cityCode = source.readString()
                sortOrder = source.readValue(Int::class.java.classLoader) as Int?
                address = source.readString()
            }
        }

        override fun newArray(size: Int): Array<Postcode?> = arrayOfNulls(size)
    }
}
