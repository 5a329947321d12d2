/*
 * Handles the refresh command by resolving the selected project to its Melvimex configuration and
 * registered server, then running ProjectCommands.refresh in a background Eclipse job that writes
 * to the "Melvimex Deployment" console. The job turns the outcome into an IStatus: OK for Right,
 * the carried status for Left, and an error when any lookup in the chain comes up empty.
 */
package com.melvimex.devtools.eclipse.handlers

import org.eclipse.core.commands.ExecutionEvent

import com.melvimex.devtools.eclipse.MelvimexPlugin
import com.melvimex.devtools.eclipse.MelvimexProject
import org.eclipse.core.runtime.jobs.Job
import org.eclipse.core.runtime.SubMonitor

import com.melvimex.devtools.eclipse.server.MelvimexServer
import org.eclipse.core.runtime.IProgressMonitor
import org.eclipse.core.runtime.IStatus
import org.eclipse.core.runtime.Status

/**
 * Refreshes the application of the selected Melvimex project in a background job.
 */

class RefreshHandler extends ProjectActionHandler {

  override def execute(ev: ExecutionEvent): AnyRef = {

    val projectOpt = getSelectedProject(ev)

    val con = MelvimexPlugin.findConsole("Melvimex Deployment")
    // The stream is opened here and captured by the job closure, so output from the background run
    // goes to the deployment console.
    val msgs = con.newMessageStream()

    val job = new Job("Refreshing melvimex application") {

      def run(monitor: IProgressMonitor): IStatus = {
        try {
          // Two units of work are declared, and the sub-monitor is passed to refresh.
          val subMon = SubMonitor.convert(monitor, "Refreshing Melvimex application", 2)

          // Yields None when nothing is selected, the project has no Melvimex configuration, or no
          // server is registered for its cloud id.
          val deployRes = for {
            project <- projectOpt
            apprProj <- MelvimexProject.fromProject(project)
            apprCloud <- MelvimexServer.getMelvimexInstance(apprProj.getCloudId)
          } yield {
            apprCloud.withVersionResource { versionResource =>

              val projectCommands = new ProjectCommands(apprProj, msgs, versionResource)
              projectCommands.refresh(subMon)
              
            }
          }

          deployRes match {
            case Some(Right(appVer)) => {
              Status.OK_STATUS
            }
            case Some(Left(errorStatus)) => {
              errorStatus
            }
            case None =>
              new Status(
                IStatus.ERROR,
                "MelvimexEclipsePlugIn",
                "Cannot refresh application from non-melvimex projects")
          }

        } catch {
          case iex: InterruptedException =>
            new Status(
              IStatus.ERROR,
              "MelvimexEclipsePlugIn",
              "Job execution interrupted ",
              iex)
        } finally {
          // Runs on every exit from run, including error statuses and exceptions, so the progress
          // monitor is always marked done.
          monitor.done
        }
      }
    }

    job.schedule()
    // Returns as soon as the job is scheduled; the refresh outcome reaches Eclipse only as the
    // job's IStatus, not through this value.
    null
  }
}
