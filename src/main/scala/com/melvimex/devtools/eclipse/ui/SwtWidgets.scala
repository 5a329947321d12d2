package com.melvimex.devtools.eclipse.ui

import org.eclipse.core.commands.ExecutionEvent
import org.eclipse.core.resources.IProject
import org.eclipse.core.runtime.jobs.Job
import org.eclipse.core.runtime._
import org.eclipse.jface.viewers.IStructuredSelection
import org.eclipse.swt.SWT
import org.eclipse.swt.layout.{GridData, GridLayout}
import org.eclipse.swt.widgets.{Composite, Control, Display}
import org.eclipse.ui.handlers.HandlerUtil
import org.eclipse.ui.{IWorkbenchWindow, PlatformUI}

object SwtWidgets {

  /**
   * Creates a GridLayout composite with two columns and vertically &
   * horizontally filled grid data
   */
  def createDefaultContentPanel(parent: Composite): Composite = createGridContentPanel(parent, 2)

  def createGridContentPanel(parent: Composite, columnCount: Int): Composite = {
    val container = new Composite(parent, SWT.NONE)

    val layout = new GridLayout()
    layout.numColumns = columnCount
    container.setLayout(layout)

    val gd = new GridData()
    gd.verticalAlignment = GridData.FILL
    gd.horizontalAlignment = GridData.FILL
    // Only horizontal space is grabbed, so extra height is not claimed.
    gd.grabExcessHorizontalSpace = true

    container.setLayoutData(gd)
    container
  }

  /**
   * Declares the state of a given control. If the control is a composite
   * then its children are recursively declared instead.
   */
  def declareControlState(ctrl: Control, enabled: Boolean) {
    ctrl match {
      // Composites themselves are never disabled, only leaf controls; an empty composite changes
      // nothing.
      case comp: Composite => comp.getChildren.foreach(declareControlState(_, enabled))
      case _ => ctrl.setEnabled(enabled)
    }
  }
  /**
   * Runs a job based on the closure provided. `workInThread` is executed inside a job
   * while `workInUI` will be executed in the main UI thread after `workInThread` returns.
   *
   * `onRunFailure` is executed in the display thread if an exception is thrown while
   * executing `workInThread`, in this case is the responsibility of the caller to provide
   * feedback to the user.
   *
   * `inTheEnd` is guaranteed to be executed no matter what (a-la finally). `inTheEnd` will be
   * called after `onRunFailure` when `workInThread` fails.
   *
   * None of the three runs when the composite was disposed while the job ran (its window closed).
   */
  def runLongJob[A, B](composite: Composite, jobName: String)(workInThread: => A, workInUI: A => B, inTheEnd: => Unit = {}, onRunFailure: (Throwable) => Unit = { t => {} }, errorOnFailure: Boolean = false): Job = {
    val job = new Job(jobName) {
      override def run(monitor: IProgressMonitor): IStatus = {
        try {
          // `workInThread` is by-name, so it is evaluated here on the job thread, not at the call
          // site.
          val result = workInThread
          // The job returns OK once this is queued, so an exception from `workInUI` never changes
          // the job's status.
          Display.getDefault().asyncExec(new Runnable {
            override def run(): Unit =
              if (!composite.isDisposed) try {
                workInUI(result)
              } finally {
                inTheEnd
              }
          })
          Status.OK_STATUS
        } catch {
          // Catching `Throwable` means errors also reach `onRunFailure` and `inTheEnd`.
          case t: Throwable =>
            Display.getDefault().asyncExec(new Runnable {
              override def run() = {
                if (!composite.isDisposed) try {
                  onRunFailure(t)
                } finally {
                  inTheEnd
                }
              }
            })
            val responseStatus = if (errorOnFailure) IStatus.ERROR else IStatus.WARNING
            new Status(responseStatus, s"Failed in $jobName", t.getMessage, t)
        }
      }
    }
    // Controls are disabled before the job starts, and nothing here re-enables them, so callers
    // must do it in `inTheEnd` or `workInUI`.
    declareControlState(composite, enabled = false)
    job.schedule()
    job
  }

  def getSelectedProject(): Option[IProject] =
    getSelectedProject(Option(PlatformUI.getWorkbench.getActiveWorkbenchWindow))

  def getSelectedProject(ev: ExecutionEvent): Option[IProject] =
    getSelectedProject(Option(HandlerUtil.getActiveWorkbenchWindow(ev)))

  def getSelectedProject(windowOpt: Option[IWorkbenchWindow]): Option[IProject] =
    for {
      window <- windowOpt
      // With no selection, or one that is not structured (text in an editor), the result is None.
      selection <- Option(window.getSelectionService.getSelection).collect { case s: IStructuredSelection => s }
      // Only the first selected element is used; a non-adaptable element gives None.
      proj <- selection.getFirstElement match {
        case adaptable: IAdaptable =>
          Option(adaptable.getAdapter(classOf[IProject]))
        case _ => None
      }
    } yield proj
}
