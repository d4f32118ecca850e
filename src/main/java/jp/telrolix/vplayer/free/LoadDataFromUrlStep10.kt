package jp.telrolix.vplayer.free

/**
 * Runs the upgrade only when the flag is set; a missing key counts as false.
 */
suspend fun loadDataFromUrlStep10(task: UpdateCatalogTask) { if (task.getPreferences().getBoolean("age_gender_property_upgrade_app", false)) { task.upgradeAgeGenderProperty() } }
