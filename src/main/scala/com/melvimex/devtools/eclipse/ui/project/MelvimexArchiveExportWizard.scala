/*
 * An export wizard that takes the project of the first selected element and shows one page for the
 * archive path. On finish it hands the project and a File for that path to EclipseProjectExporter
 * and returns its result. init must run before addPages, because the lazy project reads the stored
 * selection.
 */
package com.melvimex.devtools.eclipse.ui.project

import java.io.File
import org.eclipse.core.resources.IProject
import org.eclipse.jem.util.emf.workbench.ProjectUtilities
import org.eclipse.jface.wizard.Wizard
import org.eclipse.ui.{IWorkbench, IExportWizard}
import org.eclipse.jface.viewers.IStructuredSelection
import com.melvimex.devtools.eclipse.EclipseProjectExporter

class MelvimexArchiveExportWizard extends Wizard with IExportWizard {

  /**
   * Resolved on first access, which happens in addPages.
   */
  private lazy val project: IProject = ProjectUtilities.getProject(selection.getFirstElement)
  private var selection: IStructuredSelection = _
  private var exportDetailsPage: MelvimexArchiveExportPage = _

  override def init(workbench: IWorkbench, selection: IStructuredSelection): Unit = {
    this.selection = selection
  }

  override def addPages(): Unit = {
    exportDetailsPage = new MelvimexArchiveExportPage(project)
    addPage(exportDetailsPage)
  }

  override def performFinish(): Boolean = {
    val zipFile = new File(exportDetailsPage.getArchivePath)
    val projectExporter = new EclipseProjectExporter(project)
    projectExporter.export(zipFile, null)
  }
}
