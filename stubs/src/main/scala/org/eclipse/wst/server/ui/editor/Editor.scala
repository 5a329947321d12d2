// Stand-in for the Eclipse IDE (not the real product): WTP's server editor parts and sections. The
// editor input holds the server working copy; commands run through an operation history so they
// can be undone.
package org.eclipse.wst.server.ui.editor

import org.eclipse.core.commands.operations.{DefaultOperationHistory, IOperationHistory, IUndoableOperation, ObjectUndoContext}
import org.eclipse.core.runtime.IProgressMonitor
import org.eclipse.swt.widgets.{Composite, Display}
import org.eclipse.ui.forms.IManagedForm
import org.eclipse.ui.forms.widgets.FormToolkit
import org.eclipse.ui.{IEditorInput, IEditorSite}
import org.eclipse.wst.server.core.IServerWorkingCopy

/** The input of a server editor: the server's working copy, its operation history and undo context, its toolkit. */
class ServerEditorInput(val server: IServerWorkingCopy) extends IEditorInput {
  val history: IOperationHistory = new DefaultOperationHistory
  val undoContext = new ObjectUndoContext(server)
  var toolkit: FormToolkit = _
  var managedForm: IManagedForm = _
  def getName(): String = server.getName
  def getAdapter[T](adapter: Class[T]): T = (if (adapter.isInstance(server)) server else null).asInstanceOf[T]
}

trait ServerEditorPartBase {
  protected var server: IServerWorkingCopy = _
  private var input: ServerEditorInput = _

  def init(site: IEditorSite, input: IEditorInput): Unit = {
    this.input = input.asInstanceOf[ServerEditorInput]
    server = this.input.server
  }
  def getFormToolkit(display: Display): FormToolkit = {
    if (input.toolkit == null) input.toolkit = new FormToolkit(display)
    input.toolkit
  }
  def getManagedForm(): IManagedForm = input.managedForm
  def execute(operation: IUndoableOperation): Unit = {
    operation.addContext(input.undoContext)
    input.history.execute(operation, null, null)
  }
  def doSave(monitor: IProgressMonitor): Unit = server.save(false, monitor)
  def dispose(): Unit = ()
}

abstract class ServerEditorSection extends ServerEditorPartBase {
  def createSection(parent: Composite): Unit = ()
}

abstract class ServerEditorPart extends ServerEditorPartBase {
  private var errorMessage: String = _
  def createPartControl(parent: Composite): Unit
  def setFocus(): Unit
  def setErrorMessage(message: String): Unit = errorMessage = message
  def getErrorMessage(): String = errorMessage
}
