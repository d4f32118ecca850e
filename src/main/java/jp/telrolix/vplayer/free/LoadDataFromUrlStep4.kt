package jp.telrolix.vplayer.free

/**
 * Takes the lock that loadDataFromUrlStep7 later releases through releaseLock.
 */
suspend fun loadDataFromUrlStep4(task: UpdateCatalogTask) { task.acquireLock(); task.openTransaction(); task.commitTransaction() }
