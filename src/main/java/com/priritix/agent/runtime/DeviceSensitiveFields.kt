/*
 * Decides whether an accessibility node is a secret entry field the user must handle. It checks,
 * in order, the password flag, password input types, and then secret terms in the node's id, hint
 * and description.
 */
package com.priritix.agent.runtime

import android.os.Build
import android.text.InputType
import android.view.accessibility.AccessibilityNodeInfo

object DeviceSensitiveFields {
    /**
     * The short terms otp, cvv, cvc and pin match only when no letter sits on either side, so
     * "card_pin" matches but "spinner" does not. Chinese terms match anywhere.
     */
    private val secretMetadata = Regex(
        "password|passwd|passcode|one[ _-]?time|verification[ _-]?code|security[ _-]?code|" +
            "card[ _-]?(number|no)|credit[ _-]?card|debit[ _-]?card|cc[ _-]?(number|csc)|" +
            "api[ _-]?key|access[ _-]?token|(?:^|[^a-z])(otp|cvv|cvc|pin)(?:$|[^a-z])|验证码|校验码|" +
            "安全码|银行卡|卡号|密码|口令|令牌",
        RegexOption.IGNORE_CASE,
    )

    fun requiresUserTakeover(node: AccessibilityNodeInfo): Boolean {
        if (node.isPassword) return true
        val inputClass = node.inputType and InputType.TYPE_MASK_CLASS
        val variation = node.inputType and InputType.TYPE_MASK_VARIATION
        // Because && binds tighter than ||, this reads as a text class with one of three password
        // variations, or a number class with the numeric password variation.
        if (
            inputClass == InputType.TYPE_CLASS_TEXT &&
            variation in setOf(
                InputType.TYPE_TEXT_VARIATION_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
            ) ||
            inputClass == InputType.TYPE_CLASS_NUMBER && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
        ) return true
        // The view id loses its package prefix, so "com.example:id/cvv_input" becomes "cvv_input".
        // Hint text is read only on API 26 and later. Joining the parts with spaces keeps a term
        // from being formed across two parts.
        val metadata = listOf(
            node.viewIdResourceName.orEmpty().substringAfter(":id/"),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) node.hintText?.toString().orEmpty() else "",
            node.contentDescription?.toString().orEmpty(),
        ).joinToString(" ")
        return secretMetadata.containsMatchIn(metadata)
    }
}
