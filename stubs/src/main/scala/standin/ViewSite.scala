// Stand-in for the Eclipse IDE (not the real product): a view's site in a window of its own. Its
// action bars are real JFace managers shown as the window's tool bar and "View Menu"; the selection
// of the provider the view publishes becomes the window's selection.
package standin

import org.eclipse.jface.action.{MenuManager, ToolBarManager}
import org.eclipse.jface.viewers.ISelectionProvider
import org.eclipse.swt.SWT
import org.eclipse.swt.widgets.Shell
import org.eclipse.ui.{IActionBars, IViewSite, WorkbenchWindow}

class ViewSite(shell: Shell) extends IViewSite with IActionBars {
  private val menuBar = new MenuManager()
  private val menuManager = new MenuManager("View Menu")
  private val toolBarManager = new ToolBarManager(SWT.FLAT)
  private var selectionProvider: ISelectionProvider = _

  menuBar.add(menuManager)
  shell.setMenuBar(menuBar.createMenuBar(shell))
  toolBarManager.createControl(shell)

  def getActionBars(): IActionBars = this
  def getMenuManager(): MenuManager = menuManager
  def getToolBarManager(): ToolBarManager = toolBarManager

  /** Shows what the view contributed to its action bars. */
  def updateActionBars(): Unit = { menuBar.updateAll(true); toolBarManager.update(true) }

  def setSelectionProvider(provider: ISelectionProvider): Unit = {
    selectionProvider = provider
    provider.addSelectionChangedListener(e => WorkbenchWindow.selection = e.getSelection)
  }
  def getSelectionProvider(): ISelectionProvider = selectionProvider
}
