/*
 * Decides from an accessibility tree root whether a prompt needing the user's action is on screen;
 * REASON is the code reported for that case. The root's package chooses the check. Known
 * permission controller and package installer packages count outright, a few system packages are
 * checked for specific visible view ids, and two map packages are checked for one fixed prompt
 * text.
 */
package com.priritix.agent.runtime

import android.view.accessibility.AccessibilityNodeInfo

/** Recognizes visible permission and authorization prompts that need the user's action. */
internal object DevicePermissionPrompt {
    const val REASON = "android_permission_user_action_required"

    fun visible(root: AccessibilityNodeInfo): Boolean {
        // A root without a package name counts as no prompt.
        val packageName = root.packageName?.toString() ?: return false
        val ids = when (packageName) {
            "com.google.android.permissioncontroller",
            "com.google.android.packageinstaller",
            "com.android.packageinstaller",
            "com.android.permissioncontroller" -> return true
            "com.android.systemui" -> listOf("android:id/alwaysUse")
            "com.android.settings" -> listOf(
                "android:id/accessibility_permission_enable_allow_button",
                "com.android.settings:id/pairing_code"
            )
            "android" -> listOf("android:id/accessibility_permission_enable_allow_button")
            else -> emptyList()
        }
        // Each id lookup returns node copies, which are recycled in finally even when the
        // visibility check stops early or throws. The text check below runs only when no id
        // matched.
        return ids.any { id ->
            val nodes = root.findAccessibilityNodeInfosByViewId(id).orEmpty()
            try {
                nodes.any { node -> node.isVisibleToUser }
            } finally {
                nodes.forEach { node -> node.recycle() }
            }
        } || when (packageName) {
            "com.autonavi.minimap", "com.autonavi.amap" -> {
                // Text search matches substrings, so each hit must also be visible and equal the
                // fixed text exactly, in either its text or its content description.
                val nodes = root.findAccessibilityNodeInfosByText("确切位置申请").orEmpty()
                try {
                    nodes.any { node ->
                        node.isVisibleToUser &&
                            (node.text?.toString() == "确切位置申请" ||
                                node.contentDescription?.toString() == "确切位置申请")
                    }
                } finally {
                    nodes.forEach { node -> node.recycle() }
                }
            }
            else -> false
        }
    }
}
