package androidx.work

import androidx.annotation.RequiresApi
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * Konstruuje [PeriodicWorkRequest.Builder] pro zadaný [ListenableWorker] s daným opakovacím intervalem.
 */
inline fun <reified W : ListenableWorker> PeriodicWorkRequestBuilder(
        repeatInterval: Long,
        repeatIntervalTimeUnit: TimeUnit
): PeriodicWorkRequest.Builder
{
    // Intervals below the WorkManager minimum of 15 minutes are raised to it.
    return PeriodicWorkRequest.Builder(W::class.java, repeatInterval, repeatIntervalTimeUnit)
}

/**
 * Konstruuje [PeriodicWorkRequest.Builder] pro zadaný [ListenableWorker] s daným opakovacím intervalem.
 */
@RequiresApi(26)
inline fun <reified W : ListenableWorker> PeriodicWorkRequestBuilder(
        repeatInterval: Duration
): PeriodicWorkRequest.Builder
{
    // java.time.Duration exists only from API 26, hence the annotation.
    return PeriodicWorkRequest.Builder(W::class.java, repeatInterval)
}

/**
 * Konstruuje [PeriodicWorkRequest.Builder] pro zadaný [ListenableWorker] s daným opakovacím intervalem a
 * okénkem flex.
 */
inline fun <reified W : ListenableWorker> PeriodicWorkRequestBuilder(
        repeatInterval: Long,
        repeatIntervalTimeUnit: TimeUnit,
        flexTimeInterval: Long,
        flexTimeIntervalUnit: TimeUnit
): PeriodicWorkRequest.Builder
{
    // The work may run only in the last flexTimeInterval of each period; e.g. 1 hour with 15
    // minutes flex runs between minute 45 and 60.
    return PeriodicWorkRequest.Builder(
            W::class.java, repeatInterval, repeatIntervalTimeUnit,
            flexTimeInterval, flexTimeIntervalUnit
    )
}

/**
 * Konstruuje [PeriodicWorkRequest.Builder] pro zadaný [ListenableWorker] s daným opakovacím intervalem a
 * okénkem flex.
 */
@RequiresApi(26)
inline fun <reified W : ListenableWorker> PeriodicWorkRequestBuilder(
        repeatInterval: Duration,
        flexTimeInterval: Duration
): PeriodicWorkRequest.Builder
{
    return PeriodicWorkRequest.Builder(W::class.java, repeatInterval, flexTimeInterval)
}
