package com.melvimex.devtools.eclipse.handlers

import java.net.URL
import org.eclipse.core.commands.ExecutionEvent
import org.eclipse.core.runtime.jobs.Job
import org.eclipse.core.runtime.{Status, IStatus, IProgressMonitor}
import org.eclipse.swt.widgets.Display
import org.eclipse.ui.PlatformUI
import org.eclipse.ui.browser.IWorkbenchBrowserSupport
import com.melvimex.devtools.eclipse.server.MelvimexServer
import com.melvimex.devtools.eclipse.MelvimexPlugin
import com.melvimex.devtools.eclipse.MelvimexProject
import scala.util.control.NonFatal

class LaunchHandler extends ProjectActionHandler {
  override def execute(ev: ExecutionEvent): AnyRef = {
    val projectOpt = getSelectedProject(ev)

    val msgs = MelvimexPlugin.findConsole("Melvimex Deployment").newMessageStream()
    val job = new Job("Launching Melvimex application") {
      def run(monitor:IProgressMonitor) = {
        try {
          // Each step yields an Option, so a missing project selection, a non-Melvimex project or
          // an unknown cloud id gives None here. That None ends at the fallback status below.
          val launchRes = for {
            project <- projectOpt
            apprProj <- MelvimexProject.fromProject(project)
            apprCloud <- MelvimexServer.getMelvimexInstance(apprProj.getCloudId)
          } yield {
              apprCloud.withVersionResource{ versionResource =>
                versionResource.get(apprProj.getAlias, apprProj.getVersionAlias) match {
                  case Some(appVersion) =>
                    // Without a URL there is nothing to open, so this is reported as a launch
                    // failure.
                    if (appVersion.url != null) {
                      val platformBrowser: IWorkbenchBrowserSupport = PlatformUI.getWorkbench().getBrowserSupport
                      var launchStatus: IStatus = Status.OK_STATUS
                      // The browser is a workbench window, so it is created and opened on the UI thread.
                      Display.getDefault.syncExec(() => launchStatus = try {
                        val browser = platformBrowser.createBrowser(appVersion.alias)
                        browser.openURL(new URL(appVersion.url))
                        Status.OK_STATUS
                      } catch {
                        // A failure while creating the browser or building the URL becomes an
                        // error status, with its cause, instead of leaving the job.
                        case NonFatal(ex) =>
                          new Status(IStatus.ERROR, "MelvimexEclipsePlugIn", "Failed to launch browser from Eclipse", ex)
                      })
                      launchStatus
                    }
                    else new Status(IStatus.ERROR, "MelvimexEclipsePlugIn", "Failed to launch application")
                  case None =>
                    new Status(IStatus.ERROR, "MelvimexEclipsePlugIn", "Failed to retrieve application version")
                }
            }
          }
          launchRes.getOrElse(new Status(IStatus.ERROR, "MelvimexEclipsePlugIn", "Cannot launch application"))
        } catch {
          // Only interruption is turned into a status here. Other exceptions propagate to the job
          // framework.
          case ex: InterruptedException =>
            new Status(IStatus.ERROR, "MelvimexEclipsePlugIn", "Job execution interrupted ", ex)
        } finally {
          // The progress monitor is closed on every path, including errors.
          monitor.done()
        }
      }
    }

    job.schedule()

    // The launch runs asynchronously in the job, so this returns before the browser opens.
    null
  }
}
