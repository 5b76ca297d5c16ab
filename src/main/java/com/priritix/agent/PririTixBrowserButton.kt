/*
 * Image button that plays a keyboard-tap haptic on click, but only when it is enabled and a
 * current browser session exists with haptics turned on.
 */
package com.priritix.agent

import android.annotation.SuppressLint
import android.view.HapticFeedbackConstants
import android.widget.ImageButton

@SuppressLint("AppCompatCustomView")
class PririTixBrowserButton(activity: PririTixBrowserActivity) : ImageButton(activity) {
    override fun performClick(): Boolean {
        if (isEnabled) {
            PririTixBrowserSessionService.current?.let { session ->
                if (session.hapticsEnabled) {
                    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                }
            }
        }
        // The haptic check never blocks the click, since the normal click handling runs in every
        // case.
        return super.performClick()
    }
}
