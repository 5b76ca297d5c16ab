/*
 * Reports whether a package is both installed and enabled. A package name that is not found gives
 * false instead of an exception.
 */
package com.priritix.agent

import android.content.pm.PackageManager

internal class PririTixAutomationModuleInstalledAndEnabled(
  private val packageManager: PackageManager
) : (String) -> Boolean {
  override fun invoke(packageName: String): Boolean = try {
    packageManager.getApplicationInfo(packageName, 0).enabled
  } catch (e: PackageManager.NameNotFoundException) {
    false
  }
}
