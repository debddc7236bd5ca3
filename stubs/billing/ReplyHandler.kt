// Stand-in for the billing plug-in's generated reply handler: turns Dart's reply into the callback's Result.
package billing

import generated.PluginError
import io.flutter.plugin.common.BasicMessageChannel

class ReplyHandler(private val callback: (Result<Unit>) -> Unit, private val channelName: String, val kind: Int) :
    BasicMessageChannel.Reply<Any?> {
    override fun reply(reply: Any?) {
        if (reply !is List<*>) {
            callback(Result.failure(PluginError("channel-error", "Unable to establish connection on channel: '$channelName'.")))
        } else if (reply.size > 1) {
            callback(Result.failure(PluginError(reply[0] as String, reply[1] as String?, reply[2])))
        } else {
            callback(Result.success(Unit))
        }
    }
}
