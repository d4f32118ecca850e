package jp.telrolix.vplayer.free

/**
 * reloadList runs last, after checkStorage and cleanupDownloads have both returned.
 */
suspend fun loadDataFromUrlStep6(task: UpdateCatalogTask) { task.checkStorage(); task.cleanupDownloads(); task.reloadList() }
