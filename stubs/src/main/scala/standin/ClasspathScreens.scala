// Stand-in for the Eclipse IDE (not the real product): the launcher's screens of issue 7, the
// classpath container page (as JDT's "Add Library" wizard shows it) and the preference dialog.
package standin

import org.eclipse.core.resources.ResourcesPlugin
import org.eclipse.jdt.core.{IClasspathEntry, JavaCore}
import org.eclipse.jdt.ui.wizards.IClasspathContainerPage
import org.eclipse.jface.preference.{PreferenceDialog, PreferenceManager, PreferenceNode}
import org.eclipse.jface.window.Window
import org.eclipse.jface.wizard.{Wizard, WizardDialog}
import org.eclipse.ui.{IWorkbenchPreferencePage, PlatformUI}
import org.w3c.dom.Element

object ClasspathScreens {
  def containerPage(page: Element, args: List[String]): Int = args match {
    case project :: Nil => closed(openContainerPage(page, project))
    case _ => System.err.println("Usage: open <container page id> <project>"); 2
  }

  def preferencePage(page: Element, args: List[String]): Int = closed(openPreferencePage(page))

  private def closed(dialog: Window): Int = {
    Ui.runUntilClosed(dialog.getShell)
    if (dialog.getReturnCode == Window.OK) 0 else 1
  }

  /** The container page in a wizard, without blocking. Finish adds the page's entry to the
    * project's .classpath, resolves the container and prints its entries. */
  def openContainerPage(page: Element, projectName: String): WizardDialog = {
    val project = ResourcesPlugin.getWorkspace.getRoot.getProject(projectName)
    if (!project.exists()) throw new IllegalArgumentException(s"No project $projectName in ${Host.workspaceDir}")
    val javaProject = JavaCore.create(project)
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
    val dialog = new WizardDialog(null, wizard)
    dialog.setBlockOnOpen(false)
    dialog.open()
    dialog
  }

  /** The preference page in a preference dialog, without blocking; OK stores and saves its values. */
  def openPreferencePage(page: Element): PreferenceDialog = {
    Ui.display
    val prefPage = Host.create[IWorkbenchPreferencePage](page.getAttribute("class"))
    prefPage.init(PlatformUI.getWorkbench)
    prefPage.setTitle(page.getAttribute("name"))
    val manager = new PreferenceManager()
    manager.addToRoot(new PreferenceNode(page.getAttribute("id"), prefPage))
    val dialog = new PreferenceDialog(null, manager)
    dialog.setBlockOnOpen(false)
    dialog.open()
    dialog
  }
}
