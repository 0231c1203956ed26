/*
 * Holds the fields of one Slack-style message and is Java-serializable; only footer_icon must be
 * non-null, while color and fallback have defaults.
 */
package sa.raldano.pushservice.model

import java.io.Serializable

internal class SlackMessagingModel(
		val author_name: String?,
		val title: String?,
		val text: String?,
		val footer: String?,
		val ts: Long?,
		val footer_icon: String,
		val color: String = "#36a64f",
		val fallback: String = "Success Response Message. Message received successfully from App side") : Serializable
