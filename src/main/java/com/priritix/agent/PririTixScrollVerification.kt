/*
 * Maps swipe directions to accessibility scroll actions, decides whether a node can be scrolled by
 * action or by gesture, and checks afterwards that a scroll really happened. A Movement is built
 * before scrolling with a copy of the target node, the action it would dispatch and a snapshot of
 * the visible descendants. Scroll events passed to accept and calls to sampleContent then compare
 * offsets or snapshots, and the first proof found is kept in verification. atBoundary reports when
 * the offset has hit its limit or the action is no longer offered. All Movement methods share one
 * lock, and close recycles the node copies it holds.
 */
package com.priritix.agent

import android.graphics.Rect
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

internal object PririTixScrollVerification {
    // A swipe in a direction scrolls the content the opposite way.
    fun action(direction: String): Int? = when (direction) {
        "up" -> AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN.id
        "down" -> AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP.id
        "left" -> AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT.id
        "right" -> AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT.id
        else -> null
    }

    /**
     * Uses the platform action for the direction when the node lists it. Otherwise only "up" and
     * "down" on a known vertical scroller or a single-column, multi-row collection fall back:
     * forward for "up", backward for "down", and only if offered. For example, a ListView offering
     * only ACTION_SCROLL_FORWARD gives forward for "up" and null for "down". An unknown direction
     * gives null.
     */
    fun resolveAction(node: AccessibilityNodeInfo, direction: String): Int? {
        val offered = node.actionList.map { it.id }.toSet()
        val platform = action(direction) ?: return null
        if (platform in offered) return platform
        val className = node.className?.toString().orEmpty()
        val vertical = direction == "up" || direction == "down"
        val portrait = className in setOf(
            "android.widget.ScrollView",
            "androidx.core.widget.NestedScrollView",
            "android.widget.ListView",
        ) || node.collectionInfo?.let { it.columnCount == 1 && it.rowCount > 1 } == true
        // Left and right never fall back, and neither do containers that are not vertical.
        if (!portrait || className == "android.widget.HorizontalScrollView" || !vertical) return null
        // Vertical lists may only offer forward/backward scrolling.
        val fallback = if (direction == "up") AccessibilityNodeInfo.ACTION_SCROLL_FORWARD else AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
        return fallback.takeIf { it in offered }
    }

    /**
     * A class name containing "Horizontal" accepts only left and right, even if the node is not
     * marked scrollable. Any other node must be scrollable. A vertical container then accepts only
     * up and down, and any other scrollable node accepts all four directions.
     */
    fun canGestureScroll(node: AccessibilityNodeInfo, direction: String): Boolean {
        if (action(direction) == null) return false
        val className = node.className?.toString().orEmpty()
        if (className.contains("Horizontal", ignoreCase = true))
            return direction == "left" || direction == "right"
        if (!node.isScrollable) return false
        val collection = node.collectionInfo
        val portrait = className in setOf(
            "android.widget.ScrollView",
            "androidx.core.widget.NestedScrollView",
            "android.widget.ListView",
        ) || collection?.let { it.columnCount == 1 && it.rowCount > 1 } == true
        return !portrait || direction == "up" || direction == "down"
    }

    /**
     * Keeps the fixed order up, down, left, right, and a direction counts if either an action or a
     * gesture could move it.
     */
    fun directions(node: AccessibilityNodeInfo): List<String> =
        listOf("up", "down", "left", "right").filter {
            resolveAction(node, it) != null || canGestureScroll(node, it)
        }

    fun isContainer(node: AccessibilityNodeInfo): Boolean =
        node.isScrollable || node.className?.toString().orEmpty().contains("Horizontal", ignoreCase = true) ||
            directions(node).isNotEmpty()

    // Area of the bounds, with a large bonus for covering the screen centre.
    fun targetScore(bounds: Rect, screenWidth: Int, screenHeight: Int): Long =
        bounds.width().coerceAtLeast(0).toLong() * bounds.height().coerceAtLeast(0) +
            if (bounds.contains(screenWidth / 2, screenHeight / 2)) 1L shl 60 else 0L

    /**
     * identity is an obtained copy that the holder of the snapshot must recycle. Data-class
     * equality compares every field, so two node lists are equal only when copies, text and bounds
     * all match.
     */
    private data class VisibleNode(
        val identity: AccessibilityNodeInfo,
        val role: String,
        val viewId: String,
        val text: String,
        val description: String,
        val bounds: Rect,
    )

    /**
     * identity is the target's hashCode. complete is false once any child could not be fetched or
     * refreshed.
     */
    private data class VisibleContent(
        val windowId: Int,
        val packageName: String,
        val identity: Int,
        val bounds: Rect,
        val nodes: List<VisibleNode>,
        val complete: Boolean,
    )

    /**
     * Walks the target's descendants breadth-first. It returns null if the target is invisible,
     * has empty bounds, or any visited node belongs to another window or package. Invisible nodes,
     * and nodes outside the target's screen bounds, are dropped together with their subtrees.
     */
    private fun visibleContent(target: AccessibilityNodeInfo): VisibleContent? {
        if (!target.isVisibleToUser) return null
        val viewport = Rect().also(target::getBoundsInScreen)
        if (viewport.isEmpty) return null
        val windowId = target.windowId
        val packageName = target.packageName?.toString().orEmpty()
        val collected = mutableListOf<VisibleNode>()
        var complete = true
        val pending = ArrayDeque<AccessibilityNodeInfo>()
        var filled = false
        /**
         * Each node taken from pending is recycled in the inner finally. Nodes still queued are
         * recycled in the outer finally, and so are the stored copies unless they are returned.
         */
        try {
            for (index in 0 until target.childCount) {
                val child = target.getChild(index)
                if (child == null) complete = false else pending.addLast(child)
            }
            while (pending.isNotEmpty()) {
                val node = pending.removeFirst()
                try {
                    if (!node.isVisibleToUser) continue
                    // A failed refresh means the node is gone, so the snapshot is marked
                    // incomplete rather than rejected.
                    if (!node.refresh()) {
                        complete = false
                        continue
                    }
                    // A node from another window or package invalidates the snapshot.
                    if (node.windowId != windowId || node.packageName?.toString() != packageName) return null
                    val bounds = Rect().also(node::getBoundsInScreen)
                    // Visibility is checked again because refresh can change it.
                    if (!node.isVisibleToUser || !Rect.intersects(viewport, bounds)) continue
                    // A copy is stored because the node itself is recycled in the finally below.
                    collected += VisibleNode(
                        identity = AccessibilityNodeInfo.obtain(node),
                        role = node.className?.toString().orEmpty(),
                        viewId = node.viewIdResourceName.orEmpty(),
                        text = node.text?.toString().orEmpty(),
                        description = node.contentDescription?.toString().orEmpty(),
                        bounds = bounds,
                    )
                    for (index in 0 until node.childCount) {
                        val child = node.getChild(index)
                        if (child == null) complete = false else pending.addLast(child)
                    }
                } finally {
                    node.recycle()
                }
            }
            // Set just before returning, so the outer finally leaves the copies to the caller.
            filled = true
            return VisibleContent(windowId, packageName, target.hashCode(), viewport, collected, complete)
        } finally {
            pending.forEach(AccessibilityNodeInfo::recycle)
            if (!filled) collected.forEach { it.identity.recycle() }
        }
    }

    class Movement(
        target: AccessibilityNodeInfo,
        private val direction: String,
        private val startedAt: Long,
        private val deadlineAt: Long,
    ) : AutoCloseable {
        private val lock = Any()
        /**
         * Owned copy of the target, set to null by close. After that, every method returns false.
         */
        private var source = AccessibilityNodeInfo.obtain(target)
        /**
         * Fixed at construction from the actions the target offered before the scroll.
         */
        private val dispatchedAction = resolveAction(target, direction)
        /**
         * Snapshot taken before the scroll. A failure leaves null, which disables content
         * sampling.
         */
        private var beforeContent = runCatching { visibleContent(target) }.getOrNull()
        /**
         * Starts at -1 so the first event passes the strictly increasing time check.
         */
        private var previousEventTime = -1L
        @Volatile
        var observedOffset: Int? = null
            private set
        private var observedMaximum: Int? = null
        private var previousOffset: Int? = null
        @Volatile
        var verification: String? = null
            private set
        @Volatile
        var positionEvents = 0
            private set
        @Volatile
        var contentSamples = if (beforeContent == null) 0 else 1
            private set
        @Volatile
        var incompleteContentSamples = if (beforeContent == null || beforeContent!!.complete) 0 else 1
            private set

        val moved: Boolean
            get() = verification != null

        /**
         * Accepts only TYPE_VIEW_SCROLLED events timed between startedAt and deadlineAt and not in
         * the future, received before the deadline. The event must come from the held node's
         * window and package, with action 0 or the dispatched action. The first accepted event
         * only sets the baseline offset. For "up", scrollY 0 followed by 120 gives 120 > 0 and
         * proves movement.
         */
        fun accept(event: AccessibilityEvent): Boolean = synchronized(lock) {
            val current = source ?: return@synchronized false
            if (event.eventType != AccessibilityEvent.TYPE_VIEW_SCROLLED ||
                event.eventTime < startedAt || event.eventTime > deadlineAt ||
                SystemClock.uptimeMillis() > deadlineAt || event.eventTime > SystemClock.uptimeMillis() ||
                event.windowId != current.windowId ||
                event.packageName?.toString() != current.packageName?.toString() ||
                (event.action != 0 && dispatchedAction != null && event.action != dispatchedAction)
            ) return@synchronized false
            val eventSource = event.source ?: return@synchronized false
            // The event's source is a separate node, so it is compared with the held copy by
            // equality and then recycled.
            val sameNode = try { eventSource == current } finally { eventSource.recycle() }
            if (!sameNode) return@synchronized false
            // Out-of-order or repeated event times are dropped.
            if (event.eventTime <= previousEventTime) return@synchronized false
            previousEventTime = event.eventTime
            positionEvents++
            val vertical = direction == "up" || direction == "down"
            val offset = if (vertical) event.scrollY else event.scrollX
            observedOffset = offset
            observedMaximum = if (vertical) event.maxScrollY else event.maxScrollX
            val previous = previousOffset
            previousOffset = offset
            if (previous == null) return@synchronized false
            // Subtracting as Long keeps extreme offsets from overflowing.
            val movedOffset = offset.toLong() - previous
            // Swiping up or left advances the scroll offset.
            val moved = if (direction == "up" || direction == "left") movedOffset > 0 else movedOffset < 0
            if (!moved) return@synchronized false
            verification = "position"
            true
        }

        /**
         * Compares a fresh snapshot with the one taken before the scroll, which is never replaced,
         * so every sample measures against the starting state. The counters rise even when the
         * container no longer matches. verification is set only once, so a later sample never
         * overwrites "position".
         */
        fun sampleContent(): Boolean = synchronized(lock) {
            val current = source ?: return@synchronized false
            if (SystemClock.uptimeMillis() > deadlineAt || !current.refresh()) return@synchronized false
            val before = beforeContent ?: return@synchronized false
            val after = visibleContent(current) ?: return@synchronized false
            contentSamples++
            if (!after.complete) incompleteContentSamples++
            try {
                // The container must keep its window, package, hashCode and screen bounds, or the
                // comparison means nothing.
                if (before.windowId != after.windowId || before.packageName != after.packageName ||
                    before.identity != after.identity || before.bounds != after.bounds
                ) return@synchronized false
                // Matches nodes across the two snapshots by AccessibilityNodeInfo equality.
                val previousByIdentity = before.nodes.associateBy { it.identity }
                // Only two complete snapshots may prove movement by plain difference. A partial
                // walk could differ just because nodes were missed.
                val changed = before.complete && after.complete && before.nodes != after.nodes
                var anchorMoved = false
                // Look for an unchanged, labelled node that shifted along the scroll axis.
                for (node in after.nodes) {
                    val previous = previousByIdentity[node.identity] ?: continue
                    if (previous.role != node.role || previous.viewId != node.viewId ||
                        previous.text != node.text || previous.description != node.description ||
                        (previous.text.isEmpty() && previous.description.isEmpty()) ||
                        previous.bounds.width() != node.bounds.width() ||
                        previous.bounds.height() != node.bounds.height()
                    ) continue
                    // The anchor must keep its cross-axis edge and move along the scroll axis. For
                    // "up", a top edge going from 400 to 250 with the same left edge counts.
                    anchorMoved = when (direction) {
                        "up" -> previous.bounds.left == node.bounds.left && node.bounds.top < previous.bounds.top
                        "down" -> previous.bounds.left == node.bounds.left && node.bounds.top > previous.bounds.top
                        "left" -> previous.bounds.top == node.bounds.top && node.bounds.left < previous.bounds.left
                        "right" -> previous.bounds.top == node.bounds.top && node.bounds.left > previous.bounds.left
                        else -> false
                    }
                    if (anchorMoved) break
                }
                if (!changed && !anchorMoved) return@synchronized false
                if (verification == null) verification = if (changed) "content_changed" else "visible_anchor_moved"
                return@synchronized true
            } finally {
                // Only the new snapshot's copies are freed. The starting snapshot is kept for
                // later samples.
                after.nodes.forEach { it.identity.recycle() }
            }
        }

        /**
         * Offset 500 with maximum 500 is the end for "up" or "left", and offset 0 is the end for
         * "down" or "right". With no maximum, or a maximum of 0, the result depends on whether an
         * action was dispatched and the refreshed node no longer offers one for the direction.
         */
        fun atBoundary(): Boolean = synchronized(lock) {
            val current = source ?: return@synchronized false
            if (!current.refresh()) return@synchronized false
            val offset = observedOffset
            val maximum = observedMaximum
            if (offset != null && maximum != null && maximum > 0) {
                val atEnd = if (direction == "up" || direction == "left") offset >= maximum else offset <= 0
                if (atEnd) return@synchronized true
            }
            dispatchedAction != null && resolveAction(current, direction) == null
        }

        /**
         * Can be called more than once. It frees the held node and the starting snapshot's copies.
         */
        override fun close() = synchronized(lock) {
            source?.recycle()
            source = null
            beforeContent?.nodes?.forEach { it.identity.recycle() }
            beforeContent = null
        }
    }

}
