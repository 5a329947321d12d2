// Stand-in for the Eclipse IDE (not the real product): the UI thread of the launcher and the tests.
package standin

import org.eclipse.jface.preference.{IPreferencePage, PreferenceDialog, PreferenceManager, PreferenceNode}
import org.eclipse.jface.window.Window
import org.eclipse.swt.widgets.{Display, Shell}

object Ui {
  /** The one display; the thread that first asks for it is the UI thread. */
  def display: Display = Display.getDefault

  /** Processes UI events until the condition holds or the time is up; answers the condition. */
  def spinUntil(timeoutMillis: Long = 10000)(condition: => Boolean): Boolean = {
    val end = System.currentTimeMillis + timeoutMillis
    while (!condition && System.currentTimeMillis < end) if (!display.readAndDispatch()) Thread.sleep(10)
    condition
  }

  /** Runs the event loop until the shell is closed. */
  def runUntilClosed(shell: Shell): Unit = while (!shell.isDisposed) if (!display.readAndDispatch()) display.sleep()

  /** Runs the window until it is closed; 0 when it was finished (OK), 1 when it was cancelled. */
  def untilClosed(window: Window): Int = {
    runUntilClosed(window.getShell)
    if (window.getReturnCode == Window.OK) 0 else 1
  }

  /** Opens the window without blocking, so that tests can drive it; answers the window. */
  def openWindow[W <: Window](window: W): W = {
    window.setBlockOnOpen(false)
    window.open()
    window
  }

  /** One page alone in a preference dialog, created but not opened yet. */
  def pageDialog(id: String, page: IPreferencePage): PreferenceDialog = {
    val manager = new PreferenceManager()
    manager.addToRoot(new PreferenceNode(id, page))
    val dialog = new PreferenceDialog(null, manager)
    dialog.create()
    dialog
  }
}
