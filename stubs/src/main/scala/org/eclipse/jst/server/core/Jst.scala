// Stand-in for the Eclipse IDE (not the real product): JST's web module, facet check and runtime
// classpath provider base.
package org.eclipse.jst.server.core

import org.eclipse.core.resources.IProject
import org.eclipse.core.runtime.{IStatus, Status}
import org.eclipse.jdt.core.IClasspathEntry
import org.eclipse.wst.server.core.{IModule, IRuntime, IServerAttributes}

trait IWebModule { def getModules(): Array[IModule] }

object FacetUtil {
  /** A project that exists passes: the stand-in's runtimes support every facet. */
  def verifyFacets(project: IProject, server: IServerAttributes): IStatus =
    if (project.exists()) Status.OK_STATUS
    else new Status(IStatus.ERROR, "org.eclipse.jst.server.core", s"Project ${project.getName} does not exist")
}

abstract class RuntimeClasspathProviderDelegate {
  def resolveClasspathContainer(project: IProject, runtime: IRuntime): Array[IClasspathEntry]
}
