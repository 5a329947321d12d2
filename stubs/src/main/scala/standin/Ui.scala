// Stand-in for the Eclipse IDE (not the real product): the UI thread of the launcher and the tests.
package standin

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
}
