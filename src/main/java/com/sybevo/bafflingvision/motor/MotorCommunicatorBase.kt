package com.sybevo.bafflingvision.motor

import com.sybevo.bafflingvision.state.UiState
import com.sybevo.bafflingvision.transport.SerialLink
import kotlinx.coroutines.flow.Flow

abstract class MotorCommunicatorBase(protected val link: SerialLink) : MotorCommunicationInterface {

    /**
     * State comes directly from the link, so connection and motor updates arrive on one stream.
     */
    override val motorState: Flow<UiState> = link.uiState

    override fun connect() {
        link.connect()
    }

    override fun disconnect() {
        link.disconnect()
    }

    override fun destroy() {
        // Base class destroy can be empty; subclasses can override to clean up resources.
    }

    /**
     * Subclasses publish parsed data through the link, which motorState reads from.
     */
    protected suspend fun emitMotorData(data: MotorUpdateData) {
        link.emitMotorData(data)
    }
}
