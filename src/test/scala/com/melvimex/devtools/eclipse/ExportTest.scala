/*
 * Drives the archive export wizard and EclipseProjectExporter on fresh workspaces. A finished
 * export must hold the manifest, the war and both configured folders, in that order. An empty
 * selection must leave Finish disabled, and exporting an unfit project must answer false and write
 * nothing.
 */
package com.melvimex.devtools.eclipse

import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile

import com.melvimex.devtools.eclipse.ui.project.MelvimexArchiveExportPage
import org.eclipse.jface.viewers.StructuredSelection
import org.eclipse.jface.window.Window
import org.eclipse.jface.wizard.WizardDialog
import org.eclipse.swt.SWT
import org.eclipse.swt.widgets.{Button, Composite, Control, Event}
import org.junit.Assert._
import org.junit.Test
import org.eclipse.ui.{IWorkbenchWizard, PlatformUI}
import standin.{ExplorerScreens, Host, Ui}

class ExportTest {
  import Fixture._

  private def write(project: MelvimexProject, path: String): Unit = {
    val f = new File(project.project.getLocation.toFile, path)
    f.getParentFile.mkdirs()
    // Each file holds its own path as content; only the entry names are checked.
    Files.write(f.toPath, path.getBytes)
  }

  @Test def finishWritesTheArchiveWithManifestWarAndFolders(): Unit = {
    workspace()
    val shop = configuredProject()
    // Points the settings at the db and res folders that the files below are written into.
    shop.setConfig(shop.getConfig.copy(dbScriptsDir = Some("db"), externalResourcesDir = Some("res")))
    shop.save()
    write(shop, "db/create.sql"); write(shop, "res/logo.txt")
    val zip = new File(Host.workspaceDir, "shop.zip")

    val wizard = Host.contribution("org.eclipse.ui.exportWizards", "wizard", "com.melvimex.devtools.eclipse.exportArchive").get
    val dialog = ExplorerScreens.openWizard(wizard, List("shop"))
    val page = dialog.getCurrentPage.asInstanceOf[MelvimexArchiveExportPage]
    page.outputFilePath.setText(zip.getPath)
    // Marks the page complete directly, so Finish is enabled once the output path is set.
    page.setPageComplete(true)
    val finish = button(dialog.getShell, "Finish")
    assertTrue(finish.isEnabled)
    finish.notifyListeners(SWT.Selection, new Event)

    assertEquals(Window.OK, dialog.getReturnCode)
    val entries = { val z = new ZipFile(zip); try { import scala.collection.JavaConverters._; z.entries.asScala.map(_.getName).toList } finally z.close() }
    // The list comparison checks order too: the manifest and the war come first, then dbScripts,
    // then externalResources, in the order ArchiveBuilder writes them.
    assertEquals(List(MelvimexProject.ManifestPath, s"${shop.getAlias}.war", "dbScripts/create.sql", "externalResources/logo.txt"), entries)
  }

  @Test def withoutASelectedProjectThePageOpensButCannotFinish(): Unit = {
    workspace()
    Ui.display
    val wizard = Host.create[IWorkbenchWizard](Host.contribution("org.eclipse.ui.exportWizards", "wizard", "com.melvimex.devtools.eclipse.exportArchive").get.getAttribute("class"))
    // An empty selection gives the wizard no project to export.
    wizard.init(PlatformUI.getWorkbench, StructuredSelection.EMPTY)
    val dialog = Ui.openWindow(new WizardDialog(null, wizard))
    assertFalse(button(dialog.getShell, "Finish").isEnabled)
    dialog.close()
  }

  @Test def exporterAnswersFalseWithoutTheNatureOrTheWebContent(): Unit = {
    workspace()
    val zip = new File(Host.workspaceDir, "x.zip")
    assertFalse(new EclipseProjectExporter(webProject("plain")).export(zip))
    val shop = configuredProject()
    val web = shop.project.getFolder("WebContent").getLocation.toFile
    // Deletes the files directly inside WebContent and then the folder itself, so the project
    // keeps its nature but has no web content.
    web.listFiles.foreach(_.delete()); web.delete()
    assertFalse(new EclipseProjectExporter(shop.project).export(zip))
    assertFalse(zip.exists)
  }
}
