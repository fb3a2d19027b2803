/*
 * Compile-time constant version string, inlined wherever it is referenced.
 */
package io.ralvotro.sdk

object Version {
    const val VERSION_TEXT = "0.0.51"
}
