/*
 * Installs the Melvimex Core facet by adding the project nature. If the nature is then present, it
 * stores the facet's configuration in the Melvimex project, saves it and refreshes the whole
 * project. Progress counts one unit, and done is reported even when a step throws.
 */
package com.melvimex.devtools.eclipse.ui.project

import org.eclipse.core.resources.{IProject, IResource}
import org.eclipse.wst.common.project.facet.core._
import org.eclipse.core.runtime.{SubMonitor, CoreException, IProgressMonitor}
import com.melvimex.devtools.eclipse.MelvimexProject

class MelvimexCoreFacetInstallDelegate extends IDelegate {

  @throws(classOf[CoreException])
  override def execute(prj: IProject, pv: IProjectFacetVersion, configHolder: AnyRef, monitor: IProgressMonitor): Unit = {
    monitor.beginTask("Configuring Melvimex Core facet", 1)
    try {
      val project = MelvimexNature.addMelvimexNature(prj)
      if (project.hasNature("melvimex-eclipse-plugin.MelvimexNature")) {
        MelvimexProject.fromProject(prj) foreach { apprProj =>
          // configHolder must be a ConfigHolder, or the cast throws.
          val cfg = configHolder.asInstanceOf[ConfigHolder].config
          apprProj.setConfig(cfg)
          apprProj.save()
          apprProj.project.refreshLocal(IResource.DEPTH_INFINITE, SubMonitor.convert(monitor))
        }
      }
      monitor.worked(1)
    } finally {
      monitor.done()
    }
  }
}
