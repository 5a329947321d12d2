/*
 * Handles the start-debug command in a background Eclipse job that resolves the selected project,
 * its Melvimex configuration and its registered server, then fetches the version by alias and
 * version alias. Debug mode is started through ProjectCommands only when that version's stage is
 * Sandbox or Published. Any other stage, a missing version or a failed lookup yields an error
 * IStatus instead. Console output goes to the "Melvimex Deployment" stream.
 */
package com.melvimex.devtools.eclipse.handlers

import org.eclipse.core.commands.ExecutionEvent

import com.melvimex.devtools.eclipse.MelvimexPlugin
import com.melvimex.devtools.eclipse.MelvimexProject
import org.eclipse.core.runtime.jobs.Job
import org.eclipse.core.runtime.SubMonitor

import com.melvimex.devtools.eclipse.server.MelvimexServer
import com.melvimex.devtools.messages.ReportCard

/**
 * Starts debug mode for the selected Melvimex project's application version in a background job.
 */
class StartDebugHandler extends ProjectActionHandler {

  override def execute(ev: ExecutionEvent): AnyRef = {

    val projectOpt = getSelectedProject(ev)

    val con = MelvimexPlugin.findConsole("Melvimex Deployment")
    val msgs = con.newMessageStream()

    val job = new Job("Debug Melvimex application") {
      import org.eclipse.core.runtime.IProgressMonitor
      import org.eclipse.core.runtime.IStatus
      import org.eclipse.core.runtime.Status

      def run(monitor: IProgressMonitor): IStatus = {
        try {
          val subMon = SubMonitor.convert(monitor, "Debugging melvimex application", 2)

          val deployRes = for {
            project <- projectOpt
            apprProj <- MelvimexProject.fromProject(project)
            apprCloud <- MelvimexServer.getMelvimexInstance(apprProj.getCloudId)
          } yield {
            apprCloud.withVersionResource { versionResource =>

              val projectCommands = new ProjectCommands(apprProj, msgs, versionResource)
              monitor.subTask("Retrieving existing application version")
              // A None here means the server returned no version for this alias pair, and it is
              // reported as a retrieval failure rather than as a non-Melvimex project.
              versionResource.get(apprProj.getAlias, apprProj.getVersionAlias) match {
                case Some(appVersion) => {
                  // Reports one of the two declared units on the raw monitor once the version is
                  // found.
                  monitor.worked(1)
                  import com.melvimex.devtools.messages.VersionStage._

                  // Debugging is only allowed for versions in the Sandbox or Published stage
                  val deployRes: Either[IStatus, ReportCard] =
                    appVersion.stage match {
                      case Sandbox | Published =>
                        projectCommands.startDebugMode(subMon)
                      // A lowercase name is a variable pattern in Scala, so this arm catches every
                      // stage other than Sandbox and Published; a version in such a stage yields
                      // the error below without startDebugMode being called.
                      case default =>
                        Left[IStatus, ReportCard](
                          new Status(
                            IStatus.ERROR,
                            "MelvimexEclipsePlugIn",
                            s"Cannot debug application version that is in a ${appVersion.stage} stage"))

                    }

                  // Only success matters here: the ReportCard from a Right is discarded and
                  // replaced by OK_STATUS.
                  deployRes match {
                    case Right(promoteResult) => {
                      Status.OK_STATUS
                    }
                    case Left(errorStatus) => {
                      errorStatus
                    }
                  }
                }
                case None =>
                  new Status(
                    IStatus.ERROR,
                    "MelvimexEclipsePlugIn",
                    "Failed to retrieve application version")
              }
            }
          }
          // None here means no project was selected, it is not Melvimex-enabled, or no server is
          // registered for its cloud id.
          deployRes.getOrElse(new Status(
            IStatus.ERROR,
            "MelvimexEclipsePlugIn",
            "Cannot debug application from non-Melvimex enabled projects"))

        } catch {
          // Only interruption is turned into an error status; other exceptions propagate out of
          // run.
          case iex: InterruptedException =>
            new Status(
              IStatus.ERROR,
              "MelvimexEclipsePlugIn",
              "Job execution interrupted ",
              iex)
        } finally {
          monitor.done
        }
      }
    }

    job.schedule()
    null
  }
}
