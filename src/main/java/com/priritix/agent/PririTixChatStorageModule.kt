/*
 * Registers a React Native native module that JS finds by the name PririTixChatStorage.
 */
package com.priritix.agent

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class PririTixChatStorageModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    override fun getName(): String = "PririTixChatStorage"
}
