/*
 * Deploys the selected Eclipse project to its Melvimex cloud instance in a background job, so the
 * command returns at once while the job reports progress and its result as a status. The job
 * resolves the project, its Melvimex settings and the server instance from the cloud id in that
 * order, then runs a full deploy through ProjectCommands, writing messages to the "Melvimex
 * Deployment" console.
 */
package com.melvimex.devtools.eclipse.handlers

import com.melvimex.devtools.eclipse.MelvimexPlugin._
import com.melvimex.devtools.eclipse.MelvimexProject
import com.melvimex.devtools.eclipse.server.MelvimexServer
import org.eclipse.core.commands.ExecutionEvent
import org.eclipse.core.runtime.{IProgressMonitor, IStatus, _}
import org.eclipse.core.runtime.jobs.Job

/**
 * Handler that handles requests to "Deploy to Melvimex".
 */
class DeployHandler extends ProjectActionHandler {

  override def execute(ev: ExecutionEvent): AnyRef = {

    val projectOpt = getSelectedProject(ev)

    val msgs = findConsole("Melvimex Deployment").newMessageStream

    val job: Job = new Job("Deploying application to Melvimex") {
      override protected def run(monitor: IProgressMonitor): IStatus = {
        try {
          // Progress totals 100 units: 25 for initialization, 75 for the child monitor given to
          // the full deploy.
          val subMon = SubMonitor.convert(monitor, 100)

          // This is None when nothing is selected, the project is not a Melvimex project, or no
          // instance matches its cloud id.
          val deployRes = for {
            project <- projectOpt
            apprProj <- MelvimexProject.fromProject(project)
            apprCloud <- MelvimexServer.getMelvimexInstance(apprProj.getCloudId)
          } yield {

            subMon.subTask("Initializing Melvimex project")
            subMon.worked(25)

            apprCloud.withVersionResource { versionResource =>

              val versCmds = new ProjectCommands(apprProj, msgs, versionResource)
              versCmds.fullDeploy(subMon.newChild(75))

            }
          }
          // The name only feeds the error message, so "Unknown" stands in when nothing is
          // selected.
          val projectName: String = projectOpt.map(_.getName).getOrElse("Unknown")
          deployRes.getOrElse(new Status(IStatus.ERROR, "MelvimexEclipsePlugIn",
            s"Cannot deploy non-melvimex project $projectName to Melvimex"))
        }
        catch {
          case ie: InterruptedException =>
            new Status(IStatus.ERROR, "MelvimexEclipsePlugIn", "Job execution interrupted ", ie)
        }
        finally {
          // This runs after success, failure or interruption, so the progress monitor is always
          // closed.
          monitor.done()
        }
      }
    }
    job.schedule() //schedule job and continue
    null
  }
}
