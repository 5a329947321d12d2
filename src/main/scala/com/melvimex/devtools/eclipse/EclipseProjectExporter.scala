package com.melvimex.devtools.eclipse

import org.eclipse.core.resources.IProject
import org.eclipse.core.runtime.IProgressMonitor
import com.melvimex.LogWriter
import java.io.File
import com.melvimex.devtools.deploy.ArchiveBuilder
import org.eclipse.wst.common.frameworks.datamodel.DataModelFactory
import org.eclipse.jst.j2ee.internal.web.archive.operations.{WebComponentExportDataModelProvider}

class EclipseProjectExporter(val project: IProject) extends LogWriter {
  def export(zipFile: File, monitor: IProgressMonitor = null): Boolean = {
    val webAppDataModel = DataModelFactory.createDataModel(new WebComponentExportDataModelProvider());

    //the war is written next to the zip, named after it
    val war = new File(zipFile.getParentFile, zipFile.getName.replace(".zip", ".war"))

    //set the properties for where we want the output to go.
    webAppDataModel.setProperty("IJ2EEComponentExportDataModelProperties.PROJECT_NAME", project.getName)
    // Overwriting lets repeated exports replace an earlier war.
    webAppDataModel.setBooleanProperty("IJ2EEComponentExportDataModelProperties.OVERWRITE_EXISTING", true);
    webAppDataModel.setProperty("IJ2EEComponentExportDataModelProperties.ARCHIVE_DESTINATION", war.getAbsolutePath)

    try {
      //export the war through eclipse's default export operation
      webAppDataModel.getDefaultOperation.execute(monitor, project)

      // getAdapter can return null, so Option turns a project that is not an MelvimexProject into
      // false, though the war has already been written.
      val apprProjOpt = Option(project.getAdapter(classOf[MelvimexProject]))

      apprProjOpt.map(apprProj => {
        val appCfg = apprProj.getConfig
        // Configured directories are resolved against the project location; an unset one stays
        // None.
        val scriptsDir = appCfg.dbScriptsDir.map(x => new File(apprProj.project.getLocation.toFile, x))
        val externalResourcesDir = appCfg.externalResourcesDir.map(x => new File(apprProj.project.getLocation.toFile, x))
        val archBuilder = new ArchiveBuilder(appCfg.alias, apprProj.getManifestFile, war, scriptsDir, externalResourcesDir)
        archBuilder.build(zipFile)
        true
      }).getOrElse(false)
    }
    catch {
      // Any failure from the war export or the archive build is logged at debug level only and
      // reported to the caller as false.
      case ex: Throwable => {
        logger.debug("Failed to export project", ex)
        false
      }
    }
  }
}
