// Stand-in for the Eclipse IDE (not the real product): the launcher's screens of issue 4.
package standin

import org.w3c.dom.Element

object ServerScreens {
  private def notYet(): Int = { System.err.println("Not opened by the launcher yet"); 2 }
  def wizard(fragment: Element, args: List[String]): Int = notYet()
  def editor(pageOrSection: Element, args: List[String]): Int = notYet()
  def publish(serverName: String, projectName: String): Int = notYet()
}
