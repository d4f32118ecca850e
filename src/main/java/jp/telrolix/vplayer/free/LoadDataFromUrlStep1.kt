package jp.telrolix.vplayer.free

/**
 * The three calls run strictly in order; saveCatalog starts only after parseCatalog returns.
 */
suspend fun loadDataFromUrlStep1(task: UpdateCatalogTask) { task.prepareCatalog(); task.parseCatalog(); task.saveCatalog() }
