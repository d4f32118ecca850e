package jp.telrolix.vplayer.free.Model

import android.os.Parcel
import android.os.Parcelable

import java.util.Date

/**
 * ItemChat - Data model representing a single chat message.
 *
 * Implements Parcelable to allow passing between Android components.
 *
 * @property id Identifier for the chat message
 * @property message The text of the chat message
 * @property user_name Name of the message author
 * @property reaction_1 Value of the first reaction
 * @property reaction_2 Value of the second reaction
 * @property reaction_3 Value of the third reaction
 * @property reaction_4 Value of the fourth reaction
 * @property created_at Creation date
 * @property createdAt Creation time as a string
 * @property createdAtTime Creation time as a number
 *
 * The additional mutable properties are not written to the parcel.
 */
class ItemChat(
    var id: String,
    val message: String,
    val user_name: String,
    val reaction_1: Long,
    val reaction_2: Long,
    val reaction_3: Long,
    val reaction_4: Long,
    val created_at: Date?,
    val createdAt: String,
    val createdAtTime: Long
) : Parcelable {

    /**
     * These fields are not parcelled. After a round trip they fall back to false or "", so set
     * them again on the receiving side.
     */
    var isHidden = false
    var isFlagged = false
    var userIcon = ""
    var userTitle = ""
    var subtitle = ""
    var source = ""
    var language = ""
    var region = ""

    /**
     * Creator used by the Android framework to rebuild instances from Parcel data.
     */
    class ItemChatCreator : Parcelable.Creator<ItemChat> {

        /**
         * Unmarshals parcel data into an ItemChat instance.
         * @param source The Parcel containing serialized data
         * @return A new ItemChat instance populated with parcel data
         */
        override fun createFromParcel(source: Parcel): ItemChat = with(source) {
            // Reads mirror writeToParcel in order: three strings, four longs, the Date, a string
            // and a long. The !! on each string throws if the parcel holds null there. Only
            // created_at may come back null.
            ItemChat(
                id = readString()!!,
                message = readString()!!,
                user_name = readString()!!,
                reaction_1 = readLong(),
                reaction_2 = readLong(),
                reaction_3 = readLong(),
                reaction_4 = readLong(),
                created_at = readSerializable() as Date?,
                createdAt = readString()!!,
                createdAtTime = readLong()
            )
        }

        /**
         * Creates an array of ItemChat objects.
         * @param size The size of the array to create
         * @return An array of ItemChat objects
         */
        override fun newArray(size: Int): Array<ItemChat?> {
            // The slots start as nulls and are filled by the caller.
            return arrayOfNulls(size)
        }
    }

    /**
     * Describes the kinds of special objects contained in this Parcelable's marshaled representation.
     * @return 0, as no special objects are contained
     */
    override fun describeContents(): Int {
        // No file descriptors are written, so no content flags are set.
        return 0
    }

    /**
     * Flattens this object in to a Parcel.
     * @param dest The Parcel in which the object should be written
     * @param flags Additional flags about how the object should be written
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // Keep this order in step with createFromParcel. The Date sits between the reactions and
        // createdAt, so moving it breaks every later read.
        writeString(id)
        writeString(message)
        writeString(user_name)
        writeLong(reaction_1)
        writeLong(reaction_2)
        writeLong(reaction_3)
        writeLong(reaction_4)
        // A null created_at is accepted and read back as null. A non-null Date goes through Java
        // serialization rather than a plain long.
        writeSerializable(created_at)
        writeString(createdAt)
        writeLong(createdAtTime)
    }

    /**
     * Holds the static CREATOR field required by Android for Parcelable implementation.
     */
    companion object {
        /**
         * Creator instance used by Android framework to create ItemChat from Parcel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ItemChat> = ItemChatCreator()
    }
}
