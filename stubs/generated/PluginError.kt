// Stand-in for a Pigeon-generated error: the code, message and details the Dart side receives.
package generated

class PluginError(val code: String, override val message: String? = null, val details: Any? = null) : Throwable()
