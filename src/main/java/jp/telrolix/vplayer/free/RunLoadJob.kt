package jp.telrolix.vplayer.free

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Each step runs concurrently in its own child coroutine; the job of the last one is returned.
fun CoroutineScope.runLoadJob(task: UpdateCatalogTask): Job {
    launch { runLoadStep1(task) }
    launch { runLoadStep2(task) }
    launch { runLoadStep3(task) }
    launch { runLoadStep4(task) }
    launch { runLoadStep5(task) }
    launch { runLoadStep6(task) }
    launch { runLoadStep7(task) }
    launch { runLoadStep8(task) }
    launch { runLoadStep9(task) }
    // Joining the returned job waits for step 10 only; the other nine steps may still be running.
    return launch { runLoadStep10(task) }
}
