/*
 * Drives the project property pages through their dialogs. The cloud, application and version
 * combos load in jobs, so Widgets.select waits for an item before choosing it. Nested dialogs, the
 * new-application wizard and the folder chooser, are handled by work queued with onNextDialog
 * before the click that opens them. Each test reads the stored MelvimexAppConfig back, and one
 * also reads the created application from the portal.
 */
package com.melvimex.devtools.eclipse.ui


import com.melvimex.devtools.deploy.DevPortalService
import com.melvimex.devtools.eclipse.{Fixture, MelvimexAppConfig, MelvimexProject}
import org.eclipse.jface.dialogs.{Dialog, IDialogConstants}
import org.eclipse.jface.viewers.StructuredSelection
import org.eclipse.jface.window.Window
import org.eclipse.jface.wizard.WizardDialog
import org.eclipse.swt.SWT
import org.eclipse.swt.widgets.{Button, Combo, Composite, Control, Event, Shell, Text}
import org.eclipse.ui.dialogs.{ElementTreeSelectionDialog, PropertyPage}
import org.junit.Assert._
import org.junit.Test
import standin.{Host, ProjectScreens, Ui, Workbench}

class ProjectPropertiesTest {
  import Fixture._
  import Widgets._

  @Test def storesTheChosenCloudANewApplicationAndAFolder(): Unit = {
    workspace(); server()
    val shop = webProject("shop")
    shop.getFolder("scripts").getLocation.toFile.mkdirs()
    // The project gets the nature before its property page is opened.
    Workbench.run(ProjectSetupTest.Toggle, "shop")
    val shell = propertyDialog("com.melvimex.devtools.eclipse.projectProperties", "shop").getShell
    // The page's three combos come in this order: cloud, application, version.
    val Seq(cloud, app, version) = all[Combo](shell)
    select(cloud, "local")
    val alias = newAppAlias()
    // Queued before the click, because the click opens a modal wizard and returns only after it
    // closes; the queued work then runs inside the wizard's event loop.
    onNextDialog(shell) { case d: WizardDialog =>
      // The wizard page has three text fields; only the name and alias are filled.
      val Seq(name, aliasText, _) = all[Text](d.getCurrentPage.getControl)
      name.setText("Shop"); aliasText.setText(alias)
      press(d.getShell, IDialogConstants.FINISH_ID)
    }
    click(button(shell, "New Application..."))
    // After the wizard finishes, the page selects the new application and its v1 version.
    assertEquals(List(alias, "v1"), List(app.getText, version.getText))
    onNextDialog(shell) { case d: ElementTreeSelectionDialog =>
      d.getTreeViewer.setSelection(new StructuredSelection(shop.getFolder("scripts")))
      press(d.getShell, IDialogConstants.OK_ID)
    }
    // Browse opens the folder chooser, where the queued work selects "scripts".
    click(button(shell, "Browse..."))
    press(shell, IDialogConstants.OK_ID)

    // OK stores the page and disposes the dialog's shell.
    assertTrue(shell.isDisposed)
    val stored = MelvimexProject.fromProject(shop).get.getConfig
    // The scripts folder is stored relative to the project, as "scripts".
    assertEquals(MelvimexAppConfig("local", alias, "v1", useGuestApi = false, dbScriptsDir = Some("scripts")), stored)
    assertEquals(Some("Shop"), new DevPortalService(url, true, creds).withApp("test")(_.get(alias)).map(_.name))
  }

  @Test def anotherApplicationKeepsNoVersionOfTheFormerOne(): Unit = {
    workspace(); server()
    val other = newAppAlias()
    // Creates a second application on the portal for the page to switch to.
    new DevPortalService(url, true, creds).withApp("test")(_.create(other, other, None))
    val shop = configuredProject()
    val shell = propertyDialog("com.melvimex.devtools.eclipse.projectProperties", "shop").getShell
    val Seq(cloud, app, version) = all[Combo](shell)
    select(cloud, "local")
    select(app, other)
    // Waits until the other application's versions have loaded and the page is enabled again.
    assertTrue(Ui.spinUntil()(version.indexOf("v1") >= 0 && button(shell, "New Application...").isEnabled))
    press(shell, IDialogConstants.OK_ID)
    val stored = MelvimexProject.fromProject(shop.project).get
    // Switching applications clears the version, even though the new application also has a v1.
    assertEquals((other, ""), (stored.getAlias, stored.getVersionAlias))
  }

  @Test def aRefusedLoginLeavesThePageUsable(): Unit = {
    workspace(); server(password = "wrong")
    val shop = webProject("shop")
    Workbench.run(ProjectSetupTest.Toggle, "shop")
    val shell = propertyDialog("com.melvimex.devtools.eclipse.projectProperties", "shop").getShell
    val cloud = all[Combo](shell).head
    val newApp = button(shell, "New Application...")
    select(cloud, "local")
    // While the refused login is pending, New Application is disabled; it comes back enabled once
    // the attempt ends.
    assertFalse(newApp.isEnabled)
    assertTrue(Ui.spinUntil()(newApp.isEnabled))
    press(shell, IDialogConstants.OK_ID)
    // The chosen cloud is still stored despite the failed login.
    assertEquals("local", MelvimexProject.fromProject(shop).get.getCloudId)
  }

  @Test def opensTheStoragePolicyPageOfAProject(): Unit = {
    workspace()
    val plain = webProject("plain")
    val dialog = propertyDialog("com.melvimex.devtools.eclipse.storageResourcePolicy", "plain")
    // The storage policy page is the dialog's selected page, and its element is the project.
    val page = dialog.getSelectedPage.asInstanceOf[PropertyPage]
    assertEquals(plain, page.getElement)
    assertTrue(page.getControl.isVisible)
    press(dialog.getShell, IDialogConstants.OK_ID)
    // Pressing OK leaves the dialog's return code as Window.OK.
    assertEquals(Window.OK, dialog.getReturnCode)
  }

  private def propertyDialog(id: String, project: String) =
    ProjectScreens.propertyDialog(Host.contribution("org.eclipse.ui.propertyPages", "page", id).get, List(project))
}

/** Finding and driving the widgets of the screens. */
object Widgets {

  /** Selects the item once the combo has it (items load in a job). */
  def select(combo: Combo, item: String): Unit = {
    // Fails with the item named in the message if it never appears while spinning.
    assertTrue(s"$item in the combo", Ui.spinUntil()(combo.indexOf(item) >= 0))
    combo.select(combo.indexOf(item))
    // SWT's Combo.select sends no Selection event, so one is sent by hand to run the page's
    // listeners.
    combo.notifyListeners(SWT.Selection, new Event)
  }

  /** Works in the next dialog opened over `owner`, from within the dialog's own event loop; closes it if the work leaves it open. */
  def onNextDialog(owner: Shell)(work: PartialFunction[Dialog, Unit]): Unit = Ui.display.asyncExec { () =>
    // JFace stores the Window as its shell's data, so the first visible shell other than the owner
    // whose data is a Dialog is the newly opened dialog.
    Ui.display.getShells.filter(s => s != owner && s.isVisible).map(_.getData).collectFirst { case d: Dialog => d } match {
      // Closes the dialog after the work if it is still open, so a modal dialog cannot leave the
      // test's click hanging.
      case Some(dialog) => try work(dialog) finally if (dialog.getShell != null) dialog.close()
      // No dialog yet, so the same work is posted again and retried on a later turn of the event
      // loop.
      case None => onNextDialog(owner)(work)
    }
  }
}
