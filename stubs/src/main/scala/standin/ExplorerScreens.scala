// Stand-in for the Eclipse IDE (not the real product): the launcher's screens of a view
// (the Cloud Explorer, beside the Properties view) and of an export wizard.
package standin

import org.eclipse.jface.viewers.IStructuredSelection
import org.eclipse.jface.wizard.WizardDialog
import org.eclipse.swt.SWT
import org.eclipse.swt.layout.{FillLayout, GridData, GridLayout}
import org.eclipse.swt.widgets.{Composite, Shell}
import org.eclipse.ui.part.ViewPart
import org.eclipse.ui.views.properties.PropertySheet
import org.eclipse.ui.{IWorkbenchWizard, PlatformUI, WorkbenchWindow}
import org.w3c.dom.Element

object ExplorerScreens {
  def view(view: Element, args: List[String]): Int = {
    Ui.runUntilClosed(openView(view)._1)
    0
  }

  /** The view in a window with its site; the Properties view prints what is selected in it. */
  def openView(view: Element): (Shell, ViewPart) = {
    val shell = new Shell(Ui.display)
    shell.setText(view.getAttribute("name"))
    shell.setLayout(new GridLayout())
    val site = new ViewSite(shell)
    val part = Host.create[ViewPart](view.getAttribute("class"))
    part.init(site)
    val body = new Composite(shell, SWT.NONE)
    body.setLayout(new FillLayout())
    body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true))
    part.createPartControl(body)
    site.updateActionBars()
    WorkbenchWindow.views += view.getAttribute("id") -> part
    shell.addDisposeListener(_ => { part.dispose(); WorkbenchWindow.views -= view.getAttribute("id") })
    val properties = new PropertySheet
    Option(site.getSelectionProvider).foreach(_.addSelectionChangedListener(e => properties.selectionChanged(part, e.getSelection)))
    shell.setSize(480, 360)
    shell.open()
    part.setFocus()
    (shell, part)
  }

  /** `open <wizard id> <project>`: answers 0 when the wizard finished, 1 when it was cancelled. */
  def exportWizard(wizard: Element, args: List[String]): Int = Ui.untilClosed(openWizard(wizard, args))

  /** The wizard, initialised with the project as the selection, in its dialog. */
  def openWizard(wizard: Element, args: List[String]): WizardDialog = {
    args match {
      case project :: Nil => Workbench.select(project)
      case _ => throw new IllegalArgumentException(s"Usage: open ${wizard.getAttribute("id")} <project>")
    }
    Ui.display // a JFace wizard's constructor takes images from the current display
    val instance = Host.create[IWorkbenchWizard](wizard.getAttribute("class"))
    instance.init(PlatformUI.getWorkbench, WorkbenchWindow.selection.asInstanceOf[IStructuredSelection])
    Ui.openWindow(new WizardDialog(null, instance))
  }
}
