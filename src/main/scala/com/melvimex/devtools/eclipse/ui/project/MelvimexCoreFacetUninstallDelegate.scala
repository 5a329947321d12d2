/*
 * Uninstalls the Melvimex Core facet by removing the project nature and refreshing the project. It
 * reports one unit of progress and calls done even when a step throws a CoreException.
 */
package com.melvimex.devtools.eclipse.ui.project

import org.eclipse.core.resources.{IProject, IResource}
import org.eclipse.wst.common.project.facet.core._
import org.eclipse.core.runtime.{SubMonitor, CoreException, IProgressMonitor}

class MelvimexCoreFacetUninstallDelegate extends IDelegate {

  @throws(classOf[CoreException])
  override def execute(prj: IProject, pv: IProjectFacetVersion, configHolder: AnyRef, monitor: IProgressMonitor): Unit = {
    monitor.beginTask("Configuring Melvimex Core facet", 1)
    try {
      val project = MelvimexNature.removeMelvimexNature(prj)

      // Refreshes to full depth the project that removeMelvimexNature returns.
      project.refreshLocal(IResource.DEPTH_INFINITE, SubMonitor.convert(monitor))
      monitor.worked(1)
    } finally {
      monitor.done()
    }
  }
}
