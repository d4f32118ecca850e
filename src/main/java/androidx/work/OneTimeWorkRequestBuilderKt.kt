package androidx.work

import androidx.annotation.NonNull
import kotlin.reflect.KClass

/**
 * Constructs a [OneTimeWorkRequest.Builder] for the [ListenableWorker]
 */
inline fun <reified W : ListenableWorker> OneTimeWorkRequestBuilder(): OneTimeWorkRequest.Builder
{
    // W is reified so callers pass only the type argument, no Class object.
    return OneTimeWorkRequest.Builder(W::class.java)
}

/**
 * Priradi pouzity [InputMerger] [KClass] do work req.
 */
fun OneTimeWorkRequest.Builder.setInputMerger(@NonNull inputMerger: KClass<out InputMerger>): OneTimeWorkRequest.Builder
{
    return this.setInputMerger(inputMerger.java)
}
