/*
 * Promotes the current application version of the selected Melvimex project in a background job.
 * The selection is read on the calling thread. The job then resolves the project, its cloud
 * instance and the version, checks the version's stage, and hands the work to
 * ProjectCommands.promote along with the progress monitor and the deployment console stream. Every
 * outcome, including a missing project, is returned from the job as an IStatus.
 */
package com.melvimex.devtools.eclipse.handlers

import org.eclipse.core.commands.ExecutionEvent
import org.eclipse.core.runtime.jobs.Job
import org.eclipse.core.runtime.{IStatus, SubMonitor, Status, IProgressMonitor}
import com.melvimex.devtools.eclipse.server.MelvimexServer
import com.melvimex.devtools.messages.VersionStage
import com.melvimex.devtools.eclipse.MelvimexPlugin
import com.melvimex.devtools.eclipse.MelvimexProject

class PromoteHandler extends ProjectActionHandler {

  override def execute(ev: ExecutionEvent): AnyRef = {
    val projectOpt = getSelectedProject(ev)

        // The stream is opened before the job is scheduled, so ProjectCommands inside the job
        // writes to this same deployment console.
        val msgs = MelvimexPlugin.findConsole("Melvimex Deployment").newMessageStream()
        val job = new Job("Promoting application") {
          def run(monitor:IProgressMonitor) = {
            try {
              // The monitor gets three work units in total, and only one of them is reported here,
              // once the version has been found.
              val subMon = SubMonitor.convert(monitor, "Promoting Melvimex application", 3)

              val deployRes = for {
                project <- projectOpt
                apprProj <- MelvimexProject.fromProject(project)
                apprCloud <- MelvimexServer.getMelvimexInstance(apprProj.getCloudId)
              } yield {
                  apprCloud.withVersionResource{ versionResource =>
                  val projectCommands = new ProjectCommands(apprProj, msgs, versionResource)

                  subMon.subTask("Retrieving current application version")
                  versionResource.get(apprProj.getAlias, apprProj.getVersionAlias) match {
                    case Some(appVersion) =>
                      subMon.worked(1)
                      // Only versions still in definition or sandbox can be promoted
                      val errorOrPromoteResult = if (appVersion.stage == VersionStage.Definition ||
                        appVersion.stage == VersionStage.Sandbox) {
                        projectCommands.promote(subMon)
                      }
                      else Left(new Status(IStatus.ERROR, "MelvimexEclipsePlugIn",
                        s"Cannot promote application version that is in a ${appVersion.stage} stage"))

                      // The promote result itself is discarded, so success only produces
                      // OK_STATUS.
                      errorOrPromoteResult match {
                        case Right(promoteResult) => Status.OK_STATUS
                        case Left(errorStatus) => errorStatus
                      }

                    // The wildcard only meets None here, because Some is matched above.
                    case _ => new Status(IStatus.ERROR, "MelvimexEclipsePlugIn", "Failed to retrieve application version")
                  }
                }
              }

              // This covers any None from the steps above, not just non-Melvimex projects.
              deployRes.getOrElse(new Status(IStatus.ERROR, "MelvimexEclipsePlugIn", "Cannot promote application from a non-Melvimex project"))
            } catch {
              // Only an interruption is turned into a status here; any other exception leaves run
              // uncaught.
              case ex: InterruptedException =>
                new Status(IStatus.ERROR, "MelvimexEclipsePlugIn", "Job execution interrupted ", ex)
            } finally {
              monitor.done()
            }
          }
        }

        // schedule returns at once, so execute returns null before the promotion runs.
        job.schedule()

    null
  }
}
