/*
 * Reads the local catalog database and turns its rows into the lists that the main screen shows:
 * currently streaming episodes by genre, followed, favourite and recently played episodes,
 * rankings, editor picks, and a "continue watching" list mixed with Svod entries. Each method gets
 * the shared database from CatalogDbHelper.getInstance, builds a WHERE clause around the current
 * time in milliseconds, runs one or more queries and maps each cursor row to a model object. Some
 * methods also pull ids from PreferenceStore (followed programs, pinned episodes, the genre map)
 * and splice them into the SQL as quoted lists. No mutable state is kept between calls, so the
 * methods can be called in any order.
 */
package jp.telrolix.vplayer.free.UI.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import jp.telrolix.vplayer.free.CatalogDbHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.PreferenceStore
import jp.telrolix.vplayer.free.Model.ContentRow
import jp.telrolix.vplayer.free.Model.Episode
import jp.telrolix.vplayer.free.Model.Program
import jp.telrolix.vplayer.free.Model.Svod
import jp.telrolix.vplayer.free.ResourceIds
import kotlin.io.use
import kotlin.text.trimIndent

/**
 * Extends AndroidViewModel so the Application is available without holding an Activity. None of
 * the suspend methods below contains a suspension point, so their queries run on whatever thread
 * or dispatcher the caller uses.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The application context lives as long as the process, so keeping it in the ViewModel does
     * not pin a destroyed Activity; it is used for resources, preferences and the database helper.
     */
    private val appContext =
        getApplication<Application>().applicationContext

    /**
     * Wraps a value in single quotes so it can be placed directly into an SQL IN list, for example
     * "p1" becomes 'p1'. getContinueWatching uses it to build its program id list.
     */
    private fun quote(value: String): String {
        return "'$value'"
    }

    /**
     * Returns episodes that are streaming now in the given genre and whose streaming window closes
     * within the configured end interval, soonest-ending first. A limit of -1 means no row limit.
     */
    suspend fun getAiringEpisodes(
        genreId: Int,
        limit: Int
    ): List<Episode> {

        val now = System.currentTimeMillis()
        val endIntervalMs =
            appContext.resources.getInteger(
                ResourceIds.IntegerRes.end_interval
            )
        // Upper bound on the end time: an episode is only kept if it stops streaming before this.
        // For example, with now = 1,000,000 and a resource value of 3,600,000, intervalEnd is
        // 4,600,000; an episode ending at 2,000,000 is kept and one ending at 5,000,000 is
        // dropped.
        val intervalEnd = now + endIntervalMs

        val db = CatalogDbHelper
            .getInstance(appContext)
            .database

        // Uses the distinct overload of query, so rows that repeat in every selected column are
        // returned once. The LEFT JOIN on play_history keeps episodes that were never played
        // (position is null), and coalesce falls back to the catalog duration when no detected
        // length was stored. Because genre_id is tested in WHERE, programs with no genre_programs
        // row cannot match.
        val cursor = db.query(
            true,
            "episodes JOIN programs ON programs.program_id = episodes.program_id LEFT JOIN genre_programs ON genre_programs.program_id = programs.program_id LEFT JOIN play_history ON play_history.program_id = episodes.program_id AND (play_history.episode_id = episodes.episode_id OR play_history.episode_id = episodes.mdas_id) ",
            arrayOf(
                "episodes.rowid AS _id",
                "episodes.episode_id",
                "episodes.thumbnail",
                "programs.title AS program_title",
                "episodes.title AS episode_title",
                "episodes.streaming_end_date",
                "episodes.streaming_start_ts",
                "episodes.streaming_end_ts",
                "coalesce(play_history.detected_length, episodes.duration) AS duration",
                "programs.type AS program_type",
                "episodes.oa_start_date",
                "play_history.position",
                "episodes.display_streaming_end_date",
                "programs.tvchannel",
                "play_history.updated_at",
                "episodes.program_id",
                "episodes.mdas_id"
            ),
            "episodes.streaming_end_ts > CAST($now AS INTEGER)" +
                    " AND episodes.streaming_start_ts < CAST($now AS INTEGER)" +
                    " AND episodes.streaming_end_ts < $intervalEnd" +
                    " AND genre_id = $genreId",
            null,
            null,
            null,
            "episodes.streaming_end_ts ASC",
            if (limit != -1) limit.toString() else null
        )

        val episodes = mutableListOf<Episode>()

        // use closes the cursor even if building an Episode throws; the count check stops the
        // do-while from reading a row from an empty cursor.
        cursor.use {
            if (it.count > 0) {
                it.moveToFirst()

                do {
                    episodes.add(
                        Episode(
                            it,
                            Episode.Screen.VIEWING
                        )
                    )
                } while (it.moveToNext())
            }
        }

        return episodes
    }

    /**
     * Same row shape as getAiringEpisodes, but the genre is looked up by name and there is no
     * end-interval bound; newest streaming start comes first. A limit of -1 means no limit.
     */
    suspend fun getEpisodesByGenreName(
        genreName: String,
        limit: Int
    ): List<Episode> {

        val now = System.currentTimeMillis()

        val db = CatalogDbHelper
            .getInstance(appContext)
            .database

        val result = mutableListOf<Episode>()

        // The genre name is passed as a bound argument to the subquery, so quotes in the name do
        // not change the SQL text. If no genre has that name the subquery yields null, the
        // comparison is never true and the list comes back empty.
        val cursor = db.query(
            "episodes JOIN programs ON programs.program_id = episodes.program_id LEFT JOIN genre_programs ON genre_programs.program_id = programs.program_id LEFT JOIN play_history ON play_history.program_id = episodes.program_id AND (play_history.episode_id = episodes.episode_id OR play_history.episode_id = episodes.mdas_id) ",
            arrayOf(
                "episodes.rowid AS _id",
                "episodes.episode_id",
                "episodes.thumbnail",
                "programs.title AS program_title",
                "episodes.title AS episode_title",
                "episodes.streaming_end_date",
                "episodes.streaming_start_ts",
                "episodes.streaming_end_ts",
                "coalesce(play_history.detected_length, episodes.duration) AS duration",
                "programs.type AS program_type",
                "episodes.oa_start_date",
                "play_history.position",
                "episodes.display_streaming_end_date",
                "programs.tvchannel",
                "play_history.updated_at",
                "episodes.program_id",
                "episodes.mdas_id"
            ),
            "episodes.streaming_end_ts > CAST($now AS INTEGER)" +
                    " AND episodes.streaming_start_ts < CAST($now AS INTEGER)" +
                    " AND genre_id = (SELECT genre_id FROM genres WHERE name = ?)",
            arrayOf(genreName),
            null,
            null,
            "episodes.streaming_start_ts DESC",
            if (limit != -1) limit.toString() else null
        )

        cursor.use {
            if (it.count > 0) {
                it.moveToFirst()

                do {
                    result.add(
                        Episode(
                            it,
                            Episode.Screen.VIEWING
                        )
                    )
                } while (it.moveToNext())
            }
        }

        return result
    }

    /**
     * Returns up to 21 currently streaming episodes of the genre whose ikkyoflag is 0, newest
     * streaming start first; getIkkyoEpisodes is the counterpart for flag 1.
     */
    suspend fun getRegularEpisodes(
        genreId: Int
    ): List<Episode> {

        val now = System.currentTimeMillis()

        val db = CatalogDbHelper
            .getInstance(appContext)
            .database

        val results = mutableListOf<Episode>()

        // now is inlined into the SQL as text and cast to INTEGER, so the timestamp columns are
        // compared numerically; the genre id is an Int, so only digits are inlined.
        val selection =
            "episodes.streaming_end_ts > CAST($now AS INTEGER)" +
                    " AND episodes.streaming_start_ts < CAST($now AS INTEGER)" +
                    " AND genre_id = $genreId" +
                    " AND episodes.ikkyoflag = 0"

        // The limit is fixed at "21" here and does not come from a parameter.
        val cursor = db.query(
            "episodes JOIN programs ON programs.program_id = episodes.program_id LEFT JOIN genre_programs ON genre_programs.program_id = programs.program_id LEFT JOIN play_history ON play_history.program_id = episodes.program_id AND (play_history.episode_id = episodes.episode_id OR play_history.episode_id = episodes.mdas_id) ",
            arrayOf(
                "episodes.rowid AS _id",
                "episodes.episode_id",
                "episodes.thumbnail",
                "programs.title AS program_title",
                "episodes.title AS episode_title",
                "episodes.streaming_end_date",
                "episodes.streaming_start_ts",
                "episodes.streaming_end_ts",
                "coalesce(play_history.detected_length, episodes.duration) AS duration",
                "programs.type AS program_type",
                "episodes.oa_start_date",
                "play_history.position",
                "episodes.display_streaming_end_date",
                "programs.tvchannel",
                "play_history.updated_at",
                "episodes.program_id",
                "episodes.mdas_id"
            ),
            selection,
            null,
            null,
            null,
            "episodes.streaming_start_ts DESC",
            "21"
        )

        cursor.use {
            if (it.count > 0) {
                it.moveToFirst()

                do {
                    results.add(
                        Episode(
                            it,
                            Episode.Screen.VIEWING
                        )
                    )
                } while (it.moveToNext())
            }
        }

        return results
    }

    /**
     * Returns currently streaming episodes of followed programs in the given genre. Rows are
     * grouped per program, and from each program only a leading run of episodes whose createdAt
     * values lie close together is kept.
     */
    fun getFollowedEpisodes(
        genreId: Int,
        limit: Int
    ): List<Episode> {

        // Only the keys of the stored program map are used; they are treated as program ids.
        val followedIds =
            PreferenceStore.getProgramMap(
                appContext,
                false
            ).keys

        // Turns the id set into an SQL list, for example {"a", "b"} becomes 'a','b', which is
        // placed inside IN (...) below.
        val programIdsQuoted =
            followedIds.joinToString(
                separator = "','",
                prefix = "'",
                postfix = "'"
            )

        val now = System.currentTimeMillis()

        val db = CatalogDbHelper
            .getInstance(appContext)
            .database

        // The inner query picks rows and applies the limit with a per-type order: ikkyo programs
        // by episode number and then start time ascending, other programs by start time
        // descending. The outer query re-sorts the chosen rows by start time descending. Column 15
        // of the result is program_id, which the loop below reads by position.
        val sql = """
            SELECT
                tbl.rowid,
                tbl.episode_id,
                tbl.thumbnail,
                tbl.program_title,
                tbl.episode_title,
                tbl.streaming_end_date,
                tbl.streaming_start_ts,
                tbl.streaming_end_ts,
                tbl.duration,
                tbl.program_type,
                tbl.oa_start_date,
                tbl.position,
                tbl.display_streaming_end_date,
                tbl.tvchannel,
                tbl.updated_at,
                tbl.program_id,
                tbl.mdas_id
            FROM (
                SELECT
                    episodes.rowid AS rowid,
                    episodes.episode_id AS episode_id,
                    episodes.thumbnail AS thumbnail,
                    programs.title AS program_title,
                    episodes.title AS episode_title,
                    episodes.streaming_end_date AS streaming_end_date,
                    episodes.streaming_start_ts AS streaming_start_ts,
                    episodes.streaming_end_ts AS streaming_end_ts,
                    COALESCE(play_history.detected_length, episodes.duration) AS duration,
                    programs.type AS program_type,
                    episodes.oa_start_date AS oa_start_date,
                    play_history.position AS position,
                    episodes.display_streaming_end_date AS display_streaming_end_date,
                    programs.tvchannel AS tvchannel,
                    play_history.updated_at AS updated_at,
                    episodes.program_id AS program_id,
                    episodes.mdas_id AS mdas_id,
                    genre_programs.genre_id AS genre_id
                FROM episodes
                JOIN programs 
                    ON programs.program_id = episodes.program_id
                LEFT JOIN genre_programs 
                    ON genre_programs.program_id = programs.program_id
                LEFT JOIN play_history 
                    ON play_history.program_id = episodes.program_id
                   AND (play_history.episode_id = episodes.episode_id 
                        OR play_history.episode_id = episodes.mdas_id)
                WHERE episodes.program_id IN ($programIdsQuoted)
                  AND episodes.streaming_end_ts > $now
                  AND episodes.streaming_start_ts < $now
                  AND genre_programs.genre_id = $genreId
                ORDER BY
                    CASE WHEN programs.type = 'ikkyo' THEN episodes.episode_number END ASC,
                    CASE WHEN programs.type = 'ikkyo' THEN episodes.streaming_start_ts END ASC,
                    CASE WHEN programs.type != 'ikkyo' THEN episodes.streaming_start_ts END DESC
                ${if (limit == -1) "" else "LIMIT $limit"}
            ) AS tbl
            ORDER BY tbl.streaming_start_ts DESC
            """.trimIndent()

        // No selection arguments: every value is already written into the SQL text.
        val cursor = db.rawQuery(sql, null)

        // mutableMapOf keeps insertion order, so programs are visited later in the order their
        // first row came from the cursor, which is newest streaming start first. Each program maps
        // to a list of one-episode lists.
        val groupedPrograms =
            mutableMapOf<
                    String?,
                    MutableList<
                            List<Episode>
                            >
                    >()

        cursor.use {
            if (it.moveToFirst()) {
                do {
                    // Index 15 is tbl.program_id in the SELECT list above; it must change together
                    // with that list.
                    val programId = it.getString(15)

                    val episode = Episode(
                        it,
                        Episode.Screen.VIEWING
                    )

                    // Creates the program's list on its first row; every row then adds its own
                    // single-episode group.
                    groupedPrograms
                        .getOrPut(programId) {
                            mutableListOf()
                        }
                        .add(mutableListOf(episode))

                } while (it.moveToNext())
            }
        }

        // Within each program only the first group is taken for sure, and later groups are taken
        // while their createdAt does not fall more than 1000 below the previous one.
        val finalEpisodes = mutableListOf<Episode>()

        // Per program, take episodes while each one is at most a second older than the previous one
        for ((_, episodeGroups) in groupedPrograms) {

            // Checked only before a program starts. The SQL LIMIT already caps the total rows, so
            // this just stops the outer loop early once the count is reached.
            if (limit != -1 && finalEpisodes.size >= limit) {
                break
            }

            // Only read from index 1 on, by which point it holds the previous group's createdAt.
            var previousCreatedAt = -1L

            for (index in episodeGroups.indices) {

                val currentGroup =
                    episodeGroups[index]

                val currentCreatedAt =
                    currentGroup[0].createdAt

                // The first group of each program is always added, whatever its createdAt.
                if (index == 0) {
                    finalEpisodes.addAll(
                        currentGroup
                    )
                } else {

                    // Example: previous createdAt 10,000 gives threshold 9,000; a group at 9,500
                    // is added, one at 8,000 is not.
                    val threshold =
                        previousCreatedAt - 1000

                    if (currentCreatedAt >= threshold) {
                        finalEpisodes.addAll(
                            currentGroup
                        )
                    } else {
                        // Stops this program at the first gap larger than 1000; later groups of
                        // the same program are skipped even if they sit close to one another.
                        break
                    }
                }

                // Compared with the group just added, not with the first group, so a chain 10,000,
                // 9,200, 8,400 is kept in full.
                previousCreatedAt =
                    currentCreatedAt
            }
        }

        return finalEpisodes
    }

    /**
     * Returns currently streaming episodes of the genre whose ikkyoflag is 1, newest streaming
     * start first; a limit of -1 means no limit.
     */
    suspend fun getIkkyoEpisodes(
        genreId: Int,
        limit: Int
    ): List<Episode> {

        val now = System.currentTimeMillis()

        val db = CatalogDbHelper
            .getInstance(appContext)
            .database

        val results = mutableListOf<Episode>()

        // Differs from getRegularEpisodes only in the ikkyoflag value.
        val selection =
            "episodes.streaming_end_ts > CAST($now AS INTEGER)" +
                    " AND episodes.streaming_start_ts < CAST($now AS INTEGER)" +
                    " AND genre_id = $genreId" +
                    " AND episodes.ikkyoflag = 1"

        val cursor = db.query(
            "episodes JOIN programs ON programs.program_id = episodes.program_id LEFT JOIN genre_programs ON genre_programs.program_id = programs.program_id LEFT JOIN play_history ON play_history.program_id = episodes.program_id AND (play_history.episode_id = episodes.episode_id OR play_history.episode_id = episodes.mdas_id) ",
            arrayOf(
                "episodes.rowid AS _id",
                "episodes.episode_id",
                "episodes.thumbnail",
                "programs.title AS program_title",
                "episodes.title AS episode_title",
                "episodes.streaming_end_date",
                "episodes.streaming_start_ts",
                "episodes.streaming_end_ts",
                "coalesce(play_history.detected_length, episodes.duration) AS duration",
                "programs.type AS program_type",
                "episodes.oa_start_date",
                "play_history.position",
                "episodes.display_streaming_end_date",
                "programs.tvchannel",
                "play_history.updated_at",
                "episodes.program_id",
                "episodes.mdas_id"
            ),
            selection,
            null,
            null,
            null,
            "episodes.streaming_start_ts DESC",
            if (limit != -1) limit.toString() else null
        )

        cursor.use {
            if (it.count > 0) {
                it.moveToFirst()

                do {
                    results.add(
                        Episode(
                            it,
                            Episode.Screen.VIEWING
                        )
                    )
                } while (it.moveToNext())
            }
        }

        return results
    }

    /**
     * Builds a mixed list of Episode and Svod items. Programs are ranked by how many of their
     * episodes were watched at least halfway. Among programs whose latest episode is not fully
     * watched, those sharing the count of the first such program are chosen, and their latest
     * episode is returned, each followed by its Svod entry when one exists.
     */
    fun getContinueWatching(): List<Any> {

        val db = CatalogDbHelper
            .getInstance(appContext)
            .database

        val items = mutableListOf<Any>()

        // Any exception ends the work; the items gathered so far are still returned, and an empty
        // list if it failed before the last query.
        try {

            // Counts distinct episodes per program with position at least half the duration, the
            // duration being scaled by 1000 before the compare. For example, a duration of 1,800
            // gives 1,800,000 and a half-mark of 900,000, so a position of 900,000 counts.
            // Programs with no such episode do not appear.
            val rawQuery =
                "SELECT programs.program_id, " +
                        "COUNT(DISTINCT episodes.episode_id) AS viewed_episode_count " +
                        "FROM programs " +
                        "JOIN episodes ON programs.program_id = episodes.program_id " +
                        "JOIN play_history ON play_history.program_id = episodes.program_id " +
                        "AND (play_history.episode_id = episodes.episode_id " +
                        "OR play_history.episode_id = episodes.mdas_id) " +
                        "WHERE play_history.position >= episodes.duration * 1000 * 0.5 " +
                        "GROUP BY programs.program_id " +
                        "ORDER BY viewed_episode_count DESC"

            val cursor = db.rawQuery(
                rawQuery,
                null
            )

            // linkedMapOf keeps the count-descending order of the query, which the selection loop
            // below relies on.
            val programCounts =
                linkedMapOf<String, Int>()

            cursor.use {
            while (cursor.moveToNext()) {

                val programId =
                    cursor.getString(0)

                val viewedCount =
                    cursor.getInt(1)

                programCounts[
                    programId
                ] = viewedCount
            }

            }

            val result =
                mutableListOf<String>()

            // Set once the first unfinished program is added; from then on a different count ends
            // the loop.
            var firstAdded = false

            // Collect the unfinished programs that share the highest viewed-episode count
            for ((key, value) in programCounts) {

                // Fetches the play position and duration of the program's latest episode by
                // streaming start. The program id is written into the SQL quoted.
                val rowCursor = db.rawQuery(
                    "SELECT play_history.position, T1.duration " +
                            "FROM episodes AS T1 " +
                            "LEFT JOIN play_history " +
                            "ON play_history.program_id = T1.program_id " +
                            "AND (play_history.episode_id = T1.episode_id " +
                            "OR play_history.episode_id = T1.mdas_id) " +
                            "WHERE T1.program_id = '$key' " +
                            "ORDER BY T1.streaming_start_ts DESC " +
                            "LIMIT 1",
                    null
                )

                // position stays null when the latest episode has no play history or the program
                // has no episode row; durationMs stays 0 when no row is found.
                var position: Long? = null
                var durationMs: Long = 0

                try {
                if (rowCursor.moveToFirst()) {

                    val positionIndex =
                        rowCursor.getColumnIndex("position")

                    if (
                        positionIndex != -1 &&
                        !rowCursor.isNull(positionIndex)
                    ) {
                        position =
                            rowCursor.getLong(positionIndex)
                    }

                    val durationIndex =
                        rowCursor.getColumnIndex("duration")

                    if (durationIndex != -1) {
                        // Duration is scaled by 1000 so it is on the same scale as position, the
                        // same factor the counting query uses.
                        durationMs =
                            rowCursor.getLong(durationIndex) * 1000
                    }
                }

                } finally {
                    rowCursor.close()
                }

                // A program with no recorded position on its latest episode counts as not fully
                // watched, so it stays a candidate.
                val fullyWatched =
                    position != null &&
                            position >= durationMs

                if (!fullyWatched) {

                    // Example: counts A=5 (fully watched), B=3, C=3, D=2 give A skipped, B added,
                    // C added because its count equals B's, and D ends the loop. Fully watched
                    // programs are passed over whatever their count.
                    if (result.isNotEmpty()) {

                        val lastKey =
                            result.last()

                        val lastCount =
                            programCounts[lastKey]

                        if (value != lastCount) {
                            if (firstAdded) {
                                break
                            }
                            continue
                        }
                    }

                    result.add(key)
                    firstAdded = true
                }
            }

            if (result.isNotEmpty()) {

                // Joins each chosen program's episodes to a subquery of that program's latest
                // streaming_start_ts, so only its newest episode or episodes survive. The GROUP BY
                // with MAX over the ad and logo columns makes extra join rows collapse into one
                // row per episode. Column order matters: 13 to 17 are ad id, ad name, ad
                // description, program logo and ad URL.
                val episodeCursor = db.rawQuery(
                    "SELECT T1.episode_id, T1.title, T1.streaming_end_date, T1.thumbnail, " +
                            "T1.streaming_start_ts, T1.streaming_end_ts, T1.duration, " +
                            "play_history.position, programs.type, T1.oa_start_date, " +
                            "programs.title AS program_title, T1.program_id, T1.mdas_id, " +
                            "MAX(paravi_bod_ad.id) AS paravi_ad_id, " +
                            "MAX(paravi_bod_ad.name) AS paravi_ad_name, " +
                            "MAX(paravi_bod_ad.description) AS paravi_ad_description, " +
                            "MAX(programs.logo) AS logo, " +
                            "MAX(paravi_bod_ad.service_url) AS paravi_ad_url, " +
                            "T1.streaming_start_date " +
                            "FROM episodes AS T1 " +
                            "JOIN programs ON T1.program_id = programs.program_id " +
                            "LEFT JOIN genre_programs ON genre_programs.program_id = programs.program_id " +
                            "LEFT JOIN paravi_bod_ad ON paravi_bod_ad.id = programs.program_id " +
                            "LEFT JOIN play_history ON play_history.program_id = T1.program_id " +
                            "AND (play_history.episode_id = T1.episode_id " +
                            "OR play_history.episode_id = T1.mdas_id) " +
                            "JOIN (" +
                            "SELECT program_id, MAX(streaming_start_ts) AS latest_ts " +
                            "FROM episodes " +
                            "WHERE program_id IN (${result.joinToString(",") { quote(it) }}) " +
                            "GROUP BY program_id" +
                            ") AS T2 " +
                            "ON T1.program_id = T2.program_id " +
                            "AND T1.streaming_start_ts = T2.latest_ts " +
                            "GROUP BY T1.episode_id, T1.title, T1.streaming_end_date, T1.thumbnail, " +
                            "T1.streaming_start_ts, T1.streaming_end_ts, T1.duration, " +
                            "play_history.position, programs.type, T1.oa_start_date, " +
                            "programs.title, T1.program_id, T1.mdas_id, " +
                            "T1.streaming_start_date, play_history.position " +
                            "ORDER BY T1.streaming_start_ts DESC",
                    null
                )

                episodeCursor.use {
                while (episodeCursor.moveToNext()) {

                    // Each Episode is added first, and its Svod, if any, right after it, so a Svod
                    // always follows the episode of its program.
                    items.add(
                        Episode(
                            episodeCursor,
                            Episode.Screen.EPISODE_DETAIL
                        )
                    )

                    // Index 13 is paravi_ad_id; it is null when the LEFT JOIN found no ad row for
                    // the program.
                    val adId =
                        episodeCursor.getString(13)

                    if (!adId.isNullOrBlank()) {

                        // Indexes 14 to 17 follow the SELECT order; the thumbnail comes from
                        // MAX(programs.logo), not from the ad table.
                        val svod = Svod(
                            id = adId,
                            name =
                                episodeCursor.getString(14),
                            desc =
                                episodeCursor.getString(15),
                            thumbnail =
                                episodeCursor.getString(16),
                            serviceUrl =
                                episodeCursor.getString(17)
                        )

                        items.add(svod)
                    }
                }

                }
            }

        } catch (e: Exception) {
            "e=$e"
        }

        // May hold fewer entries than expected if an exception was thrown part way.
        return items
    }

    /**
     * Returns one Program per program id that has a ranked, currently streaming episode, with its
     * title and genre logo; site is always an empty string.
     */
    suspend fun getRankedPrograms(): List<Program> {

        val now = System.currentTimeMillis()

        val db = CatalogDbHelper
            .getInstance(appContext)
            .database

        val items = mutableListOf<Program>()

        try {

            // GROUP BY program_id yields one row per program; when a program has several
            // genre_programs rows, which logo appears comes from SQLite's choice for a
            // non-aggregated column.
            val cursor = db.query(
                "programs JOIN rankings " +
                        "ON rankings.episode_id = episodes.episode_id " +
                        "or rankings.episode_id = episodes.mdas_id " +
                        "JOIN episodes " +
                        "ON programs.program_id = episodes.program_id " +
                        "LEFT JOIN genre_programs " +
                        "ON genre_programs.program_id = programs.program_id",
                arrayOf(
                    "programs.program_id",
                    "programs.title",
                    "genre_programs.logo"
                ),
                "episodes.streaming_end_ts > CAST($now AS INTEGER)" +
                        " AND episodes.streaming_start_ts < CAST($now AS INTEGER)",
                null,
                "programs.program_id",
                null,
                null,
                null
            )

            cursor.use {

                // Keeps ids already added, so a program id is added at most once even if it came
                // back more than once.
                val addedPrograms =
                    mutableListOf<String>()

                if (it.moveToFirst()) {

                    do {

                        val programId =
                            it.getString(0)

                        if (
                            !addedPrograms.contains(
                                programId
                            )
                        ) {

                            // The !! operators throw on a null id, title or logo; the catch below
                            // then ends the loop and returns the programs added so far.
                            items.add(
                                Program(
                                    programId = programId!!,
                                    programTitle =
                                        it.getString(1)!!,
                                    thumbnail =
                                        it.getString(2)!!,
                                    site = ""
                                )
                            )

                            addedPrograms.add(
                                programId
                            )
                        }

                    } while (it.moveToNext())
                }
            }

        } catch (e: Exception) {
            "programs err=${e.message}"
        }

        return items
    }

    /**
     * Returns up to 15 currently streaming episodes of the genre that appear in rankings, highest
     * play count first.
     */
    suspend fun getRankingEpisodes(
        genreId: Int
    ): List<Episode> {

        val now = System.currentTimeMillis()

        val db = CatalogDbHelper
            .getInstance(appContext)
            .database

        val results = mutableListOf<Episode>()

        val selection =
            "episodes.streaming_end_ts > CAST($now AS INTEGER)" +
                    " AND episodes.streaming_start_ts < CAST($now AS INTEGER)" +
                    " AND genre_id = $genreId"

        // playcount is cast to INTEGER for sorting so it orders by number; as text, "9" would sort
        // above "10".
        val cursor = db.query(
            "episodes " +
                    "JOIN programs " +
                    "ON programs.program_id = episodes.program_id " +
                    "JOIN rankings " +
                    "ON rankings.episode_id = episodes.mdas_id " +
                    "or rankings.episode_id = episodes.episode_id " +
                    "LEFT JOIN genre_programs " +
                    "ON genre_programs.program_id = programs.program_id " +
                    "LEFT JOIN play_history " +
                    "ON play_history.program_id = episodes.program_id " +
                    "AND (play_history.episode_id = episodes.episode_id " +
                    "OR play_history.episode_id = episodes.mdas_id) ",
            arrayOf(
                "episodes.rowid AS _id",
                "episodes.episode_id",
                "episodes.thumbnail",
                "programs.title AS program_title",
                "episodes.title AS episode_title",
                "episodes.streaming_end_date",
                "episodes.streaming_start_ts",
                "episodes.streaming_end_ts",
                "coalesce(play_history.detected_length, episodes.duration) AS duration",
                "programs.type AS program_type",
                "episodes.oa_start_date",
                "play_history.position",
                "episodes.display_streaming_end_date",
                "programs.tvchannel",
                "play_history.updated_at",
                "episodes.program_id",
                "episodes.mdas_id"
            ),
            selection,
            null,
            null,
            null,
            "CAST(rankings.playcount AS INTEGER) DESC",
            "15"
        )

        cursor.use {
            if (it.count > 0) {
                it.moveToFirst()

                do {
                    results.add(
                        Episode(
                            it,
                            Episode.Screen.VIEWING
                        )
                    )
                } while (it.moveToNext())
            }
        }

        return results
    }

    /**
     * Returns editor-chosen programs, each with its latest streaming episode, in editor_choice.seq
     * order, at most one row per program. genreId -1 means no genre filter.
     */
    suspend fun getEditorChoices(
        genreId: Int
    ): List<ContentRow> {

        var genreFilterSql = ""

        // genreId 0 with a non-empty stored genre map filters by the list returned from
        // toSqlInList, which is inserted right after IN. genreId 0 with an empty map falls through
        // to the next branch and filters on genre_id = 0.
        if (
            genreId == 0 &&
            PreferenceStore
                .getGenreMap(getApplication<Application>())
                .size > 0
        ) {

            val genreIds =
                CommonKotlin.StringListTypeToken
                    .toSqlInList(getApplication<Application>())

            genreFilterSql =
                "AND genre_id IN $genreIds"

        } else if (genreId != -1) {

            // Any other value, including 0 when the map is empty, filters on that single id; -1
            // leaves genreFilterSql empty.
            genreFilterSql =
                "AND genre_id = $genreId"
        }

        val now = System.currentTimeMillis()

        val db = CatalogDbHelper
            .getInstance(appContext)
            .database

        // The eps subquery finds each program's latest streaming_start_ts; the WHERE then also
        // requires that episode to be streaming now, so a program whose newest episode has not
        // started yet or has ended gives no row. genreFilterSql is appended after a space and
        // starts with AND.
        val cursor = db.query(
            "editor_choice " +
                    "JOIN programs " +
                    "ON programs.program_id = editor_choice.program_id " +
                    "JOIN episodes " +
                    "ON programs.program_id = episodes.program_id " +
                    "JOIN (" +
                    "SELECT program_id, MAX(streaming_start_ts) AS MaxDateTime " +
                    "from episodes " +
                    "GROUP BY program_id" +
                    ") eps " +
                    "ON episodes.streaming_start_ts = eps.MaxDateTime " +
                    "AND episodes.program_id = eps.program_id " +
                    "LEFT JOIN genre_programs " +
                    "ON genre_programs.program_id = programs.program_id",
            arrayOf(
                "episodes.rowid AS _id",
                "episodes.episode_id",
                "genre_programs.logo",
                "programs.title AS program_title",
                "episodes.title AS episode_title",
                "episodes.streaming_end_date",
                "episodes.streaming_start_ts",
                "episodes.streaming_end_ts",
                "programs.type AS program_type",
                "episodes.oa_start_date",
                "programs.program_id",
                "editor_choice.seq",
                "episodes.seq",
                "episodes.mdas_id",
                "episodes.streaks_ref_id"
            ),
            "episodes.streaming_end_ts > CAST($now AS INTEGER)" +
                    " AND episodes.streaming_start_ts < CAST($now AS INTEGER) " +
                    genreFilterSql,
            null,
            null,
            null,
            "editor_choice.seq ASC, episodes.seq ASC",
            null
        )

        // Program ids already turned into rows; with several genre_programs matches only the first
        // row per program in seq order is kept.
        val usedProgramIds =
            mutableListOf<String>()

        val rows =
            mutableListOf<ContentRow>()

        cursor.use {

            if (it.moveToFirst()) {

                do {

                    // Index 10 is programs.program_id in the projection above.
                    val programId =
                        it.getString(10)

                    if (
                        !usedProgramIds.contains(
                            programId
                        )
                    ) {

                        rows.add(
                            ContentRow(it)
                        )

                        usedProgramIds.add(
                            programId
                        )
                    }

                } while (it.moveToNext())
            }
        }

        return rows
    }

    /**
     * Returns pinned episodes that have not finished streaming, soonest-ending first and then by
     * episode number. An id matches either an episode_id or an mdas_id.
     */
    fun getFavoriteEpisodes(): List<Episode> {

        val pinnedEpisodeMap =
            PreferenceStore.getPinnedEpisodeMap(
                appContext
            )

        val favoriteEpisodes =
            mutableListOf<Episode>()

        // Example: keys {"e1", "e2"} become 'e1','e2'; with no pinned keys this is empty and no
        // query runs.
        val episodeIds =
            if (
                pinnedEpisodeMap.keys.isNotEmpty()
            ) {
                "'" +
                        pinnedEpisodeMap.keys.joinToString(
                            separator = "','"
                        ) +
                        "'"
            } else {
                ""
            }

        // cursor is null when nothing is pinned, so the method returns an empty list without
        // touching the database.
        val cursor =
            if (episodeIds.isNotEmpty()) {

                val db = CatalogDbHelper
                    .getInstance(appContext)
                    .database

                // The play_history join matches on episode id only, not on program id as the other
                // queries do. The current time is passed as a bound argument and cast to INTEGER
                // for a numeric compare.
                db.query(
                    "episodes " +
                            "LEFT JOIN play_history " +
                            "ON (" +
                            "episodes.episode_id = play_history.episode_id " +
                            "OR episodes.mdas_id = play_history.episode_id" +
                            ") " +
                            "JOIN programs " +
                            "ON programs.program_id = episodes.program_id",
                    arrayOf(
                        "episodes.rowid AS _id",
                        "episodes.episode_id",
                        "episodes.thumbnail",
                        "programs.title AS program_title",
                        "episodes.title AS episode_title",
                        "episodes.streaming_end_date",
                        "episodes.streaming_start_ts",
                        "episodes.streaming_end_ts",
                        "coalesce(play_history.detected_length, episodes.duration) AS duration",
                        "programs.type AS program_type",
                        "episodes.oa_start_date",
                        "play_history.position",
                        "episodes.display_streaming_end_date",
                        "programs.tvchannel",
                        "play_history.updated_at",
                        "episodes.program_id",
                        "episodes.mdas_id"
                    ),
                    "(episodes.episode_id IN ($episodeIds) " +
                            "OR episodes.mdas_id IN ($episodeIds)) " +
                            "AND episodes.streaming_end_ts > CAST(? AS INTEGER)",
                    arrayOf(
                        System.currentTimeMillis()
                            .toString()
                    ),
                    null,
                    null,
                    "episodes.streaming_end_ts ASC, " +
                            "episodes.episode_number ASC",
                    null
                )

            } else {
                null
            }

        // The safe-call skips reading when no query ran.
        cursor?.use {

            if (it.moveToFirst()) {

                do {

                    val episode =
                        Episode(
                            it,
                            Episode.Screen.VIEWING
                        )

                    favoriteEpisodes.add(
                        episode
                    )

                } while (it.moveToNext())
            }
        }

        return favoriteEpisodes
    }

    /**
     * Returns episodes of the given genre that have a play_history row and have not finished
     * streaming, soonest-ending first; there is no start-time check, so episodes not yet started
     * can appear.
     */
    fun getHistoryEpisodes(
        genreId: Int
    ): List<Episode> {

        val db = CatalogDbHelper
            .getInstance(appContext)
            .database

        val results =
            mutableListOf<Episode>()

        val selection =
            "episodes.streaming_end_ts > CAST(? AS INTEGER)" +
                    " AND genre_id = $genreId"

        val args =
            arrayOf(
                System.currentTimeMillis()
                    .toString()
            )

        // genreid is the alias given to genre_programs.seq in the projection, so ties on end time
        // are ordered by genre sequence before episode number.
        val orderBy =
            "episodes.streaming_end_ts ASC, " +
                    "genreid ASC, " +
                    "episodes.episode_number ASC"

        // When shouldLimitHistory returns true, at most 10 rows come back; otherwise there is no
        // limit.
        val limit: String? =
            if (CommonKotlin.shouldLimitHistory()) {
                "10"
            } else {
                null
            }

        // Starting from play_history with an inner JOIN means only episodes with a history row are
        // returned, unlike the other queries, which LEFT JOIN it.
        val cursor = db.query(
            "play_history " +
                    "JOIN episodes " +
                    "ON play_history.program_id = episodes.program_id " +
                    "AND (" +
                    "play_history.episode_id = episodes.episode_id " +
                    "OR play_history.episode_id = episodes.mdas_id" +
                    ") " +
                    "JOIN programs " +
                    "ON programs.program_id = episodes.program_id " +
                    "LEFT JOIN genre_programs " +
                    "ON genre_programs.program_id = programs.program_id",
            arrayOf(
                "episodes.rowid AS _id",
                "episodes.episode_id",
                "episodes.thumbnail",
                "programs.title AS program_title",
                "episodes.title AS episode_title",
                "episodes.streaming_end_date",
                "episodes.streaming_start_ts",
                "episodes.streaming_end_ts",
                "coalesce(play_history.detected_length, episodes.duration) AS duration",
                "programs.type AS program_type",
                "episodes.oa_start_date",
                "play_history.position",
                "episodes.display_streaming_end_date",
                "programs.tvchannel",
                "play_history.updated_at",
                "episodes.program_id",
                "episodes.mdas_id",
                "genre_programs.seq as genreid"
            ),
            selection,
            args,
            null,
            null,
            orderBy,
            limit
        )

        cursor.use {

            if (it.moveToFirst()) {

                do {

                    results.add(
                        Episode(
                            it,
                            Episode.Screen.VIEWING
                        )
                    )

                } while (it.moveToNext())
            }
        }

        return results
    }
}
