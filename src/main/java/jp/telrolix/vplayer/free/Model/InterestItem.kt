package jp.telrolix.vplayer.free.Model

import android.os.Parcel
import android.os.Parcelable

/**
 * InterestItem - Data model representing an interest item.
 *
 * It implements Parcelable to allow passing between Android components.
 *
 * @property id Identifier for the interest item
 * @property type Type of the interest
 * @property title Display title for the interest
 * @property icon Icon for visual display
 * @property selected Whether this interest is currently selected
 */
class InterestItem(
    val id: Int,
    val type: Int,
    val title: String,
    val icon: Int,
    var selected: Boolean
) : Parcelable {

    /**
     * Creator used by the Android framework to rebuild instances from Parcel data.
     */
    class InterestItemCreator : Parcelable.Creator<InterestItem> {

        /**
         * Unmarshals parcel data into an InterestItem instance.
         * @param source The Parcel containing serialized data
         * @return A new InterestItem instance populated with parcel data
         */
        override fun createFromParcel(source: Parcel): InterestItem = InterestItem(
            id = source.readInt(),
            type = source.readInt(),
            title = source.readString()!!,
            icon = source.readInt(),
            selected = source.readInt() != 0
        )

        /**
         * Creates an array of InterestItem objects.
         * @param size The size of the array to create
         * @return An array of InterestItem objects
         */
        override fun newArray(size: Int): Array<InterestItem?> {
            // The slots start as nulls and are filled by the caller.
            return arrayOfNulls(size)
        }
    }

    /**
     * Describes the kinds of special objects contained in this Parcelable's marshaled representation.
     * @return 0, as no special objects are contained
     */
    override fun describeContents(): Int {
        // Only ints and a string are written, so no content flags are needed.
        return 0
    }

    /**
     * Flattens this object in to a Parcel.
     * @param dest The Parcel in which the object should be written
     * @param flags Additional flags about how the object should be written
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // This write order is the parcel format that createFromParcel reads back. A mismatch
        // shifts every later field, for example reading title's bytes as icon.
        writeInt(id)
        writeInt(type)
        writeString(title)
        writeInt(icon)
        // Parcel has no boolean write here, so selected is stored as 1 or 0. On read, any nonzero
        // value becomes true.
        writeInt(if (selected) 1 else 0)
    }

    /**
     * Holds the static CREATOR field required by Android for Parcelable implementation.
     */
    companion object {
        /**
         * Creator instance used by Android framework to create InterestItem from Parcel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<InterestItem> = InterestItemCreator()
    }
}
