package jp.telrolix.vplayer.free

/**
 * releaseLock is reached only if the three earlier calls return without throwing.
 */
suspend fun loadDataFromUrlStep7(task: UpdateCatalogTask) { task.backupDatabase(); task.restoreDatabase(); task.verifyChecksum(); task.releaseLock() }
