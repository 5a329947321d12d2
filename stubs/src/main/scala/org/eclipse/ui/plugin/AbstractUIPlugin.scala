// Stand-in for the Eclipse IDE (not the real product): a UI plug-in's activator base, with its
// preference store saved under the workspace's .metadata.
package org.eclipse.ui.plugin

import java.io.File

import org.eclipse.jface.preference.{IPreferenceStore, PreferenceStore}
import org.osgi.framework.BundleContext
import standin.Host

abstract class AbstractUIPlugin {
  private var bundleContext: BundleContext = _
  private var preferenceStore: PreferenceStore = _
  Host.onOpen(() => preferenceStore = null)

  def start(context: BundleContext): Unit = bundleContext = context
  def stop(context: BundleContext): Unit = {
    if (preferenceStore != null && preferenceStore.needsSaving) preferenceStore.save()
    bundleContext = null
  }

  def getBundle = bundleContext.getBundle

  def getPreferenceStore(): IPreferenceStore = {
    if (preferenceStore == null) {
      val file = new File(Host.metadataDir, s".plugins/org.eclipse.core.runtime/.settings/${Host.PluginId}.prefs")
      file.getParentFile.mkdirs()
      preferenceStore = new PreferenceStore(file.getPath)
      if (file.isFile) preferenceStore.load()
    }
    preferenceStore
  }
}
