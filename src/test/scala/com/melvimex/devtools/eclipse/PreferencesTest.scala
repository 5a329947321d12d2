/*
 * Checks that the preference page keeps the SDK folder per workspace. The test sets the page's
 * field and presses OK. It then switches to a new workspace, where the stored value reads as
 * empty. Finally it reopens the first workspace and finds the value in the field again.
 */
package com.melvimex.devtools.eclipse

import java.nio.file.Files

import org.eclipse.jface.dialogs.IDialogConstants
import org.eclipse.swt.widgets.{Shell, Text}
import org.junit.Assert._
import org.junit.Test
import standin.{ClasspathScreens, Host, Ui}

class PreferencesTest {
  import Fixture._

  /** The page's field; the dialog's own filter field comes first. */
  private def sdkField(shell: Shell): Text = controls(shell).collect { case t: Text => t }.last

  @Test def okStoresTheSdkFolderWhichReopeningShowsInThatWorkspaceOnly(): Unit = {
    val ws = workspace()
    // A temporary folder, so the stored path points at a folder that exists.
    val sdk = Files.createTempDirectory("sdk").toString
    val page = Host.contribution("org.eclipse.ui.preferencePages", "page", "com.melvimex.devtools.eclipse.preferences").get
    val dialog = ClasspathScreens.openPreferencePage(page)
    sdkField(dialog.getShell).setText(sdk)
    press(dialog.getShell, IDialogConstants.OK_ID)
    assertTrue(Ui.spinUntil()(dialog.getShell == null))

    workspace()
    // The new workspace has no stored sdkDir, so the preference store gives the empty string.
    assertEquals("", MelvimexPlugin.getDefault.getPreferenceStore.getString("sdkDir"))
    // Returns to the first workspace, whose stored value the reopened page should show.
    Host.open(ws)
    val again = ClasspathScreens.openPreferencePage(page)
    assertEquals(sdk, sdkField(again.getShell).getText)
    again.close()
  }
}
