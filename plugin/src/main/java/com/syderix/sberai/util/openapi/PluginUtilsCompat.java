/*
 * Package-private wrapper that returns the installed plugin descriptors straight from
 * PluginManagerCore.
 */
package com.syderix.sberai.util.openapi;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;

class PluginUtilsCompat {
  static IdeaPluginDescriptor[] getPlugins() {
    return PluginManagerCore.getPlugins();
  }
}
