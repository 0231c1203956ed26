/*
 * Holds one options value as an immutable data class with generated equality and copy.
 */
package sa.raldano.pushservice.model

internal data class ConnectionConfigurationModel(val options: OptionsModel)
