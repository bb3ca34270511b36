/*
 * Wraps the Future that ThreadDispatcher.submitTask returns.
 */
package api

import java.util.concurrent.Future

internal class TaskHandle(
    val future: Future<*>
)
