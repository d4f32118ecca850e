/*
 * Starts six concurrent loads for one program on the given scope, each writing its result into a
 * caller-supplied Ref holder. Only the last job is returned, so joining it does not ensure the
 * other five have finished.
 */
package jp.telrolix.vplayer.free

import android.database.Cursor
import jp.telrolix.vplayer.free.Control.DataManager
import jp.telrolix.vplayer.free.Model.DetailModel
import jp.telrolix.vplayer.free.Model.Episode
import jp.telrolix.vplayer.free.Model.ExternalServices
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun loadDataJob(
    scope: CoroutineScope,
    detail: Ref.ObjectRef<DetailModel?>,
    activity: ProgramDetailActivity,
    programId: String,
    services: Ref.ObjectRef<List<ExternalServices>?>,
    episodes: Ref.ObjectRef<ArrayList<Episode>?>,
    channels: Ref.ObjectRef<ArrayList<DetailModel>?>,
    episodeList: Ref.ObjectRef<ArrayList<Episode>?>,
    cursor: Ref.ObjectRef<Cursor?>,
    relatedPrograms: Ref.ObjectRef<List<DetailModel?>?>
): Job {
    // Detail and services load in sequence because the detail's address feeds the services
    // request; a null detail or address sends an empty URL.
    scope.launch {
        detail.element = ProgramDetailActivity.loadProgramByIdStatic(activity, programId)
        val url: String = detail.element?.address ?: ""
        services.element = DataManager.loadServices(programId, url, "", "")
    }
    scope.launch {
        episodes.element = ProgramDetailActivity.loadEpisodesStatic(activity, programId)
    }
    // This result is set on the activity directly instead of going into a holder.
    scope.launch {
        val episode = ProgramDetailActivity.findEpisodeStatic(activity, programId)
        ProgramDetailActivity.setCurrentEpisode(activity, episode)
    }
    scope.launch {
        channels.element = DataManager.loadChannelDetails(activity, programId)
    }
    scope.launch {
        episodeList.element = DataManager.loadEpisodeList(activity, programId)
    }
    // The query and the parse run in order in one coroutine; a null cursor leaves relatedPrograms
    // unchanged.
    return scope.launch {
        // 2番目の引数は既定値のまま
        cursor.element = DataManager.queryCursor(activity, programId = programId)
        cursor.element?.let { cur ->
            relatedPrograms.element = ProgramDetailActivity.parseRecommendations(activity, cur)
        }
    }
}
