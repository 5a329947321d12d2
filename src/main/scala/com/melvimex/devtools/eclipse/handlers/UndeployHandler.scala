/*
 * Undeploys, or demotes, the selected Melvimex project's application version in a background
 * Eclipse job. execute resolves the selection, opens a message stream on the deployment console,
 * schedules the job and returns at once. The job resolves the project to a cloud instance and
 * fetches the current version through that instance's version resource. It demotes only from the
 * Sandbox or Published stage and turns each outcome into an IStatus.
 */
package com.melvimex.devtools.eclipse.handlers

import com.melvimex.devtools.eclipse.server.MelvimexServer
import com.melvimex.devtools.eclipse.{MelvimexPlugin, MelvimexProject}
import com.melvimex.devtools.messages.{AppVersion, ReportCard, VersionStage}
import org.eclipse.core.commands.ExecutionEvent
import org.eclipse.core.runtime.jobs.Job
import org.eclipse.core.runtime.{SubMonitor, IProgressMonitor, IStatus, Status}
import org.eclipse.ui.console.MessageConsoleStream

class UndeployHandler extends ProjectActionHandler {

	/**
	 * This method is called when a command is activated.
	 * @param ev ExecutionEvent
	 */
	override def execute(ev:ExecutionEvent):AnyRef = {
		// The selection is read on the calling thread before the job exists; the job only uses
		// this captured result.
		val projectOpt = getSelectedProject(ev)

		val console = MelvimexPlugin.findConsole("Melvimex Deployment")
		val msgs = console.newMessageStream()
		val job = new Job("Undeploying melvimex application") {
			def run(monitor:IProgressMonitor):IStatus = {
				try {
					// There are two work units: one is marked done once the version is fetched,
					// and the rest is left to demote.
					val subMon = SubMonitor.convert(monitor, "Undeploying Melvimex application", 2)

					// None when nothing is selected, the project is not an Melvimex project, or no
					// cloud matches its id; all three end in the error below.
					val deployRes = for {
						project <- projectOpt
						apprProj <- MelvimexProject.fromProject(project)
						apprCloud <- MelvimexServer.getMelvimexInstance(apprProj.getCloudId)
					} yield {

						apprCloud.withVersionResource { versionResource ⇒
							val projectCommands = new ProjectCommands(apprProj, msgs, versionResource)

							subMon.subTask("Retrieving current application version")
							versionResource.get(apprProj.getAlias, apprProj.getVersionAlias) match {
								case Some(appVersion:AppVersion) ⇒
									subMon.worked(1)
									val deployRes = appVersion.stage match {
										// Only these two stages are demoted; Promoting gets its
										// own wait-and-retry message, and any other stage reports
										// its stage name.
										case (VersionStage.Sandbox | VersionStage.Published) ⇒ projectCommands.demote(subMon)
										case (VersionStage.Promoting) => Left(new Status(IStatus.ERROR, "MelvimexEclipsePlugIn",
											"The application is currently being promoted, wait for the process to complete and try again"
										))
										case otherStage =>
											Left(new Status(IStatus.ERROR, "MelvimexEclipsePlugIn",
												s"Cannot demote application version that is in a ${appVersion.stage} stage"
											))										}

									deployRes match {
										// The report card is not used, so success becomes a plain
										// OK status.
										case Right(promoteResult:ReportCard) =>
											Status.OK_STATUS
										case Left(errorStatus) ⇒
											errorStatus
									}
								case None ⇒
									new Status(IStatus.ERROR, "MelvimexEclipsePlugIn", "Failed to retrieve application version")
							}

						}
					}

					deployRes.getOrElse {
						new Status(IStatus.ERROR, "MelvimexEclipsePlugIn", "Cannot demote application from non-melvimex projects")
					}
				}
				catch {
					// Only interruption becomes an error status here; the finally still marks the
					// monitor done on every exit.
					case e:InterruptedException =>
						new Status(IStatus.ERROR, "MelvimexEclipsePlugIn", "Job execution interrupted ", e)
				}
				finally monitor.done()
			}
		}
		job.schedule()
		null
	}
}
