package jp.telrolix.vplayer.free.Model

import android.os.Parcel
import android.os.Parcelable

/**
 * ChatModel - Data model representing a chat session with metadata.
 *
 * It implements Parcelable to allow passing between Android components.
 *
 * @property totalChat Total number of chats
 * @property pinMessageId ID of the pinned message
 * @property title Display title of the chat
 * @property pinCode PIN code of the chat
 */
class ChatModel(
    var totalChat: Int = 0,
    var pinMessageId: String = "",
    var title: String = "",
    var pinCode: String = ""
) : Parcelable {

    /**
     * Creator used by the Android framework to rebuild instances from Parcel data.
     */
    class ChatModelCreator : Parcelable.Creator<ChatModel> {

        /**
         * Unmarshals parcel data into a ChatModel instance.
         * @param source The Parcel containing serialized data
         * @return A new ChatModel instance populated with parcel data
         */
        override fun createFromParcel(source: Parcel): ChatModel {
            // Reads must match writeToParcel in order and type: one Int, then three strings. The
            // !! throws if a string comes back null, but the non-null constructor types keep null
            // from ever being written.
            return ChatModel(
                source.readInt(),
                source.readString()!!,
                source.readString()!!,
                source.readString()!!
            )
        }

        /**
         * Creates an array of ChatModel objects.
         * @param size The size of the array to create
         * @return An array of ChatModel objects
         */
        override fun newArray(size: Int): Array<ChatModel?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Describes the kinds of special objects contained in this Parcelable's marshaled representation.
     * @return 0, as no special objects are contained
     */
    override fun describeContents(): Int {
        // Nothing written here is a file descriptor, so no content flags are set.
        return 0
    }

    /**
     * Flattens this object in to a Parcel.
     * @param dest The Parcel in which the object should be written
     * @param flags Additional flags about how the object should be written
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // This write order is the parcel format. Change it only together with createFromParcel, or
        // fields are read into the wrong slots.
        writeInt(totalChat)
        writeString(pinMessageId)
        writeString(title)
        writeString(pinCode)
    }

    /**
     * Holds the static CREATOR field required by Android for Parcelable implementation.
     */
    companion object {
        /**
         * Creator instance used by Android framework to create ChatModel from Parcel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ChatModel> = ChatModelCreator()
    }
}
