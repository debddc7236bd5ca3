// Stand-in for kotlinx.coroutines' internal collector that hands each upstream value to the downstream collector.
package collectors

import kotlinx.coroutines.flow.FlowCollector

class ForwardingCollector(private val collector: FlowCollector<Any?>, val kind: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = collector.emit(value)
}
