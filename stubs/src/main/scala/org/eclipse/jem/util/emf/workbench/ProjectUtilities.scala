// Stand-in for the Eclipse IDE (not the real product): the project of a selected element.
package org.eclipse.jem.util.emf.workbench

import org.eclipse.core.resources.{IProject, IResource}
import org.eclipse.core.runtime.IAdaptable

object ProjectUtilities {
  def getProject(element: Any): IProject = element match {
    case p: IProject => p
    case r: IResource => r.getProject
    case a: IAdaptable => a.getAdapter(classOf[IProject])
    case _ => null
  }
}
