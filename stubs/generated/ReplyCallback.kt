// Stand-in for a Pigeon-generated host-API reply: turns the platform side's Result into the list the Dart side decodes.
package generated

import io.flutter.plugin.common.BasicMessageChannel

class ReplyCallback(private val channelReply: BasicMessageChannel.Reply<Any?>) {
    fun reply(result: Result<Unit>) {
        val error = result.exceptionOrNull()
        channelReply.reply(
            when (error) {
                null -> listOf(null)
                is PluginError -> listOf(error.code, error.message, error.details)
                else -> listOf(error.javaClass.simpleName, error.toString(), null)
            }
        )
    }
}
