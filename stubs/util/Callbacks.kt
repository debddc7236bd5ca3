// Stand-in for Pigeon's callback helpers.
package util

import generated.ReplyCallback

object Callbacks {
    @JvmStatic
    fun fail(callback: ReplyCallback, error: Throwable) = callback.reply(Result.failure(error))
}
