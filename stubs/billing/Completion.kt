// Stand-in for the billing plug-in's callbacks of its calls to Dart: a failed call is logged.
package billing

import android.util.Log

class Completion(val kind: Int) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {
        result.exceptionOrNull()?.let { Log.e("InAppPurchasePlugin", "Callback $kind failed: ${it.message}") }
    }
}
