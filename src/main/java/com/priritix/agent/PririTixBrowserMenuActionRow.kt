/*
 * LinearLayout row that accessibility services announce as a Button. On click, if it is enabled
 * and the current browser session has haptics on, it plays a keyboard-tap haptic before the normal
 * click handling.
 */
package com.priritix.agent

import android.annotation.SuppressLint
import android.view.HapticFeedbackConstants
import android.widget.Button
import android.widget.LinearLayout

@SuppressLint("ViewConstructor")
class PririTixBrowserMenuActionRow(activity: PririTixBrowserActivity) : LinearLayout(activity) {
    /**
     * Reporting the Button class name makes screen readers treat the whole row as one pressable
     * control.
     */
    override fun getAccessibilityClassName(): CharSequence = Button::class.java.name

    override fun performClick(): Boolean {
        if (isEnabled) {
            PririTixBrowserSessionService.current?.let { session ->
                if (session.hapticsEnabled) {
                    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                }
            }
        }
        return super.performClick()
    }
}
