// Stand-in for the Eclipse IDE (not the real product): the workbench's content and label providers
// over workspace resources.
package org.eclipse.ui.model

import org.eclipse.core.resources.{IContainer, IResource, IWorkspaceRoot}
import org.eclipse.jface.viewers.{ITreeContentProvider, LabelProvider}

class BaseWorkbenchContentProvider extends ITreeContentProvider {
  def getElements(input: Any): Array[AnyRef] = getChildren(input)
  def getChildren(element: Any): Array[AnyRef] = element match {
    case c: IContainer => c.members().map(r => r: AnyRef)
    case _ => Array.empty[AnyRef]
  }
  def getParent(element: Any): AnyRef = element match {
    case r: IResource => r.getParent
    case _ => null
  }
  def hasChildren(element: Any): Boolean = getChildren(element).nonEmpty
}

class WorkbenchLabelProvider extends LabelProvider {
  override def getText(element: Any): String = element match {
    case r: IResource => r.getName
    case other => super.getText(other)
  }
}
