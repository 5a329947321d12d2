// Stand-in for the Eclipse IDE (not the real product): the launcher's screens of WTP's
// new-server wizard, its server editor and its publish of a project to a server.
package standin

import scala.collection.JavaConverters._

import org.eclipse.core.commands.operations.{IOperationHistoryListener, OperationHistoryEvent}
import org.eclipse.core.runtime.{CoreException, IStatus, NullProgressMonitor, Status}
import org.eclipse.jface.dialogs.IMessageProvider
import org.eclipse.jface.viewers.ISelectionProvider
import org.eclipse.jface.wizard.{Wizard, WizardDialog, WizardPage}
import org.eclipse.swt.SWT
import org.eclipse.swt.custom.{CTabFolder, CTabItem}
import org.eclipse.swt.layout.{GridData, GridLayout}
import org.eclipse.swt.widgets.{Button, Composite, Shell}
import org.eclipse.ui.IEditorSite
import org.eclipse.ui.forms.ManagedForm
import org.eclipse.ui.forms.widgets.FormToolkit
import org.eclipse.wst.server.core.model.{PublishTaskDelegate, ServerBehaviourDelegate, ServerDelegate}
import org.eclipse.wst.server.core.{IModule, IServer, IServerWorkingCopy, ServerCore, ServerUtil, TaskModel}
import org.eclipse.wst.server.ui.editor.{ServerEditorInput, ServerEditorPart, ServerEditorPartBase, ServerEditorSection}
import org.eclipse.wst.server.ui.wizard.{IWizardHandle, WizardFragment}
import org.w3c.dom.Element

object ServerScreens {
  /**
   * The ids are matched exactly here, while WTP's typeIds also accept an id ending in * as a
   * wildcard for every server type id with that prefix.
   */
  private def typeIds(e: Element): Set[String] = e.getAttribute("typeIds").split(",").map(_.trim).toSet

  /** The wizard's one page: it holds the fragment's composite and is the handle the composite talks to. */
  private class FragmentPage(fragment: WizardFragment) extends WizardPage("server") with IWizardHandle {
    private def closed = getControl != null && getControl.isDisposed
    def createControl(parent: Composite): Unit = setControl(fragment.createComposite(parent, this))
    override def setVisible(visible: Boolean): Unit = { if (visible) fragment.enter(); super.setVisible(visible) }
    override def isPageComplete(): Boolean = fragment.isComplete
    /** An error message (none when empty) goes to the page's error line, others to its message line. */
    override def setMessage(message: String, messageType: Int): Unit = if (!closed) {
      if (messageType == IMessageProvider.ERROR) setErrorMessage(if (message == null || message.isEmpty) null else message)
      else { setErrorMessage(null); super.setMessage(message, messageType) }
    }
    def update(): Unit = if (!closed && isCurrentPage) getContainer.updateButtons()
  }

  /** Opens the new-server wizard of the fragment, for a new server of the fragment's type; Finish saves the server. */
  def newServerWizard(fragment: Element, name: String, host: String): WizardDialog = {
    Ui.display // JFace's resources belong to the UI thread's display
    val part = Host.create[WizardFragment](fragment.getAttribute("class"))
    val server = ServerCore.findServerType(typeIds(fragment).head).createServer(name, null, null, null)
    server.setHost(host)
    val model = new TaskModel
    model.putObject(TaskModel.TASK_SERVER, server)
    part.setTaskModel(model)
    val wizard = new Wizard {
      // The wizard shows only the given fragment's own page; WTP's task wizard also adds a page
      // for each child fragment that getChildFragments returns, and this wizard never asks for
      // them.
      override def addPages(): Unit = addPage(new FragmentPage(part))
      def performFinish(): Boolean = {
        // Only exit() runs before the save here; WTP's task wizard also calls performFinish on
        // each fragment when Finish is pressed, and this wizard never calls it.
        part.exit()
        server.save(true, null)
        println(s"Server '${server.getName}' saved")
        true
      }
    }
    wizard.setWindowTitle("New Server")
    Ui.openWindow(new WizardDialog(null, wizard))
  }

  def wizard(fragment: Element, args: List[String]): Int = args match {
    case name :: rest =>
      Ui.untilClosed(newServerWizard(fragment, name, rest.headOption.getOrElse("127.0.0.1")))
    case Nil => System.err.println("Usage: open <wizard fragment id> <server name> [host]"); 2
  }

  /** The workspace's server of that name, which must exist. */
  private def savedServer(serverName: String): IServer = Option(ServerCore.findServer(serverName))
    .getOrElse(throw new IllegalArgumentException(s"No server $serverName in ${Host.workspaceDir}"))

  /**
   * Opens the server editor on a saved server: an Overview tab with the sections and a tab for each
   * page of the server's type, the tab holding the given contribution shown; Undo and Save below.
   */
  def serverEditor(pageOrSection: Element, serverName: String): Shell = {
    val server: IServerWorkingCopy = savedServer(serverName).createWorkingCopy()
    val typeId = server.getServerType.getId
    def contributions(point: String, tag: String) = Host.elements(point, tag)
      .filter(e => typeIds(e).contains(typeId)).sortBy(e => scala.util.Try(e.getAttribute("order").toInt).getOrElse(0))
    val input = new ServerEditorInput(server)
    val toolkit = new FormToolkit(Ui.display)
    input.toolkit = toolkit
    val site = new IEditorSite {
      private var provider: ISelectionProvider = _
      def setSelectionProvider(p: ISelectionProvider): Unit = provider = p
      def getSelectionProvider(): ISelectionProvider = provider
    }

    val shell = new Shell(Ui.display)
    shell.setText(s"${server.getName} (${server.getServerType.getName})")
    shell.setLayout(new GridLayout(1, false))
    val folder = new CTabFolder(shell, SWT.BOTTOM | SWT.BORDER)
    folder.setLayoutData(new GridData(GridData.FILL_BOTH))
    var parts = Vector.empty[ServerEditorPartBase]
    var shown: CTabItem = null

    val overview = new CTabItem(folder, SWT.NONE)
    overview.setText("Overview")
    val form = toolkit.createScrolledForm(folder)
    form.setText("Overview")
    form.getBody.setLayout(new GridLayout(1, false))
    input.managedForm = new ManagedForm(toolkit, form)
    overview.setControl(form)
    for (e <- contributions("org.eclipse.wst.server.ui.editorPageSections", "section")) {
      val section = Host.create[ServerEditorSection](e.getAttribute("class"))
      section.init(site, input)
      section.createSection(form.getBody)
      parts :+= section
      if (e == pageOrSection) shown = overview
    }
    form.reflow(true)
    for (e <- contributions("org.eclipse.wst.server.ui.editorPages", "page")) {
      val item = new CTabItem(folder, SWT.NONE)
      item.setText(e.getAttribute("name"))
      val body = new Composite(folder, SWT.NONE)
      body.setLayout(new org.eclipse.swt.layout.FillLayout)
      item.setControl(body)
      val page = Host.create[ServerEditorPart](e.getAttribute("class"))
      page.init(site, input)
      page.createPartControl(body)
      parts :+= page
      if (e == pageOrSection) shown = item
    }
    folder.setSelection(Option(shown).getOrElse(overview))

    val buttons = new Composite(shell, SWT.NONE)
    buttons.setLayout(new GridLayout(2, true))
    buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false))
    val undo = new Button(buttons, SWT.PUSH)
    undo.setText("Undo")
    undo.setEnabled(false)
    undo.addListener(SWT.Selection, _ => input.history.undo(input.undoContext, null, null))
    val save = new Button(buttons, SWT.PUSH)
    save.setText("Save")
    save.addListener(SWT.Selection, _ => { parts.foreach(_.doSave(new NullProgressMonitor)); println(s"Server '${server.getName}' saved") })
    val historyListener: IOperationHistoryListener = (_: OperationHistoryEvent) =>
      if (!undo.isDisposed) undo.setEnabled(input.history.canUndo(input.undoContext))
    input.history.addOperationHistoryListener(historyListener)
    shell.addListener(SWT.Dispose, _ => { parts.foreach(_.dispose()); toolkit.dispose() })

    shell.setSize(760, 640)
    shell.open()
    shell
  }

  def editor(pageOrSection: Element, args: List[String]): Int = args match {
    case name :: Nil => Ui.runUntilClosed(serverEditor(pageOrSection, name)); 0
    case _ => System.err.println("Usage: open <editor page or section id> <server name>"); 2
  }

  /** Adds the project's web module to the server (the delegate's checks) and runs the publish task's operations. */
  def publishProject(serverName: String, projectName: String): IStatus = {
    val server = savedServer(serverName)
    val module = ServerUtil.getModule(Workbench.project(projectName))
    val delegate = server.loadAdapter(classOf[ServerDelegate], null).asInstanceOf[ServerDelegate]
    val checked = delegate.canModifyModules(Array(module), Array())
    // Only the publish tasks' operations run; unlike WTP, the delegate's modifyModules is never
    // called, so the module is not added to the server, and the server's behaviour delegate
    // publishes nothing itself.
    if (!checked.isOK) checked
    else try {
      val roots = delegate.getRootModules(module).toList
      val tasks = Host.elements("org.eclipse.wst.server.core.publishTasks", "publishTask")
        .filter(typeIds(_).contains(server.getServerType.getId)).map(t => Host.create[PublishTaskDelegate](t.getAttribute("class")))
      val modules = roots.map(Array[IModule](_): AnyRef).asJava
      val kinds = roots.map(_ => Integer.valueOf(ServerBehaviourDelegate.ADDED): AnyRef).asJava
      val operations = tasks.flatMap(_.getTasks(server, IServer.PUBLISH_FULL, modules, kinds)).sortBy(_.getOrder)
      operations.foreach(_.execute(new NullProgressMonitor, null))
      Status.OK_STATUS
    } catch {
      case e: CoreException => e.getStatus
    }
  }

  def publish(serverName: String, projectName: String): Int = {
    val result = publishProject(serverName, projectName)
    println(s"Publish of '$projectName' to '$serverName': " + (if (result.isOK) "OK" else s"ERROR ${result.getMessage}"))
    if (result.isOK) 0 else 1
  }
}
