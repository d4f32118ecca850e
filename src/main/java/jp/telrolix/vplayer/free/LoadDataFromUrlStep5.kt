package jp.telrolix.vplayer.free

/**
 * The steps run in order; an exception stops the rest, so finishUpdate is skipped.
 */
suspend fun loadDataFromUrlStep5(task: UpdateCatalogTask) { task.clearOldCatalog(); task.migrateFavorites(); task.removeTempFiles(); task.updateThumbnails(); task.finishUpdate() }
