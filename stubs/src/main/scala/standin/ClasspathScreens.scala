// Stand-in for the Eclipse IDE (not the real product): the launcher's screens of the
// classpath container page (as JDT's "Add Library" wizard shows it) and the preference dialog.
package standin

import org.eclipse.jdt.core.{IClasspathEntry, JavaCore}
import org.eclipse.jdt.ui.wizards.IClasspathContainerPage
import org.eclipse.jface.preference.PreferenceDialog
import org.eclipse.jface.wizard.{Wizard, WizardDialog}
import org.eclipse.ui.{IWorkbenchPreferencePage, PlatformUI}
import org.w3c.dom.Element

object ClasspathScreens {
  def containerPage(page: Element, args: List[String]): Int = args match {
    case project :: Nil => Ui.untilClosed(openContainerPage(page, project))
    case _ => System.err.println("Usage: open <container page id> <project>"); 2
  }

  def preferencePage(page: Element, args: List[String]): Int = Ui.untilClosed(openPreferencePage(page))

  /** The container page in a wizard, without blocking. Finish adds the page's entry to the
    * project's .classpath, resolves the container and prints its entries. */
  def openContainerPage(page: Element, projectName: String): WizardDialog = {
    val javaProject = JavaCore.create(Workbench.project(projectName))
    Ui.display
    val containerPage = Host.create[IClasspathContainerPage](page.getAttribute("class"))
    def ours(e: IClasspathEntry) = e.getEntryKind == IClasspathEntry.CPE_CONTAINER && e.getPath.segment(0) == page.getAttribute("id")
    containerPage.setSelection(javaProject.getRawClasspath.find(ours).orNull)
    val wizard = new Wizard {
      setWindowTitle("Add Library")
      addPage(containerPage)
      def performFinish(): Boolean = containerPage.finish() && {
        val entry = containerPage.getSelection
        val raw = javaProject.getRawClasspath
        if (!raw.exists(_.getPath == entry.getPath)) javaProject.setRawClasspath(raw :+ entry, null)
        println(s"${entry.getPath} is on the build path of $projectName")
        Option(JavaCore.getClasspathContainer(entry.getPath, javaProject)) match {
          case None => println("  it resolves to no entries")
          case Some(container) => container.getClasspathEntries.foreach { e =>
            println(s"  ${e.getPath.toOSString}")
            e.getExtraAttributes.foreach(a => println(s"    ${a.getName}=${a.getValue}"))
          }
        }
        true
      }
    }
    Ui.openWindow(new WizardDialog(null, wizard))
  }

  /** The preference page in a preference dialog, without blocking; OK stores and saves its values. */
  def openPreferencePage(page: Element): PreferenceDialog = {
    Ui.display
    val prefPage = Host.create[IWorkbenchPreferencePage](page.getAttribute("class"))
    prefPage.init(PlatformUI.getWorkbench)
    prefPage.setTitle(page.getAttribute("name"))
    Ui.openWindow(Ui.pageDialog(page.getAttribute("id"), prefPage))
  }
}
