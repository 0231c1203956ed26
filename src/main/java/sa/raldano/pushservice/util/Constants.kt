/*
 * Shared string values kept as compile-time constants in a companion object and read as
 * Constants.NAME without an instance. They cover map keys, HTTP method names, a color string, the
 * service start and stop actions with their intent extra keys, a broadcast action, and the Slack
 * webhook, channel and bot name.
 */
package sa.raldano.pushservice.util

/**
 * Constants
 */
class Constants {

    companion object {

        const val KEY_ERROR: String = "error"
        const val KEY_DATA: String = "data"

        const val ERROR: String = "error"

        /**
         * HTTP method names are case-sensitive, so these stay upper case.
         */
        const val HTTP_METHOD_PATCH: String = "PATCH"
        const val HTTP_METHOD_POST: String = "POST"

        const val COLOR_RED: String = "#B22222"

        const val ACTION_START_SERVICE: String = "ACTION_START"
        const val ACTION_STOP_SERVICE: String = "ACTION_STOP"

        const val ACTION_BROADCAST: String = "sa.raldano.pushservice"

        // intent extra holding the service start/stop action
        const val KEY_EXTRA_SERVICE_ACTION: String = "key.service.action"

        // intent extra holding the slack message
        const val KEY_EXTRA_SLACK_MESSAGE: String = "key.extra.slack.message"
        const val KEY_EXTRA_PAYLOAD: String = "key.extra.payload"

        const val SLACK_WEBHOOK_URL: String = "https://hooks.slack.com/services/YOUR_WEBHOOK_PATH"
        const val SLACK_CHANNEL_ID: String = "YOUR_SLACK_CHANNEL_ID"
        const val SLACK_BOT_NAME: String = "SocketService"
    }
}
