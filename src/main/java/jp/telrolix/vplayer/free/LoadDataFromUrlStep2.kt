package jp.telrolix.vplayer.free

/**
 * refreshCatalogCache runs only after checkCatalogVersion returns without throwing.
 */
suspend fun loadDataFromUrlStep2(task: UpdateCatalogTask) { task.checkCatalogVersion(); task.refreshCatalogCache() }
