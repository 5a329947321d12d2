// Stand-in for the Eclipse IDE (not the real product): the Properties view. For the element selected
// in a part it adapts the element to an IPropertySource and prints its descriptors and values.
package org.eclipse.ui.views.properties

import org.eclipse.core.runtime.Adapters
import org.eclipse.jface.viewers.{ISelection, IStructuredSelection}
import org.eclipse.ui.IWorkbenchPart

class PropertySheet {
  def selectionChanged(part: IWorkbenchPart, selection: ISelection): Unit = selection match {
    case s: IStructuredSelection if s.size == 1 =>
      val element = s.getFirstElement
      Option(Adapters.adapt(element, classOf[IPropertySource], true)) match {
        case Some(source) =>
          println(s"Properties of $element:")
          for (d <- source.getPropertyDescriptors) println(s"  ${d.getDisplayName}: ${source.getPropertyValue(d.getId)}")
        case None => println(s"Properties: none for $element")
      }
    case _ =>
  }
}
