/*
 * Menu action that asks the tab to open find-in-page and shows a browser-busy notice when
 * showFindInPage returns false.
 */
package com.priritix.agent

internal class PririTixBrowserFindInPageAction(
    private val menuTab: PririTixBrowserTab,
    private val activity: PririTixBrowserActivity,
) : () -> Unit {
    override fun invoke() {
        if (!menuTab.showFindInPage(activity)) activity.showNavigationNotice(R.string.browser_busy)
    }
}
