/*
 * Turns a server publish request into deployment work. getTasks pairs each module array with its
 * delta kind by index and wraps each pair in a CloudPublishOperation bound to the Melvimex server.
 * When run, each operation deploys the project of its first module through
 * ProjectCommands.fullDeploy inside the server's version resource, writing output to a named
 * console and reporting progress to the monitor. A DevPortalException raised during deployment is
 * rethrown as a CoreException.
 */
package com.melvimex.devtools.eclipse.server

import org.eclipse.wst.server.core.model.PublishTaskDelegate
import org.eclipse.wst.server.core.model.PublishOperation
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate
import org.eclipse.wst.server.core.IModule
import org.eclipse.wst.server.core.IServer
import java.util.List
import org.eclipse.core.runtime.IAdaptable
import org.eclipse.core.runtime.CoreException
import org.eclipse.core.runtime.IProgressMonitor
import org.eclipse.core.runtime.IStatus
import org.eclipse.core.runtime.SubMonitor
import org.eclipse.core.runtime.Status
import com.melvimex.devtools.eclipse.MelvimexProject
import com.melvimex.devtools.eclipse.handlers.ProjectCommands
import scala.collection.JavaConversions._
import com.melvimex.devtools.deploy.DevPortalException
import com.melvimex.devtools.eclipse.MelvimexPlugin

class PublishTask extends PublishTaskDelegate {
  /**
   * modules and kindList are read in step by index, so kindList must be at least as long as
   * modules; each modules entry must be an Array[IModule] and each kindList entry an Int, or the
   * casts throw.
   */
  override def getTasks(server: IServer, kind: Int, modules: List[_], kindList: List[_]): Array[PublishOperation] = {
    // A server that is not an Melvimex server gets no publish operations.
    val publishOps = for (apprServer <- MelvimexServer.fromServer(server)) yield {
      (for {
        (module, idx) <- modules.zipWithIndex
      } yield new CloudPublishOperation(apprServer, kind, module.asInstanceOf[Array[IModule]], 
                                        kindList(idx).asInstanceOf[Int])).toArray[PublishOperation]
    }
    publishOps.getOrElse(Array[PublishOperation]())
  }
}

class CloudPublishOperation(val apprServer: MelvimexServer,
                            val kind: Int, val module: Array[IModule], val deltaKind: Int) extends PublishOperation {
  
    override def getOrder(): Int = 1000

    override def getKind(): Int = 1

    @throws(classOf[CoreException])
    def execute(monitor: IProgressMonitor, info: IAdaptable) {
      // An empty module array, or a module removed from the server, does nothing, and
      // monitor.done() is then not called either.
      if (!module.isEmpty && deltaKind != ServerBehaviourDelegate.REMOVED) {
        // Only the first module of the array is deployed, and its project is the one looked up
        // below.
        val mod = module(0)
        val proj = mod.getProject
        try {
          // The 500 units are split as 100 once the console stream is ready and 400 handed to
          // fullDeploy as a child monitor.
          val subMon = SubMonitor.convert(monitor, "Deploying Melvimex application", 500)
          subMon.subTask("Initializing melvimex project")
          // A project that is not an Melvimex project is skipped without any error.
          for (apprProj <- MelvimexProject.fromProject(proj)) {
            val msgs = MelvimexPlugin.findConsole("Melvimex Deployment").newMessageStream()
            subMon.worked(100)
            apprServer.withVersionResource(versionResource => {
              val projCommands = new ProjectCommands(apprProj, msgs, versionResource)
              projCommands.fullDeploy(subMon.newChild(400))
            })
          }
          
        } catch {
          // Only DevPortalException is wrapped, with the project name and instance id in the
          // message; other exceptions pass through unchanged.
          case ex: DevPortalException => {
            throw new CoreException(new Status(IStatus.ERROR, "MelvimexEclipsePlugIn", 
                "Failed to publish application '" + proj.getName() + "'  to Melvimex instance '" + apprServer.getInstanceId +  
                "', check application configuration and/or server credentials", ex))
          }
        } finally {
          // Runs whether the deploy succeeds or throws, once the module check above has passed.
          monitor.done()
        }
      }
    }

}
