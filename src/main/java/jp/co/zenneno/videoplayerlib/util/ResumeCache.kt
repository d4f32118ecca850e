/*
 * Keeps a process-wide list of playback resume points, matched by video id regardless of case, and
 * mirrors it to a private app file through Java serialization. Every public entry point is a
 * synchronized companion method that first gets the single instance through ensureInstance, which
 * reads the file only when it creates that instance. store and remove change the in-memory list
 * and then rewrite the whole file each time. The list runs from oldest to newest, and both
 * eviction and lookup depend on that order.
 */
package jp.co.zenneno.videoplayerlib.util

import android.content.Context
import jp.co.zenneno.videoplayerlib.model.ResumeInfo
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class ResumeCache private constructor() {
    /**
     * This limit lives only in memory and is never written to the file, so it is back to 50
     * whenever a new process builds the instance.
     */
    private var maxEntries = DEFAULT_MAX_ENTRIES
    private var resumes: MutableList<ResumeInfo> = ArrayList()

    private fun addInfo(info: ResumeInfo) {
        // Evicts from the front, where the oldest entries sit, until there is room, so after the
        // add the list holds at most maxEntries, or only the new entry when the limit is below one.
        // A limit lowered by setMaxEntries can drop several entries here at once.
        while (resumes.isNotEmpty() && resumes.size >= maxEntries) {
            resumes.removeAt(0)
        }
        resumes.add(info)
    }

    /**
     * Ids are compared ignoring case, so "ABC" and "abc" find the same entries, and a null id
     * gives an empty list instead of failing.
     */
    private fun findMatching(videoId: String?): List<ResumeInfo> {
        val ret = ArrayList<ResumeInfo>()
        if (videoId != null) {
            for (info in resumes) {
                if (videoId.equals(info.videoId, true)) {
                    ret.add(info)
                }
            }
        }
        return ret
    }

    /**
     * On success this replaces the empty starting list with the stored one. On any failure, such
     * as a missing or unreadable file, the error is printed and the list stays empty.
     */
    private fun loadFromFile(context: Context) {
        var `is`: ObjectInputStream? = null
        var fis: FileInputStream? = null
        try {
            // resume キャッシュファイルが無ければ処理を返す
            fis = context.openFileInput(FILE_NAME)
            `is` = ObjectInputStream(fis)
            resumes = `is`.readObject() as MutableList<ResumeInfo>
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Closing the object stream also closes the file stream under it, so the file stream
            // is closed directly only when wrapping it failed.
            if (`is` != null) {
                try {
                    `is`.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            } else if (fis != null) {
                try {
                    fis.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

    }

    private fun removeMatchingKey(videoId: String?) {
        val deleteList = findMatching(videoId)
        resumes.removeAll(deleteList)
    }

    /**
     * Overwrites the file with the full current list. A write failure is only printed, so memory
     * and file differ until the next successful write.
     */
    private fun writeToFile(context: Context) {
        var out: ObjectOutputStream? = null
        var fos: FileOutputStream? = null
        try {
            fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)
            out = ObjectOutputStream(fos)
            out.writeObject(resumes)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (out != null) {
                try {
                    out.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            } else if (fos != null) {
                try {
                    fos.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

    }

    companion object {
        private const val FILE_NAME = "bcvideoplayer_resume.dat"
        private const val DEFAULT_MAX_ENTRIES = 50

        private var instance: ResumeCache? = null

        @JvmStatic
        @Synchronized private fun ensureInstance(context: Context): ResumeCache? {
            if (instance == null) {
                instance = ResumeCache()
                instance?.let {
                    it.loadFromFile(context)
                }
            }
            return instance
        }

        @JvmStatic
        @Synchronized
        fun getResumeInfo(context: Context?, videoId: String?): ResumeInfo? {
            if (context != null && videoId != null) {
                val instance = ensureInstance(context)
                val matches = instance?.findMatching(videoId)
                // Returns the last match, which is the most recently added one, because the list
                // grows at its end.
                if (matches?.size!! > 0) {
                    return matches!![matches.size - 1]
                }
            }
            return null
        }

        @JvmStatic
        @Synchronized
        fun saveResume(context: Context?, videoId: String?, startPosition: Int, duration: Int) {
            val resume = ResumeInfo()
            resume.videoId = videoId
            resume.startPosition = startPosition
            resume.duration = duration
            store(context, resume)
        }

        @JvmStatic
        @Synchronized
        fun store(context: Context?, resume: ResumeInfo?) {
            if (context != null && resume != null && resume.videoId != null) {
                val instance = ensureInstance(context)
                // Removing the old entry for this id before adding keeps one entry per id and
                // moves a re-saved video to the newest end. With 50 entries, re-saving an existing
                // id goes 50 to 49 to 50, and nothing is evicted.
                instance?.removeMatchingKey(resume.videoId!!)
                instance?.addInfo(resume)
                instance?.writeToFile(context)
            }
        }

        @JvmStatic
        @Synchronized
        fun remove(context: Context?, videoId: String?) {
            if (context != null && videoId != null) {
                val instance = ensureInstance(context)
                instance?.removeMatchingKey(videoId)
                instance?.writeToFile(context)
            }
        }

        @JvmStatic
        @Synchronized fun setMaxEntries(context: Context?, maxEntries: Int) {
            if (context == null) {
                return
            }
            val instance = ensureInstance(context)
            // Nothing is trimmed here; a smaller limit takes effect on the next addInfo.
            instance?.maxEntries = maxEntries
        }
    }
}
