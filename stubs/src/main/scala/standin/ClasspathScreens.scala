// Stand-in for the Eclipse IDE (not the real product): the launcher's screens of issue 7.
package standin

import org.w3c.dom.Element

object ClasspathScreens {
  private def notYet(): Int = { System.err.println("Not opened by the launcher yet"); 2 }
  def containerPage(page: Element, args: List[String]): Int = notYet()
  def preferencePage(page: Element, args: List[String]): Int = notYet()
}
