// Stand-in for the Eclipse IDE (not the real product): reads the window and the selection from the
// application context that the stand-in command service builds.
package org.eclipse.ui.handlers

import org.eclipse.core.commands.ExecutionEvent
import org.eclipse.jface.viewers.ISelection
import org.eclipse.ui.IWorkbenchWindow

object HandlerUtil {
  private def variable(ev: ExecutionEvent, name: String): AnyRef = ev.getApplicationContext match {
    case context: java.util.Map[_, _] => context.get(name).asInstanceOf[AnyRef]
    case _ => null
  }
  def getActiveWorkbenchWindow(ev: ExecutionEvent): IWorkbenchWindow = variable(ev, "activeWorkbenchWindow").asInstanceOf[IWorkbenchWindow]
  def getCurrentSelection(ev: ExecutionEvent): ISelection = variable(ev, "selection").asInstanceOf[ISelection]
}
