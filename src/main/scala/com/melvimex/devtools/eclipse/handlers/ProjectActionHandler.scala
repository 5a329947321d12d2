/*
 * Base for project commands, giving subclasses the project selected in a command event, or None
 * when none is selected.
 */
package com.melvimex.devtools.eclipse.handlers

import org.eclipse.core.commands.{ExecutionEvent, AbstractHandler}
import com.melvimex.devtools.eclipse.ui.SwtWidgets
import org.eclipse.core.resources.IProject

abstract class ProjectActionHandler extends AbstractHandler {

  protected def getSelectedProject(ev: ExecutionEvent): Option[IProject] =
    SwtWidgets.getSelectedProject(ev)

}
