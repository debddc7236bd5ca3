// Stand-in for a compiled Kotlin lambda, chosen by kind: 1 hands the Result to its completion.
package lambdas

import billing.Completion

class TypedLambda(val kind: Int, private val completion: Completion) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) = completion(result)
}
