// Stand-in for the Eclipse IDE (not the real product): the workbench, its one window with the
// current selection, its page, shared images, help and browser support, and the command service.
package org.eclipse.ui

import java.net.URL

import org.eclipse.core.commands.{AbstractHandler, CommandManager, ExecutionEvent, IExecutionListener}
import org.eclipse.core.runtime.IAdaptable
import org.eclipse.jface.preference.IPreferencePage
import org.eclipse.jface.resource.ImageDescriptor
import org.eclipse.jface.viewers.{ISelection, ISelectionProvider, IStructuredSelection, StructuredSelection}
import org.eclipse.jface.wizard.IWizard
import org.eclipse.swt.graphics.{ImageData, PaletteData, RGB}
import org.eclipse.swt.SWT
import org.eclipse.swt.widgets.{Control, Display}
import org.eclipse.ui.browser.{IWebBrowser, IWorkbenchBrowserSupport}
import org.eclipse.ui.commands.ICommandService
import org.eclipse.ui.help.IWorkbenchHelpSystem
import standin.Host

trait IStartup { def earlyStartup(): Unit }
trait IEditorInput extends IAdaptable { def getName(): String }
trait IWorkbenchPart { def getSite(): IWorkbenchPartSite }
trait IViewPart extends IWorkbenchPart { def getViewSite(): IViewSite }
trait IWorkbenchPreferencePage extends IPreferencePage { def init(workbench: IWorkbench): Unit }
trait IWorkbenchWizard extends IWizard { def init(workbench: IWorkbench, selection: IStructuredSelection): Unit }
trait IExportWizard extends IWorkbenchWizard

trait IWorkbenchPartSite {
  def getWorkbenchWindow(): IWorkbenchWindow = PlatformUI.getWorkbench.getActiveWorkbenchWindow
  def setSelectionProvider(provider: ISelectionProvider): Unit
  def getSelectionProvider(): ISelectionProvider
  def registerContextMenu(menuManager: org.eclipse.jface.action.MenuManager, selectionProvider: ISelectionProvider): Unit = ()
}
trait IEditorSite extends IWorkbenchPartSite
trait IViewSite extends IWorkbenchPartSite { def getActionBars(): IActionBars }
trait IActionBars {
  def getMenuManager(): org.eclipse.jface.action.IMenuManager
  def getToolBarManager(): org.eclipse.jface.action.IToolBarManager
}

trait ISelectionService { def getSelection(): ISelection }

trait IWorkbenchPage {
  /** Views are opened by the launcher; here the page answers with the view part it holds, if any. */
  def showView(viewId: String): IViewPart
}

trait IWorkbenchWindow {
  def getSelectionService(): ISelectionService
  def getActivePage(): IWorkbenchPage
}

trait ISharedImages { def getImageDescriptor(symbolicName: String): ImageDescriptor }
object ISharedImages { final val IMG_OBJS_INFO_TSK = "IMG_OBJS_INFO_TSK" }

trait IWorkbench extends IAdaptable {
  def getActiveWorkbenchWindow(): IWorkbenchWindow
  def getBrowserSupport(): IWorkbenchBrowserSupport
  def getHelpSystem(): IWorkbenchHelpSystem
  def getSharedImages(): ISharedImages
}

object PlatformUI {
  def getWorkbench(): IWorkbench = Workbench
}

/** The one window: its selection is what the launcher selected. */
object WorkbenchWindow extends IWorkbenchWindow with ISelectionService with IWorkbenchPage {
  @volatile var selection: ISelection = StructuredSelection.EMPTY
  @volatile var views: Map[String, IViewPart] = Map()
  def getSelectionService(): ISelectionService = this
  def getSelection(): ISelection = selection
  def getActivePage(): IWorkbenchPage = this
  def showView(viewId: String): IViewPart = views.getOrElse(viewId, null)
}

object Workbench extends IWorkbench with ISharedImages with IWorkbenchHelpSystem with IWorkbenchBrowserSupport {
  /** The command service over the real command manager: handlers come from plugin.xml by command id. */
  val commandManager = new CommandManager
  object commandService extends ICommandService {
    def addExecutionListener(listener: IExecutionListener): Unit = commandManager.addExecutionListener(listener)
  }

  /** The workbench's own refresh command, which refreshes the workspace from disk: nothing is cached here. */
  final val RefreshCommandId = "org.eclipse.ui.file.refresh"

  /** Runs a command's handler with the window's selection and tells the execution listeners. */
  def execute(commandId: String): AnyRef = {
    val category = commandManager.getCategory("standin")
    if (!category.isDefined) category.define("Stand-in", null)
    val command = commandManager.getCommand(commandId)
    if (!command.isDefined) command.define(commandId, null, category)
    val handlerClass = Host.elements("org.eclipse.ui.handlers", "handler").find(_.getAttribute("commandId") == commandId).map(_.getAttribute("class"))
    command.setHandler(handlerClass.map(Host.create[AbstractHandler]).getOrElse(
      if (commandId == RefreshCommandId) new AbstractHandler { def execute(ev: ExecutionEvent): AnyRef = null } else null))
    val context = new java.util.HashMap[String, AnyRef]()
    context.put("activeWorkbenchWindow", WorkbenchWindow)
    context.put("selection", WorkbenchWindow.selection)
    command.executeWithChecks(new ExecutionEvent(command, new java.util.HashMap(), null, context))
  }

  def getActiveWorkbenchWindow(): IWorkbenchWindow = WorkbenchWindow
  def getBrowserSupport(): IWorkbenchBrowserSupport = this
  def getHelpSystem(): IWorkbenchHelpSystem = this
  def getSharedImages(): ISharedImages = this
  override def getAdapter[T](adapter: Class[T]): T =
    (if (adapter == classOf[ICommandService]) commandService else null).asInstanceOf[T]

  lazy val blankImage: ImageDescriptor = {
    val data = new ImageData(16, 16, 1, new PaletteData(new RGB(255, 255, 255), new RGB(0, 0, 0)))
    data.transparentPixel = 0
    ImageDescriptor.createFromImageDataProvider(_ => data)
  }
  def getImageDescriptor(symbolicName: String): ImageDescriptor = blankImage

  def setHelp(control: Control, contextId: String): Unit = control.setData("org.eclipse.ui.help", contextId)

  /** The browser, a workbench window as in Eclipse, is created on the UI thread only; it prints the URL it is asked to open. */
  def createBrowser(browserId: String): IWebBrowser = {
    if (Display.getCurrent == null) SWT.error(SWT.ERROR_THREAD_INVALID_ACCESS)
    new IWebBrowser {
      def openURL(url: URL): Unit = System.out.println(s"Browser $browserId opens $url")
    }
  }
}
