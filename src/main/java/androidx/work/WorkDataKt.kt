package androidx.work

/**
 * Konstrukce [Data] z páru položek
 */
fun workDataOf(vararg pairs: Pair<String, Any?>): Data
{
    val builder = Data.Builder()
    // Repeated keys keep the last value; unsupported types make put throw.
    pairs.forEach { builder.put(it.first, it.second) }

    return builder.build()
}

/**
 * Extenze pro [Data] - ověří, zda je pod [key] hodnota typu [T]
 */
inline fun <reified T : Any> Data.hasKeyWithValueOfType(key: String): Boolean
{
    return this.hasKeyWithValueOfType(key, T::class.java)
}
