package sa.raldano.pushservice.bridge

import android.content.Context
import sa.raldano.pushservice.Config

/**
 * Supplies the Config for socket pushes; callers must handle a null result.
 */
interface SocketConfiguration{
    /**
     * Returns the socket configuration, or null if none is available
     * @param context - Context in which call is received
     */
    fun getConfiguration(context: Context):Config?

}
