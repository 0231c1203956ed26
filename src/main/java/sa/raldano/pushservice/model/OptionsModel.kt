/*
 * Carries a single logging flag as an immutable data class value.
 */
package sa.raldano.pushservice.model

internal data class OptionsModel(val log: Boolean)
