/*
 * Quotes a text part as a regex literal, so "a.b" matches only the text a.b.
 */
package com.priritix.agent

internal object PririTixAutomationModulePhotoTextEscape : (String) -> CharSequence {
  override fun invoke(part: String): CharSequence = Regex.escape(part)
}
