/*
 * Stops debug mode for the selected project's application version as a background Eclipse job. The
 * handler reads the selected project and a stream to the "Melvimex Deployment" console before
 * scheduling. The job resolves the project and its cloud server, then fetches the version named by
 * the project's aliases. It calls ProjectCommands.stopDebugMode only for a Sandbox or Published
 * version, and it turns every outcome into the IStatus the job returns.
 */
package com.melvimex.devtools.eclipse.handlers

import com.melvimex.devtools.messages.VersionStage
import org.eclipse.core.commands.{ExecutionEvent}
import com.melvimex.devtools.eclipse.{MelvimexPlugin}
import org.eclipse.core.runtime._
import org.eclipse.core.runtime.jobs.Job
import com.melvimex.devtools.eclipse.MelvimexProject
import com.melvimex.devtools.eclipse.server.MelvimexServer;

class StopDebugHandler extends ProjectActionHandler {

  override def execute(ev: ExecutionEvent) : Object = {
    // Both values are read here on the calling thread and captured by the job, which runs later.
    val projectOpt = getSelectedProject(ev)
    val msgs = MelvimexPlugin.findConsole("Melvimex Deployment").newMessageStream

	  val job = new Job("Undebug Melvimex application") {

      override def run(monitor: IProgressMonitor) : IStatus = {
        try {
          // There are two units of work: one is reported on the raw monitor after the version
          // lookup, and subMon goes to stopDebugMode for the rest.
          val subMon = SubMonitor.convert(monitor, "Undebugging melvimex application", 2)

          // Each step yields an Option, so no selected project, a non-Melvimex project or an
          // unknown cloud id all give None, which becomes the non-Melvimex error below.
          val deployRes = for {
            project <- projectOpt
            apprProj <- MelvimexProject.fromProject(project)
            apprCloud <- MelvimexServer.getMelvimexInstance(apprProj.getCloudId)
          } yield {
            apprCloud.withVersionResource { versionResource =>
              val projectCommands = new ProjectCommands(apprProj, msgs, versionResource)

              monitor.subTask("Retrieving existing application version")
              val appVersionOpt = versionResource.get(apprProj.getAlias, apprProj.getVersionAlias)

              appVersionOpt match {
                case Some(appVersion) =>
                  monitor.worked(1)

                  // Any other stage gives a Left error naming that stage, and stopDebugMode is not
                  // called.
                  val result = if (appVersion.stage == VersionStage.Sandbox || appVersion.stage == VersionStage.Published) {
                    projectCommands.stopDebugMode(subMon)
                  } else {
                    Left(new Status(IStatus.ERROR, "MelvimexEclipsePlugIn", s"Cannot undebug application version that is in a ${appVersion.stage} stage"))
                  }

                  result match {
                    // A Right's value is ignored, and a Left's status is returned unchanged as the
                    // job result.
                    case Right(_) =>
                      Status.OK_STATUS
                    case Left(errorStatus) =>
                      errorStatus
                  }

                case None =>
                  new Status(IStatus.ERROR, "MelvimexEclipsePlugIn", "Failed to retrieve application version")

              }
            }
          }

          deployRes getOrElse {
            new Status(IStatus.ERROR, "MelvimexEclipsePlugIn", "Cannot undebug application from non-Melvimex enabled projects")
          }

        } catch {
          // Only InterruptedException is turned into an error status, and any other exception
          // leaves run.
          case interrupted: InterruptedException =>
            new Status(IStatus.ERROR, "MelvimexEclipsePlugIn", "Job execution interrupted ", interrupted)
        } finally {
          // This runs on every exit path, whether the job succeeds, returns an error status or
          // throws.
          monitor.done
        }
      }
    }

    job.schedule()
	  // execute returns as soon as the job is queued, so the outcome appears only in the job's
	  // status.
	  null
  }

}
