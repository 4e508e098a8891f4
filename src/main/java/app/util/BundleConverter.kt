/*
 * Flattens a Bundle to strings with Kotlin's toString, so a null value becomes the text null.
 */
package app.util

import android.os.Bundle

object BundleConverter {
    /** Each value as text; an empty map for no bundle. */
    fun toMap(bundle: Bundle?): Map<String, String> =
        bundle?.keySet()?.associateWith { bundle.get(it).toString() } ?: emptyMap()
}
