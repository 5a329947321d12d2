// Stand-in for the Eclipse IDE (not the real product): the launcher's screens of the
// facet install wizard, the property dialog of a project and the project tree with a navigator
// content. Each screen is opened without blocking (tests drive it); the launcher then runs it until
// it is closed.
package standin

import org.eclipse.core.internal.runtime.AdapterManager
import org.eclipse.core.resources.{IProject, ResourcesPlugin}
import org.eclipse.core.runtime.NullProgressMonitor
import org.eclipse.jface.preference.PreferenceDialog
import org.eclipse.jface.viewers.{ILabelProvider, ITreeContentProvider, LabelProvider, TreeViewer}
import org.eclipse.jface.wizard.{Wizard, WizardDialog}
import org.eclipse.swt.graphics.Image
import org.eclipse.swt.layout.FillLayout
import org.eclipse.swt.widgets.Shell
import org.eclipse.ui.dialogs.PropertyPage
import org.eclipse.ui.model.{BaseWorkbenchContentProvider, WorkbenchLabelProvider}
import org.eclipse.wst.common.project.facet.core.{IProjectFacetVersion, ProjectFacetsManager}
import org.eclipse.wst.common.project.facet.ui.AbstractFacetWizardPage
import org.w3c.dom.Element

object ProjectScreens {
  def facetPage(pages: Element, args: List[String]): Int = Ui.untilClosed(facetWizard(pages, args))
  def propertyPage(page: Element, args: List[String]): Int = Ui.untilClosed(propertyDialog(page, args))
  def navigator(content: Element, args: List[String]): Int = {
    val shell = projectTree(content).getControl.getShell
    Ui.runUntilClosed(shell)
    0
  }

  private def project(args: List[String]): IProject =
    Workbench.project(args.headOption.getOrElse(throw new IllegalArgumentException("Give the project's name")))

  /** The facet action's wizard pages, each given the action's config first; Finish commits the facet's installation with it. */
  def facetWizard(pages: Element, args: List[String]): WizardDialog = {
    Ui.display // JFace's wizard takes its images from the display of this thread
    val action = Host.contribution("org.eclipse.wst.common.project.facet.core.facets", "action", pages.getAttribute("action")).get
    val version = action.getParentNode.asInstanceOf[Element]
    val facet = ProjectFacetsManager.getProjectFacet(version.getAttribute("facet"))
    val workingCopy = ProjectFacetsManager.create(project(args), true, null).createWorkingCopy()
    workingCopy.addProjectFacet(IProjectFacetVersion(facet, version.getAttribute("version")))
    val facetPages = Host.children(pages, "page").map(p => Host.create[AbstractFacetWizardPage](p.getAttribute("class")))
    facetPages.foreach(_.setConfig(workingCopy.getProjectFacetAction(facet).getConfig))
    val wizard = new Wizard {
      setWindowTitle(s"Install ${facet.getId} ${version.getAttribute("version")}")
      override def addPages(): Unit = facetPages.foreach(addPage)
      def performFinish(): Boolean = {
        facetPages.foreach(_.transferStateToConfig())
        workingCopy.commitChanges(new NullProgressMonitor)
        true
      }
    }
    Ui.openWindow(new WizardDialog(null, wizard))
  }

  /** The property page with the project as its element, alone in a preference dialog, if plugin.xml enables it for the project. */
  def propertyDialog(page: Element, args: List[String]): PreferenceDialog = {
    val element = project(args)
    if (!Host.children(page, "enabledWhen").forall(holds(_, element)))
      throw new IllegalArgumentException(s"${page.getAttribute("name")} is not a page of ${element.getName}")
    val propertyPage = Host.create[PropertyPage](page.getAttribute("class"))
    propertyPage.setTitle(page.getAttribute("name"))
    propertyPage.setElement(element)
    val dialog = Ui.pageDialog(page.getAttribute("id"), propertyPage)
    dialog.getShell.setText(s"Properties for ${element.getName}")
    Ui.openWindow(dialog)
  }

  /** The workspace's projects with their folders and files, and the content's children below the elements its trigger points accept. */
  def projectTree(content: Element): TreeViewer = {
    val shell = new Shell(Ui.display)
    val provider = Host.create[ITreeContentProvider](content.getAttribute("contentProvider"))
    val labels = Host.create[ILabelProvider](content.getAttribute("labelProvider"))
    val triggers = Host.children(content, "triggerPoints")
    val resources = new BaseWorkbenchContentProvider
    val resourceLabels = new WorkbenchLabelProvider
    shell.setText(content.getAttribute("name"))
    shell.setLayout(new FillLayout)
    val viewer = new TreeViewer(shell)
    viewer.setContentProvider(new ITreeContentProvider {
      def getElements(input: Any): Array[AnyRef] = resources.getElements(input)
      def getChildren(element: Any): Array[AnyRef] = resources.getChildren(element) ++
        (if (triggers.forall(holds(_, element.asInstanceOf[AnyRef]))) provider.getChildren(element) else Array.empty[AnyRef])
      def getParent(element: Any): AnyRef = resources.getParent(element)
      def hasChildren(element: Any): Boolean = getChildren(element).nonEmpty
    })
    viewer.setLabelProvider(new LabelProvider {
      override def getText(element: Any): String = Option(labels.getText(element)).getOrElse(resourceLabels.getText(element))
      override def getImage(element: Any): Image = labels.getImage(element)
    })
    viewer.setInput(ResourcesPlugin.getWorkspace.getRoot)
    viewer.expandToLevel(2)
    shell.setSize(400, 300)
    shell.open()
    viewer
  }

  /** plugin.xml's expressions, as far as these contributions use them. */
  private def holds(e: Element, obj: AnyRef): Boolean = {
    val nodes = e.getChildNodes
    val kids = (0 until nodes.getLength).map(nodes.item).collect { case c: Element => c }
    e.getTagName match {
      case "enabledWhen" | "triggerPoints" | "and" => kids.forall(holds(_, obj))
      case "or" => kids.exists(holds(_, obj))
      case "instanceof" => Class.forName(e.getAttribute("value")).isInstance(obj)
      case "adapt" =>
        val adapted = if (Class.forName(e.getAttribute("type")).isInstance(obj)) obj else AdapterManager.getDefault.getAdapter(obj, e.getAttribute("type"))
        adapted != null && kids.forall(holds(_, adapted))
      case "test" if e.getAttribute("property") == "org.eclipse.core.resources.projectNature" =>
        obj.isInstanceOf[IProject] && obj.asInstanceOf[IProject].hasNature(e.getAttribute("value"))
      case other => throw new IllegalArgumentException(s"<$other ${e.getAttribute("property")}> is not in the stand-in")
    }
  }
}
