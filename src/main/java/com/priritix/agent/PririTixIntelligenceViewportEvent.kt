/*
 * Sends a prepared map to React as a topViewportChange event for the given surface and view tag.
 */
package com.priritix.agent

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

internal class PririTixIntelligenceViewportEvent(
    surfaceId: Int,
    viewTag: Int,
    private val data: WritableMap
) : Event<PririTixIntelligenceViewportEvent>(surfaceId, viewTag) {
    override fun getEventName(): String = "topViewportChange"
    override fun getEventData(): WritableMap = data
}
