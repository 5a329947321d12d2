/*
 * Preference page whose one directory editor stores the SDK home under the key sdkDir in the
 * plugin's preference store, which init attaches.
 */
package com.melvimex.devtools.eclipse.ui

import org.eclipse.ui.{IWorkbench, IWorkbenchPreferencePage}
import org.eclipse.jface.preference.{DirectoryFieldEditor, FieldEditorPreferencePage}
import com.melvimex.devtools.eclipse.MelvimexPlugin

class GlobalPrefsPage2() extends FieldEditorPreferencePage(FieldEditorPreferencePage.GRID) with IWorkbenchPreferencePage {
  /**
   * The store is set here so that the field editor loads and saves against it.
   */
  override def init(workbench: IWorkbench): Unit = setPreferenceStore(MelvimexPlugin.getDefault.getPreferenceStore)

  override def createFieldEditors(): Unit = {
    addField(new DirectoryFieldEditor("sdkDir", "Melvimex SDK Home", getFieldEditorParent))
  }
}
