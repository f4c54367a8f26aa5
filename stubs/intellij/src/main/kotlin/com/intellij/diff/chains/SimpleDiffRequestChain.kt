// Stand-in for the IntelliJ Platform: a list of diff requests shown one after another.
package com.intellij.diff.chains

import com.intellij.diff.requests.DiffRequest

interface DiffRequestProducer

interface DiffRequestChain {
    val requests: List<DiffRequestProducer>
}

class SimpleDiffRequestChain(requests: List<DiffRequest>) : DiffRequestChain {
    override val requests: List<DiffRequestProducer> = requests.map(::DiffRequestProducerWrapper)

    class DiffRequestProducerWrapper(val request: DiffRequest) : DiffRequestProducer
}
