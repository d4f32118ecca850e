/*
 * Turns a campaign's sections into the ordered list of items a campaign detail screen shows, and
 * fetches scrub-preview thumbnails for some episodes in the background. buildCampaignItems walks
 * the sections and, by section type, either runs SQLite queries against the catalog database and
 * wraps each result as a GenreCursor, or copies the section's banner. For multi-thumbnail episode
 * sections it also asks the Streaks playback API for each episode's media, loads its thumbnail VTT
 * through PlaybackRepository, and setThumbnail slices the sprite image into frames. Results go
 * into the shared thumbnail map in CommonKotlin, keyed by the episode's mdas_id, and
 * updateLiveData fires when a sprite pass ends.
 */
package jp.telrolix.vplayer.free.UI.CampaignDetail

import android.annotation.SuppressLint
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import java.util.Locale
import jp.co.quarator.videoplayer.PlaybackRepository
import jp.co.quarator.videoplayer.CueChange
import jp.co.quarator.videoplayer.ScrubRange
import jp.melrovio.streaksplayer.model.STRMedia
import jp.melrovio.streaksplayer.model.STRThumbnailCue
import jp.melrovio.streaksplayer.streaks_api.StreaksApiHelper
import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback
import jp.melrovio.streaksplayer.streaks_api.settings.PlaybackApiSettings
import jp.melrovio.streaksplayer.thumbnail.STRThumbnail
import jp.telrolix.vplayer.free.CatalogDbHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin as _Common
import jp.telrolix.vplayer.free.Model.Campaign
import jp.telrolix.vplayer.free.Model.GenreCursor
import jp.telrolix.vplayer.free.Model.Section
import jp.telrolix.vplayer.free.R
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CampaignDetailModel(context: Context) {

    /**
     * The companion holds the instance in a static field, so whatever Context is passed here stays
     * reachable for as long as that instance is set.
     */
    private val appContext: Context = context

    // region constants
    private val programViewType = 0
    /**
     * View types handed to GenreCursor: programViewType for one row per program, primaryViewType
     * for episode sections flagged multiThumbnail, secondaryViewType for every other episode list.
     */
    private val primaryViewType = 1
    private val secondaryViewType = 2
    // endregion

    // region types
    private val programType = "program"
    /**
     * Compared with Section.type after lowercasing with the root locale; episodeType is also
     * compared with a program section's displayUnit.
     */
    private val episodeType = "episode"
    private val paraviType = "paravi"
    private val bodType = "bod"
    // endregion

    // 未捕捉のコルーチン例外を握りつぶす（メッセージは組み立てるのみ）
    private class ErrorHandler(key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            val throwable = exception.message
            "throwable = $throwable"
        }
    }

    // region variables
    val updateLiveData: LiveData<Unit> = MutableLiveData<Unit>()

    // region job
    val job = SupervisorJob()
    /**
     * The SupervisorJob keeps one failed launch from cancelling its siblings, and cancelling job
     * stops every coroutine started from scope. Main is the default dispatcher, so blocking work
     * has to switch away, as setThumbnail does.
     */
    val scope: CoroutineScope =  CoroutineScope(job + Dispatchers.Main)
    val exceptionHandler: CoroutineExceptionHandler = ErrorHandler(CoroutineExceptionHandler)
    // endregion
    // endregion

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var _instance: CampaignDetailModel? = null
        fun getInstance(): CampaignDetailModel? {
            return _instance
        }

        fun setInstance(model: CampaignDetailModel?) {
            _instance = model
        }

        // Builds the instance only on the first call; later calls return it and ignore their
        // context until setInstance(null) clears it.
        fun getOrCreate(context: Context): CampaignDetailModel {
            if (getInstance() == null) {
                setInstance(CampaignDetailModel(context))
            }
            return getInstance()!!
        }
    }

    /**
     * campaignId is used as a position in the shared campaign list; an empty list or an id at or
     * past its size gives null.
     */
    fun getCampaign(campaignId: Int): Campaign? {
        return if (_Common.getCampaignList().isNotEmpty() && campaignId < _Common.getCampaignList().size) {
            _Common.getCampaignList()[campaignId] as Campaign
        } else {
            null
        }
    }

    /**
     * The result always starts with the campaign itself, followed by each section's items in
     * section order. Sections whose type matches none of the known strings add nothing, and a
     * section whose query finds no rows adds nothing either.
     */
    fun buildCampaignItems(campaign: Campaign): ArrayList<Any> {
        val modelItems = arrayListOf<Any>()
        val buildItems = arrayListOf<Any>()

        val sections = campaign.sections ?: arrayListOf()

        // カタログDB取得
        val database: SQLiteDatabase? =
            CatalogDbHelper.getInstance(appContext).database
        // One timestamp is shared by every section, so all queries apply the same
        // currently-streaming window.
        val nowTs = System.currentTimeMillis()

        // sectionsを回してデータを蓄積していく
        for (sec in 0 until sections.size) {
            val title = sections[sec].title
            val type  = sections[sec].type?.lowercase(Locale.ROOT)

            if (type == programType) {
                val items = sections[sec].items ?: arrayListOf()
                // A program section whose displayUnit is episode lists the programs' episodes
                // instead of one row per program.
                val isEpisodes = sections[sec].displayUnit?.lowercase(Locale.ROOT) == episodeType
                buildItems.addAll(
                    if (isEpisodes) {
                        // A null database throws here and in the episode branch; banner sections
                        // never touch it.
                        collectProgramEpisodes(items, database!!, nowTs, title)
                    } else {
                        collectProgramItems(items, database!!, nowTs, title)
                    }
                )
            } else if (type == episodeType) {
                buildItems.addAll(collectEpisodeItems(sections, sec, database!!, nowTs, title))
            } else if (type == bodType || type == paraviType) {
                buildItems.addAll(buildModelItem(sections, sec, title, type))
            }
        }

        // modelItemsにキャンペーン情報をセット
        modelItems.add(campaign)
        if (!buildItems.isNullOrEmpty()) {
            modelItems.addAll(buildItems)
        }

        return modelItems
    }

    /**
     * Builds at most one GenreCursor for the section at generatedSectionCursor. It lists its
     * episode ids that are streaming now, in the order the campaign gives them. For
     * multi-thumbnail sections it also starts thumbnail fetches for each row.
     */
    private fun collectEpisodeItems(
        sections: List<Section>,
        generatedSectionCursor: Int,
        database: SQLiteDatabase,
        nowTs: Long,
        title: String
    ): ArrayList<Any> {
        val result = arrayListOf<Any>()
        // 各セクションの情報をまとめる
        // translate jsonEpisodes to sqlite query string
        val sectionCampaignEpisodes = sections[generatedSectionCursor].items ?: arrayListOf()
        // Each id becomes one numbered select, so ["e1","e2"] gives " select 0 as id, 'e1' as
        // episode_id union select 1 as id, 'e2' as episode_id"; an empty list gives an empty
        // string and no query.
        val episodeQuery = sectionCampaignEpisodes.indices.joinToString(" union") { i ->
            buildEpisodeSelect(sectionCampaignEpisodes, i)
        }
        // Episodes
        if (episodeQuery != "") {
            // The inline campaign table matches an id against either episode_id or mdas_id, and
            // ordering by campaign.id keeps the campaign's own order. Play history is left-joined,
            // so episodes never played still appear with a null position.
            val episodeCursor = database
                .query(
                    "episodes "
                            + "JOIN programs ON programs.program_id = episodes.program_id "
                            + "LEFT JOIN genre_programs ON genre_programs.program_id = programs.program_id "
                            + "LEFT JOIN play_history ON play_history.program_id = episodes.program_id "
                            + "AND (play_history.episode_id = episodes.episode_id OR play_history.episode_id = episodes.mdas_id) "
                            + "INNER JOIN (" + episodeQuery + ") AS campaign on" +
                            " (campaign.episode_id = episodes.episode_id or campaign.episode_id = episodes.mdas_id)",
                    arrayOf("episodes.rowid AS _id", "episodes.episode_id", "episodes.thumbnail",
                        "programs.title AS program_title", "episodes.title AS episode_title",
                        "episodes.streaming_end_date", "episodes.streaming_start_ts",
                        "episodes.streaming_end_ts",
                        "coalesce(play_history.detected_length, episodes.duration) AS duration",
                        "programs.type AS program_type", "episodes.oa_start_date",
                        "play_history.position", "episodes.display_streaming_end_date",
                        "programs.tvchannel", "play_history.updated_at", "episodes.program_id",
                        "episodes.description", "episodes.mdas_id", "episodes.streaks_ref_id"),
                    "episodes.streaming_end_ts > CAST($nowTs AS INTEGER) AND " +
                            "episodes.streaming_start_ts < CAST($nowTs AS INTEGER) AND genre_id = 0",
                    null, null, null, "campaign.id", null
                )
            // An empty cursor is closed and adds nothing. A non-empty one is handed to GenreCursor
            // and is not closed here.
            if (episodeCursor.count > 0) {
                // multiThumbnail on the section picks the view type, and only primaryViewType
                // triggers the thumbnail fetch below.
                val type =
                    if (sections[generatedSectionCursor].multiThumbnail) primaryViewType else secondaryViewType
                result.add(GenreCursor(title, type, episodeCursor))
                if (type == primaryViewType) {
                    // This loop leaves the cursor positioned after its last row, so whoever reads
                    // the GenreCursor has to move it back first.
                    while (episodeCursor.moveToNext()) {
                        // Indexes follow the projection above: 2 is episodes.thumbnail, 17 is
                        // mdas_id and 18 is streaks_ref_id.
                        val imgUri = episodeCursor.getString(2)
                        val id = episodeCursor.getString(17).toString()
                        val ref = episodeCursor.getString(18)
                        // An id already in the map is skipped, so each mdas_id is fetched at most
                        // once while the map holds it. The new list starts with the episode's
                        // thumbnail URL, and setThumbnail later appends ScrubRange entries after
                        // it.
                        if (id.isNotEmpty() &&
                            !_Common.getThumbnailMap().containsKey(id)
                        ) {
                            val urls = arrayListOf<Any>()
                            urls.add(imgUri)
                            _Common.getThumbnailMap()[id] = ArrayList(urls)

                            if (ref != null) {
                                // Requests the media by its reference id, as "ref:" plus
                                // streaks_ref_id, with the project id and key taken from string
                                // resources.
                                StreaksApiHelper.getPlaybackApiCaller().apply {
                                    addCallback(object : StreaksApiCallback.PlaybackApiCallback {
                                        override fun onGetModelFailed(e: java.lang.Exception?) {
                                        }

                                        // Failures are ignored and a null media is dropped, so
                                        // such an episode keeps only its thumbnail URL.
                                        override fun onGetMedia(strMedia: STRMedia?) {
                                            if (strMedia != null) {
                                                loadMediaThumbVtt(appContext, id, strMedia)
                                            }
                                        }
                                    })
                                    getOnce(
                                        PlaybackApiSettings.Builder(appContext)
                                            .projectId(appContext.getString(R.string.streak_vc_channel_id))
                                            .mediaId("ref:$ref")
                                            .apiKey(appContext.getString(R.string.streak_vc_policy_key))
                                            .build()
                                    )
                                }
                            }
                        }
                    }
                }
            } else {
                episodeCursor.close()
            }
        }

        return result
    }

    /**
     * Gives one row per program listed in the section, in the section's order. A program with no
     * currently streaming episodes produces no row.
     */
    private fun collectProgramItems(
        sectionProgs: List<String>,
        database: SQLiteDatabase,
        nowTs: Long,
        title: String
    ): ArrayList<Any> {
        val result = arrayListOf<Any>()

        // 各セクションの情報をまとめる
        // translate sectionCampaignPrograms to sqlite query string
        val programQuery = sectionProgs.indices.joinToString(" union") { i ->
            buildProgramSelect(sectionProgs, i)
        }

        if (programQuery != "") {
            // The eps subquery keeps, for each program, only the episode with the latest
            // streaming_start_ts. The time filter is then applied to that episode alone, so a
            // program drops out if its newest episode is outside the window. episode_count counts
            // every episode of the program, whatever its dates.
            val campaignProgramCursor = database
                .query(
                    "programs "
                            + "JOIN episodes ON programs.program_id = episodes.program_id "
                            + "JOIN (SELECT program_id, MAX(streaming_start_ts) AS MaxDateTime from episodes GROUP BY program_id) eps "
                            + "ON episodes.streaming_start_ts = eps.MaxDateTime AND episodes.program_id = eps.program_id "
                            + "LEFT JOIN genre_programs ON genre_programs.program_id = programs.program_id "
                            + "INNER JOIN (" + programQuery + ") AS campaign on campaign.name = genre_programs.program_id",
                    arrayOf(
                        "episodes.rowid",
                        "episodes.episode_id",
                        "programs.thumbnail",
                        "programs.title",
                        "episodes.title",
                        "episodes.streaming_end_date",
                        "episodes.streaming_start_ts",
                        "episodes.streaming_end_ts",
                        "programs.type",
                        "episodes.oa_start_date",
                        "programs.program_id",
                        "episodes.seq",
                        "programs.overview",
                        "(SELECT COUNT(*) FROM episodes e WHERE e.program_id = programs.program_id) as episode_count",
                        "episodes.mdas_id"
                    ),
                    "episodes.streaming_end_ts > CAST($nowTs AS INTEGER) AND " +
                            "episodes.streaming_start_ts < CAST($nowTs AS INTEGER) AND genre_id = 0",
                    null, null, null, "campaign.id", null
                )

            // Only a non-empty cursor is handed on; an empty one is closed here.
            if (campaignProgramCursor.count > 0) {
                result.add(GenreCursor(title, programViewType, campaignProgramCursor))
            } else {
                campaignProgramCursor.close()
            }
        }

        return result
    }

    /**
     * Lists every currently streaming episode of the given programs, oldest streaming start first,
     * as one secondaryViewType cursor.
     */
    private fun collectProgramEpisodes(
        sectionProgs: List<String>,
        database: SQLiteDatabase,
        nowTs: Long,
        title: String
    ): ArrayList<Any> {
        val result = arrayListOf<Any>()

        // translate sectionCampaignPrograms to sqlite query string
        val programs = sectionProgs.joinToString("','", "'", "'") { quoteSql(it) }
        val episodesCursor = database.query(
            "episodes "
                    + "JOIN programs ON programs.program_id = episodes.program_id "
                    + "LEFT JOIN genre_programs ON genre_programs.program_id = programs.program_id "
                    + "LEFT JOIN play_history ON play_history.program_id = episodes.program_id "
                    + "AND (play_history.episode_id = episodes.episode_id OR play_history.episode_id = episodes.mdas_id)",
            arrayOf("episodes.rowid AS _id", "episodes.episode_id", "episodes.thumbnail",
                "programs.title AS program_title", "episodes.title AS episode_title",
                "episodes.streaming_end_date", "episodes.streaming_start_ts",
                "episodes.streaming_end_ts",
                "coalesce(play_history.detected_length, episodes.duration) AS duration",
                "programs.type AS program_type", "episodes.oa_start_date",
                "play_history.position", "episodes.display_streaming_end_date",
                "programs.tvchannel", "play_history.updated_at", "episodes.program_id",
                "episodes.description", "episodes.mdas_id"),
            "episodes.program_id IN (" + programs + ") AND episodes.streaming_end_ts > " +
                    "CAST($nowTs AS INTEGER) AND episodes.streaming_start_ts < CAST($nowTs AS INTEGER) AND genre_id = 0",
            null, null, null, "episodes.streaming_start_ts ASC", null
        )

        // Unlike the other two collectors, this one adds the cursor even when it has no rows.
        result.add(GenreCursor(title, secondaryViewType, episodesCursor))

        return result
    }

    /**
     * For i = 1 over ["a","b"], this returns " select 1 as id, 'b' as episode_id"; the leading
     * space lets the pieces be joined with " union".
     */
    private fun buildEpisodeSelect(sectionCampaignEpisodes: List<String>, i: Int): CharSequence {
        return " select $i as id, '" + quoteSql(sectionCampaignEpisodes[i]) + "' as episode_id"
    }

    private fun buildProgramSelect(sectionProgs: List<String>, i: Int): CharSequence {
        return " select $i as id, '" + quoteSql(sectionProgs[i]) + "' as name"
    }

    // SQLの文字列リテラル用に ' をエスケープする
    private fun quoteSql(value: Any?): String {
        // Doubling quotes lets a value sit inside a '...' literal: "it's" becomes "it''s". A null
        // value becomes the text "null".
        return value.toString().replace("'", "''")
    }

    /**
     * Returns the section's banner as the single item, or an empty list when all five shown banner
     * fields are null.
     */
    private fun buildModelItem(
        sections: List<Section>,
        sec: Int,
        title: String,
        type: String?
    ): ArrayList<Any> {
        val modelItems = arrayListOf<Any>()
        // modelItemsにキャンペーン情報をセット
        val banner = sections[sec].banner
        //キャンペーン情報が空の場合は表示しない
        if (banner.title == null && banner.sub_title == null && banner.thumbnail == null && banner.service_name == null && banner.service_url == null ) {
            return arrayListOf()
        }
        // These writes change the banner object held by the section itself, so they stay on the
        // Campaign after this call.
        banner.section_title = title
        banner.type = type?.lowercase(Locale.ROOT) ?: ""
        modelItems.add(banner)
        return modelItems
    }

    /**
     * The cast holds for updateLiveData, because it was created as a MutableLiveData.
     */
    private fun <T> LiveData<T>.mutated(): MutableLiveData<T> {
        return this as MutableLiveData<T>
    }

    /**
     * Runs on the model's scope but switches to Dispatchers.Default, because the Glide call below
     * blocks its thread.
     */
    private fun setThumbnail(context: Context, episodeId: String, value: STRThumbnail) {
        scope.launch {
            withContext(Dispatchers.Default) {
                var trackList = listOf<Any>()

                when (CueChange.Reset) {
                    is CueChange.Reset -> {
                        val rangeList = ArrayList<ScrubRange>()
                        val map = LinkedHashMap<Int, STRThumbnailCue>()

                        // rangeList gets one ScrubRange per sprite frame across all cues, in cue
                        // order.
                        val cues = value.allCues.subList(0, value.allCues.size)
                        val cueRanges = cues.map { cue ->
                            cue!! to createCueRanges(cue)
                        }
                        // Each cue is keyed by the index of its first frame in rangeList. A 2×3
                        // cue followed by another cue gives keys 0 and 6.
                        cueRanges.forEach { (cue, ranges) ->
                            map[rangeList.size] = cue
                            rangeList.addAll(ranges)
                        }

                        val frameIndexMap = LinkedHashMap<Int, Int>()
                        for (rangeIndex in 0..rangeList.lastIndex step 100) {
                            frameIndexMap[rangeList[rangeIndex].startMs] = rangeIndex
                        }

                        loop@ for (cueIndex in map.keys) {
                            val cue = map[cueIndex] ?: continue
                            val uri = buildCueUri(cue)

                            // Only the cue keyed 0, which is the first cue, passes this test, so
                            // only that sprite is downloaded.
                            if (cueIndex < 10 && cueIndex <= 0) {
                                // submit().get() waits for Glide to finish. An
                                // InterruptedException is rethrown so the coroutine stops; any
                                // other load failure skips the cue.
                                val bitmap: Bitmap = try {
                                    Glide.with(context)
                                        .asBitmap()
                                        .load(uri)
                                        .format(DecodeFormat.PREFER_RGB_565)
                                        .override(1024)
                                        .submit()
                                        .get() ?: continue
                                } catch (e: InterruptedException) {
                                    throw e
                                } catch (e: Exception) {
                                    continue
                                }

                                // Tile size is the image split evenly by the grid. A 1024×576
                                // sprite with 4 columns and 3 rows gives 256×192 tiles.
                                val w: Int = bitmap.width / cue.columns
                                val h: Int = bitmap.height / cue.rows

                                for (y in 0 until cue.rows) {
                                    for (x in 0 until cue.columns) {
                                        val startX = w * x
                                        val startY = h * y

                                        // This is the frame's position in rangeList. In cue 0, x =
                                        // 1 and y = 2 with 4 columns gives frame 9.
                                        val frameIndex = cueIndex.plus(x.plus(y * cue.columns))

                                        // Frames 0 to 9 get their own bitmap, cut from the sprite.
                                        if(frameIndex < 10 ) {
                                            val frame = Bitmap.createBitmap(bitmap, startX, startY, w, h, null, true)
                                            rangeList[frameIndex].thumbnail = frame
                                        } else {
                                            // On reaching frame 10, the first seven ranges are
                                            // appended to the episode's list in the thumbnail map,
                                            // and the loop moves to the next cue. With 10 frames
                                            // or fewer this append never happens.
                                            val arrayThumbnail = _Common.getThumbnailMap()[episodeId]
                                            var copyList: List<ScrubRange> = rangeList
                                            if(rangeList.size > 7) {
                                                copyList = rangeList.take(7)
                                            }
                                            arrayThumbnail?.addAll(copyList)
                                            if (arrayThumbnail != null) {
                                                _Common.getThumbnailMap()[episodeId] = arrayThumbnail
                                            }
                                            continue@loop
                                        }
                                    }
                                }

                                if (!bitmap.isRecycled) {
                                    bitmap.recycle()
                                }
                            }
                        }
                        // postValue can be called from this background thread. Observers get one
                        // update per pass, whether or not any frame loaded.
                        updateLiveData.mutated().postValue(Unit)
                    }

                    else -> {
                    }
                }
            }
        }
    }

    // スプライト画像の各コマに対応する再生時間範囲を作る
    private fun createCueRanges(cue: STRThumbnailCue): List<ScrubRange> {
        // Each frame gets an equal slice of time, stepping across each row and then down. With
        // interval 2.0, startTime 0 and a 2×2 grid, the ranges are 0–2000, 2000–4000, 4000–6000
        // and 6000–8000.
        val frameTime = (cue.interval * 1000).toInt()
        val baseTime = (cue.startTime / 1000).toInt()
        val ranges = ArrayList<ScrubRange>()
        for (j in 0 until cue.rows) {
            for (k in 0 until cue.columns) {
                val startTime = baseTime + (j * cue.columns + k) * frameTime
                ranges.add(
                    ScrubRange(startTime, startTime + frameTime)
                )
            }
        }
        return ranges
    }

    // baseUrlの最後のパスをcueのファイル名に置き換えたURIを作る
    private fun buildCueUri(cue: STRThumbnailCue): Uri {
        // Keeps scheme, authority and every path segment except the last, then appends fileName.
        // Path a/b/index.vtt with fileName s0.jpg becomes a/b/s0.jpg. Any query or fragment on
        // baseUrl is dropped.
        val parsedUrl: Uri = Uri.parse(cue.baseUrl)
        val builder: Uri.Builder = Uri.Builder()
            .scheme(parsedUrl.scheme)
            .authority(parsedUrl.authority)

        val pathCount = parsedUrl.pathSegments.size
        for ((index, field) in parsedUrl.pathSegments.withIndex()) {
            if (index == pathCount - 1) break
            builder.appendPath(field)
        }
        // The encoded form is used, so fileName is appended as given without being escaped again.
        builder.appendEncodedPath(cue.fileName.toString())

        return builder.build()
    }

    private fun loadMediaThumbVtt(context: Context, episodeId: String, media: STRMedia) {
        val tracks = media.tracks
        // The first track of kind "thumbnails" with a non-blank src is used; without one, nothing
        // is loaded.
        val vttTrack = tracks?.tracks?.firstOrNull { it.kind == "thumbnails" && !it.src.isNullOrBlank() }
        val vttSrc   = vttTrack?.src ?: return

        if (vttSrc.isNotEmpty()) {
            // This scope is separate from the model's job, so cancelling job stops setThumbnail's
            // work but not this VTT download.
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                val repository = PlaybackRepository()
                val vttThumbs = repository.loadThumbVtt(vttSrc)
                vttThumbs.onSuccess { setThumbnail(context, episodeId, it) }
            }
        }
    }
}
