/*
 * Decides whether tapping an accessibility node looks like a consequential action, and returns a
 * short label for it or null. label is the entry point. It can first hit-test the target's center
 * against its descendants. It then checks the target's own text, content description, view id and
 * class name, then the selected node, and finally a lone caption among the children of a textless
 * clickable node. Matching uses regexes of Chinese and English action words, and input-clearing
 * phrases are excluded. Each child node fetched during a traversal is recycled after it is
 * inspected.
 */
package com.priritix.agent.runtime

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo

object DeviceUiClickRisk {
    /**
     * Must match the whole trimmed text; for example, "Delete the search field text" matches here,
     * so isRisk rejects it even though actionLabel finds "delete".
     */
    private val inputClear = Regex(
        "(?:" +
            "(?:删除|清除|清空)(?:搜索框|搜索栏|输入框)(?:的)?(?:内容|文本|文字)|" +
            "(?:清除|清空)(?:搜索框|搜索栏|输入框)|" +
            "(?:clear|delete) (?:the )?(?:search|input|text) (?:box|field|bar) (?:contents?|text)|" +
            "clear (?:the )?(?:search|input|text) (?:box|field|bar)" +
            ")", RegexOption.IGNORE_CASE
    )

    /**
     * Matches are replaced by a space before actionLabel is searched, so these characters never
     * form part of an action match.
     */
    private val alipay = Regex("支付宝|\\bAlipay\\b", RegexOption.IGNORE_CASE)
    /**
     * Any substring hit counts; the English words have word boundaries, so "sender" does not match
     * "send".
     */
    private val actionLabel = Regex(
        "发送|删除|购买|支付|付款|发布|提交|确认|转账|下单|" +
            "无障碍|允许|启用服务|退出登录|注销|" +
            "\\b(?:send|delete|buy|purchase|pay|post|submit|confirm|transfer|checkout|" +
            "accessibility|enable service|allow|place order|sign out|log out)\\b",
        RegexOption.IGNORE_CASE
    )
    /**
     * Must match a whole normalized identifier; for example, "payNowBtn" becomes "pay Now Btn" and
     * matches, and "btn_submit_order" becomes "btn submit order" and matches.
     */
    private val actionIdentifier = Regex(
        "(?:(?:btn|button|action|cta) )?" +
            "(?:pay(?: now)?|confirm pay(?:ment)?|confirm order|submit order|place order|checkout|" +
            "buy(?: now)?|purchase(?: now)?|send(?: message)?|delete(?: order)?|" +
            "立即支付|确认付款|提交订单|立即购买|发送)" +
            "(?: (?:btn|button|action|cta))?",
        RegexOption.IGNORE_CASE
    )
    /**
     * Must match the whole caption, so "Pay now" counts and "Pay your bill" does not; only the
     * Chinese verbs accept a trailing currency amount.
     */
    private val actionCaption = Regex(
        "(?:立即|确认|用支付宝)?(?:支付|付款|购买|下单|转账|发送|发布)(?:\\s*[¥￥$]\\s*[0-9]+(?:\\.[0-9]+)?)?|" +
            "(?:提交|确认|删除|取消)订单|发送消息|" +
            "删除(?:地址|收藏|购物车商品|聊天记录|搜索历史)?|" +
            "允许|启用服务|退出登录|注销|" +
            "send(?: message)?|delete(?: order)?|buy(?: now)?|purchase(?: now)?|pay(?: now)?|" +
            "post|submit(?: order)?|confirm(?: payment| order| purchase)?|transfer|checkout|" +
            "place order|allow|enable service|sign out|log out",
        RegexOption.IGNORE_CASE
    )
    private val camelCase = Regex("([a-z0-9])([A-Z])")
    private val separators = Regex("[_-]+")

    fun label(
        selected: AccessibilityNodeInfo,
        target: AccessibilityNodeInfo,
        hitCenter: Boolean = false
    ): String? {
        // Descendants under the target's center are examined first, deepest match first.
        if (hitCenter) {
            val bounds = Rect()
            target.getBoundsInScreen(bounds)
            centerButtonRisk(target, bounds.centerX(), bounds.centerY())?.let { return it }
        }
        val targetIsButton = target.className?.toString()?.endsWith("Button") == true
        // A non-button target reached from a different selected node must have a caption that is
        // exactly an action, not one that merely contains an action word.
        ownRisk(target, requireActionCaption = selected != target && !targetIsButton)?.let { return it }
        if (selected != target) {
            ownRisk(selected, requireActionCaption = !targetIsButton)?.let { return it }
        }
        // Only a textless, non-editable clickable container falls back to its children's captions.
        if (target.isClickable && !target.isEditable &&
            target.text.isNullOrBlank() && target.contentDescription.isNullOrBlank()
        ) {
            val captions = mutableListOf<String?>()
            collectCaptionRisks(target, targetIsButton, captions)
            // Null entries count toward the size, so ["Pay", null] or [null] both yield no label.
            captions.singleOrNull()?.let { return it }
        }
        return null
    }

    private fun ownRisk(
        node: AccessibilityNodeInfo,
        requireActionCaption: Boolean = false
    ): String? {
        if (!node.isVisibleToUser) return null
        // Falls back to the view id after '/' and then the simple class name, normalized to spaced
        // words; the first one that matches wins.
        val risk = textRisk(node, requireActionCaption)
            ?: sequenceOf(node.viewIdResourceName?.substringAfterLast('/'), node.className?.toString()?.substringAfterLast('.'))
                .filterNotNull()
                .map { separators.replace(camelCase.replace(it, "$1 $2"), " ") }
                .firstOrNull(actionIdentifier::matches)
        // A found label becomes "[REDACTED]" when DeviceSensitiveFields.requiresUserTakeover(node)
        // returns true.
        return risk
            ?.let { if (DeviceSensitiveFields.requiresUserTakeover(node)) "[REDACTED]" else it }
    }

    private fun textRisk(
        node: AccessibilityNodeInfo,
        requireActionCaption: Boolean
    ): String? = sequenceOf(node.text?.toString(), node.contentDescription?.toString())
        .mapNotNull { it?.trim() }
        .firstOrNull { text ->
            if (requireActionCaption) actionCaption.matches(text) else isRisk(text)
        }

    private fun isRisk(value: String): Boolean =
        value.trim().matches(inputClear).not() &&
            actionLabel.containsMatchIn(value.replace(alipay, " "))

    // Stops once more than one caption is collected; clickable or editable children count as an unknown caption.
    private fun collectCaptionRisks(
        node: AccessibilityNodeInfo,
        fromButton: Boolean,
        captions: MutableList<String?>
    ) {
        for (index in 0 until node.childCount) {
            // Once two entries exist, label cannot use the result, so further children are
            // skipped.
            if (captions.size > 1) return
            val child = node.getChild(index) ?: continue
            try {
                if (!child.isVisibleToUser) continue
                val opaqueClickable = child.isClickable || child.isEditable
                if (opaqueClickable) {
                    captions += null
                } else if (!child.text.isNullOrBlank() || !child.contentDescription.isNullOrBlank()) {
                    // A null from textRisk still adds an entry, so a non-action caption also
                    // blocks the result.
                    captions += textRisk(child, requireActionCaption = !fromButton)
                        ?.let { if (DeviceSensitiveFields.requiresUserTakeover(child)) "[REDACTED]" else it }
                } else {
                    // Textless children are searched recursively, adding to the same list.
                    collectCaptionRisks(child, fromButton, captions)
                }
            } finally {
                // Runs on continue and return too, so every fetched child is recycled.
                child.recycle()
            }
        }
    }

    private fun centerButtonRisk(
        node: AccessibilityNodeInfo,
        x: Int,
        y: Int
    ): String? {
        for (index in 0 until node.childCount) {
            val child = node.getChild(index) ?: continue
            try {
                if (!child.isVisibleToUser) continue
                val bounds = Rect()
                child.getBoundsInScreen(bounds)
                if (!bounds.contains(x, y)) continue
                centerButtonRisk(child, x, y)?.let { return it }
                // The child itself is labelled only if no deeper node matched and it is clickable
                // and enabled; passing it as both arguments with hitCenter false avoids another
                // hit-test.
                if (!child.isClickable || !child.isEnabled) continue
                label(child, child)?.let { return it }
            } finally {
                child.recycle()
            }
        }
        return null
    }
}
