// Stand-in for the Eclipse IDE (not the real product): the launcher's screens of issue 5.
package standin

import org.w3c.dom.Element

object ProjectScreens {
  private def notYet(): Int = { System.err.println("Not opened by the launcher yet"); 2 }
  def facetPage(pages: Element, args: List[String]): Int = notYet()
  def propertyPage(page: Element, args: List[String]): Int = notYet()
  def navigator(content: Element, args: List[String]): Int = notYet()
}
