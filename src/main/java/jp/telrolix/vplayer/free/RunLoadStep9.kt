package jp.telrolix.vplayer.free

/**
 * An unset preference reads as false, so the upgrade is skipped by default.
 */
suspend fun runLoadStep9(task: UpdateCatalogTask) {
    // Upgrade the age and gender property only when the flag is set
    if (task.preferences.getBoolean("age_gender_property_upgrade_app", false)) {
        task.upgradeAgeGenderProperty()
    }
}
