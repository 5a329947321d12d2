// Stand-in for the Eclipse IDE (not the real product): WTP's wizard fragments and the handle a
// fragment's composite talks to.
package org.eclipse.wst.server.ui.wizard

import org.eclipse.swt.widgets.Composite
import org.eclipse.wst.server.core.TaskModel

trait IWizardHandle {
  def setTitle(title: String): Unit
  def setDescription(description: String): Unit
  def setMessage(message: String, messageType: Int): Unit
  def update(): Unit
}

abstract class WizardFragment {
  private var taskModel: TaskModel = _
  def getTaskModel(): TaskModel = taskModel
  def setTaskModel(taskModel: TaskModel): Unit = this.taskModel = taskModel
  def hasComposite(): Boolean = false
  def createComposite(parent: Composite, handle: IWizardHandle): Composite = null
  def isComplete(): Boolean = true
  def enter(): Unit = ()
  def exit(): Unit = ()
}
