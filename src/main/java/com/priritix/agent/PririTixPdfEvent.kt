/*
 * Hands a caller-chosen event name and a prebuilt WritableMap to React Native's event dispatch for
 * one surface and view tag.
 */
package com.priritix.agent

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

internal class PririTixPdfEvent(
    surfaceId: Int,
    viewTag: Int,
    private val nativeEventName: String,
    private val data: WritableMap,
) : Event<PririTixPdfEvent>(surfaceId, viewTag) {
    override fun getEventName(): String = nativeEventName
    override fun getEventData(): WritableMap = data
}
