/*
 * Calls the service's demand hook for each emitted count above zero; a count of zero or below does
 * nothing.
 */
package ru.minolia.app.service

import kotlinx.coroutines.flow.FlowCollector

internal class TelemetryDemandCollector(
    private val service: MinoLiaService,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value > 0) {
            service.onTelemetryDemandChanged()
        }
    }
}
