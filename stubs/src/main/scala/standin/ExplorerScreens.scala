// Stand-in for the Eclipse IDE (not the real product): the launcher's screens of issue 6.
package standin

import org.w3c.dom.Element

object ExplorerScreens {
  private def notYet(): Int = { System.err.println("Not opened by the launcher yet"); 2 }
  def view(view: Element, args: List[String]): Int = notYet()
  def exportWizard(wizard: Element, args: List[String]): Int = notYet()
}
