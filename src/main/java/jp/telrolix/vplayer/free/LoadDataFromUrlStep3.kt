package jp.telrolix.vplayer.free

/**
 * The pending flag is cleared only after downloadImages returns; notifyCatalogUpdated runs whether
 * or not an update was pending.
 */
suspend fun loadDataFromUrlStep3(task: UpdateCatalogTask) { if (Control.CommonKotlin.hasPendingUpdate()) { task.downloadImages(); Control.CommonKotlin.setPendingUpdate(false) }; task.notifyCatalogUpdated() }
