package com.melvimex.devtools.eclipse.handlers

import com.melvimex.devtools.eclipse.MelvimexPlugin._
import com.melvimex.devtools.eclipse.MelvimexProject
import com.melvimex.devtools.eclipse.server.MelvimexServer
import com.melvimex.devtools.messages.VersionStage
import org.eclipse.core.commands.ExecutionEvent
import org.eclipse.core.runtime.{IProgressMonitor, IStatus, _}
import org.eclipse.core.runtime.jobs.Job

/**
 * Handler that handles requests to demote a version to a lesser stage
 */
class DemoteHandler extends ProjectActionHandler {
  override def execute(ev: ExecutionEvent): AnyRef = {

    // The project is read from the event before scheduling, so the background job never touches
    // the event itself.
    val projectOpt = getSelectedProject(ev)
    val msgs = findConsole("Melvimex Deployment").newMessageStream

    val job: Job = new Job("Demoting Melvimex application") {

      override protected def run(monitor: IProgressMonitor): IStatus = {
        try {
          val subMon = SubMonitor.convert(monitor, "Demoting melvimex application", 2)
          // If there is no selection, the project is not an Melvimex project, or its cloud id is
          // unknown, this is None and becomes the error status below.
          val deployRes = for {
            project <- projectOpt
            apprProj <- MelvimexProject.fromProject(project)
            apprCloud <- MelvimexServer.getMelvimexInstance(apprProj.getCloudId)
          } yield apprCloud.withVersionResource { versionResource =>

            val projectCommands = new ProjectCommands(apprProj, msgs, versionResource)

            monitor.subTask("Retrieving existing application version")
            versionResource.get(apprProj.getAlias, apprProj.getVersionAlias) match {
              case Some(appVersion) =>
                monitor.worked(1)

                // Only Sandbox and Published versions can be demoted; any other stage returns an
                // error and demote is never called.
                val deployRes = appVersion.stage match {
                  case VersionStage.Sandbox | VersionStage.Published => projectCommands.demote(subMon)
                  case _ => Left(new Status(IStatus.ERROR, "MelvimexEclipsePlugIn", s"Cannot demote application version that is in a ${appVersion.stage} stage"))
                }

                deployRes match {
                  case Right(promoteResult) => Status.OK_STATUS
                  case Left(errorStatus) => errorStatus
                }

              case _ =>
                //let the user know that we failed to retrieve the version
                new Status(IStatus.ERROR, "MelvimexEclipsePlugIn", "Failed to retrieve application version")
            }

          }
          //return our status
          deployRes.getOrElse(new Status(IStatus.ERROR, "MelvimexEclipsePlugIn", "Cannot demote application from non-Melvimex enabled projects"))
        }
        catch {
          case ie: InterruptedException =>
            new Status(IStatus.ERROR, "MelvimexEclipsePlugIn", "Job execution interrupted ", ie)
        }
        finally {
          // Runs on every path, including an error status or an interruption, so the progress
          // monitor is always closed.
          monitor.done()
        }
      }
    }
    // Returns at once; the outcome is reported only through the job's IStatus, and the handler
    // itself returns null.
    job.schedule()
    //schedule job and continue
    null
  }
}
