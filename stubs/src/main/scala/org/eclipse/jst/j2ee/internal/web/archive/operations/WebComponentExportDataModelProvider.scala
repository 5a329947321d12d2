// Stand-in for the Eclipse IDE (not the real product): WTP's war export. The operation zips the
// project's WebContent folder into the archive destination.
package org.eclipse.jst.j2ee.internal.web.archive.operations

import java.io.{File, FileOutputStream}
import java.nio.file.Files
import java.util.zip.{ZipEntry, ZipOutputStream}

import org.eclipse.core.resources.ResourcesPlugin
import org.eclipse.core.runtime.{CoreException, IAdaptable, IProgressMonitor, IStatus, Status}
import org.eclipse.wst.common.frameworks.datamodel.{IDataModel, IDataModelOperation, IDataModelProvider}

class WebComponentExportDataModelProvider extends IDataModelProvider {
  def getDefaultOperation(model: IDataModel): IDataModelOperation = new IDataModelOperation {
    def execute(monitor: IProgressMonitor, info: IAdaptable): IStatus = {
      val project = ResourcesPlugin.getWorkspace.getRoot.getProject(model.getStringProperty("IJ2EEComponentExportDataModelProperties.PROJECT_NAME"))
      val webContent = project.getFolder("WebContent").getLocation.toFile
      val war = new File(model.getStringProperty("IJ2EEComponentExportDataModelProperties.ARCHIVE_DESTINATION"))
      if (!webContent.isDirectory)
        throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.jst.j2ee", s"Project ${project.getName} has no WebContent folder"))
      if (war.exists && !model.getBooleanProperty("IJ2EEComponentExportDataModelProperties.OVERWRITE_EXISTING"))
        throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.jst.j2ee", s"$war exists"))
      val zip = new ZipOutputStream(new FileOutputStream(war))
      try {
        def add(f: File, name: String): Unit =
          if (f.isDirectory) f.listFiles.sortBy(_.getName).foreach(c => add(c, s"$name${c.getName}" + (if (c.isDirectory) "/" else "")))
          else { zip.putNextEntry(new ZipEntry(name)); Files.copy(f.toPath, zip); zip.closeEntry() }
        // Only the files under WebContent are zipped, whereas WTP's export packs the component's
        // deployable content, including compiled classes and referenced libraries under WEB-INF.
        add(webContent, "")
      } finally zip.close()
      Status.OK_STATUS
    }
  }
}
