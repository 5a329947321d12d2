// Stand-in for the Eclipse IDE (not the real product): the launcher that does the host's part.
//   Workbench -data DIR run <commandId> <project>
//   Workbench -data DIR open <contributionId> [<project>|<server>]
//   Workbench -data DIR publish <server> <project>
package standin

import java.io.File

import org.eclipse.core.resources.{IProject, ResourcesPlugin}
import org.eclipse.core.commands.{ExecutionEvent, ExecutionException, IExecutionListener, NotHandledException}
import org.eclipse.core.runtime.IStatus
import org.eclipse.core.runtime.jobs.{IJobChangeEvent, Job, JobChangeAdapter}
import org.eclipse.jface.viewers.StructuredSelection
import org.eclipse.swt.widgets.Display
import org.eclipse.ui.WorkbenchWindow

object Workbench {
  def main(args: Array[String]): Unit = {
    val (data, rest) = args.toList match {
      case "-data" :: dir :: tail => (new File(dir), tail)
      case other => (new File("workspace"), other)
    }
    Host.open(data)
    val status = rest match {
      case "run" :: commandId :: project :: Nil => if (run(commandId, project).forall(_.isOK)) 0 else 1
      case "open" :: id :: args => open(id, args)
      case "publish" :: server :: project :: Nil => ServerScreens.publish(server, project)
      case _ =>
        System.err.println("Usage: Workbench -data DIR run <commandId> <project> | open <contributionId> [<project>|<server>] | publish <server> <project>")
        2
    }
    Host.stopPlugin()
    System.exit(status)
  }

  /** Opens the plugin.xml contribution with that id (a facet's wizard pages go by their action id) in a window. */
  def open(id: String, args: List[String]): Int = {
    val all = Host.pluginXml.getElementsByTagName("*")
    val element = (0 until all.getLength).map(all.item(_).asInstanceOf[org.w3c.dom.Element])
      .filterNot(_.getTagName == "classpathContainerInitializer") // shares its id with the container page
      .find(e => e.getAttribute("id") == id && e.getTagName != "extension" && e.getTagName != "action" || e.getTagName == "wizard-pages" && e.getAttribute("action") == id)
      .getOrElse(throw new IllegalArgumentException(s"No contribution $id in plugin.xml"))
    var point = element
    while (point.getTagName != "extension") point = point.getParentNode.asInstanceOf[org.w3c.dom.Element]
    point.getAttribute("point") match {
      case "org.eclipse.wst.server.ui.wizardFragments" => ServerScreens.wizard(element, args)
      case "org.eclipse.wst.server.ui.editorPages" | "org.eclipse.wst.server.ui.editorPageSections" => ServerScreens.editor(element, args)
      case "org.eclipse.wst.common.project.facet.ui.wizardPages" => ProjectScreens.facetPage(element, args)
      case "org.eclipse.ui.propertyPages" => ProjectScreens.propertyPage(element, args)
      case "org.eclipse.ui.navigator.navigatorContent" => ProjectScreens.navigator(element, args)
      case "org.eclipse.ui.views" => ExplorerScreens.view(element, args)
      case "org.eclipse.ui.exportWizards" => ExplorerScreens.exportWizard(element, args)
      case "org.eclipse.jdt.ui.classpathContainerPage" => ClasspathScreens.containerPage(element, args)
      case "org.eclipse.ui.preferencePages" => ClasspathScreens.preferencePage(element, args)
      case other => throw new IllegalArgumentException(s"$id ($other) is not a contribution the launcher opens")
    }
  }

  /** The workspace's project of that name, which must exist. */
  def project(projectName: String): IProject = {
    val project = ResourcesPlugin.getWorkspace.getRoot.getProject(projectName)
    if (!project.exists()) throw new IllegalArgumentException(s"No project $projectName in ${Host.workspaceDir}")
    project
  }

  /** Makes the project the window's selection. */
  def select(projectName: String): Unit = WorkbenchWindow.selection = new StructuredSelection(project(projectName))

  @volatile private var scheduled = 0
  @volatile private var results = Vector.empty[IStatus]

  /** Prints each command's and each job's result when it ends, and counts the jobs. */
  private lazy val jobReporter: Unit = {
    org.eclipse.ui.Workbench.commandManager.addExecutionListener(new IExecutionListener {
      def notHandled(commandId: String, exception: NotHandledException): Unit = println(s"Command '$commandId' not handled: ${exception.getMessage}")
      def postExecuteFailure(commandId: String, exception: ExecutionException): Unit = println(s"Command '$commandId' failed: ${exception.getMessage}")
      def postExecuteSuccess(commandId: String, returnValue: Any): Unit = println(s"Command '$commandId' executed")
      def preExecute(commandId: String, event: ExecutionEvent): Unit = ()
    })
    Job.getJobManager.addJobChangeListener(new JobChangeAdapter {
      override def scheduled(event: IJobChangeEvent): Unit = Workbench.synchronized { Workbench.scheduled += 1 }
      override def done(event: IJobChangeEvent): Unit = {
        println(s"Job '${event.getJob.getName}' finished: ${event.getResult}")
        Workbench.synchronized { results :+= event.getResult }
      }
    })
  }

  /** Runs the work and waits until every job scheduled meanwhile has ended, running the UI's events if this is the UI thread; answers their results. */
  def withJobs(work: => Unit): Seq[IStatus] = {
    jobReporter
    synchronized { scheduled = 0; results = Vector() }
    work
    while (synchronized(results.size < scheduled)) if (Display.getCurrent == null || !Display.getCurrent.readAndDispatch()) Thread.sleep(50)
    results
  }

  /** Selects the project, executes the command and waits for the jobs it scheduled. */
  def run(commandId: String, projectName: String): Seq[IStatus] = withJobs {
    select(projectName)
    org.eclipse.ui.Workbench.execute(commandId)
  }
}
