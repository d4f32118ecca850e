package jp.telrolix.vplayer.free

/**
 * The steps run one after another in this coroutine, so an exception from one skips the rest.
 */
suspend fun runLoadStep8(task: UpdateCatalogTask) {
    with(task) { stepOne() }
    with(task) { stepTwo() }
    with(task) { stepThree() }
    with(task) { stepFour() }
    with(task) { stepFive() }
}
