/*
 * Runs a Melvimex refresh after the workbench refresh command succeeds, for the project that is
 * currently selected. Control flows from postExecuteSuccess to the selected project, then its
 * Melvimex wrapper, then the cloud instance found by the project's cloud id, and ends in
 * ProjectCommands.refresh, which writes to the deployment console. The other three listener
 * callbacks do nothing, so a refresh that fails or is not handled triggers nothing here.
 */
package com.melvimex.devtools.eclipse

import org.eclipse.core.commands.IExecutionListener
import org.eclipse.core.commands.NotHandledException
import org.eclipse.core.commands.ExecutionException
import org.eclipse.core.commands.ExecutionEvent
import com.melvimex.LogWriter
import com.melvimex.devtools.eclipse.server.MelvimexServer
import com.melvimex.devtools.eclipse.handlers.ProjectCommands
import com.melvimex.devtools.eclipse.ui.SwtWidgets
import org.eclipse.core.runtime.SubMonitor

class RefreshProjectCommandListener extends IExecutionListener with LogWriter {
  def notHandled(commandId: String, exception: NotHandledException) {}
  def postExecuteFailure(commandId: String, exception: ExecutionException) {}
  def postExecuteSuccess(commandId: String, returnValue: Any) {
    // Only the workbench refresh command triggers an Melvimex refresh; every other command returns
    // at once.
    if (commandId != "org.eclipse.ui.file.refresh") return
    logger.debug("Refreshing Melvimex application")
    SwtWidgets.getSelectedProject() foreach { proj =>
      // Projects that are not Melvimex projects or not configured are skipped without any message.
      for (apprProj <- MelvimexProject.fromProject(proj) if apprProj.isConfigured) {
        // When no instance is found for the cloud id, the refresh is skipped without any message.
        MelvimexServer.getMelvimexInstance(apprProj.getCloudId) foreach { apprCloud =>
          // A listener has no progress monitor of its own, so a SubMonitor is built from null and
          // progress reports are discarded.
          val subMon = SubMonitor.convert(null)
          val msgs = MelvimexPlugin.findConsole("Melvimex Deployment").newMessageStream()
          // The ProjectCommands instance is created and used inside this block, so it works only
          // with the version resource that this call passes in.
          apprCloud.withVersionResource { versionResource =>
            val projectCommands = new ProjectCommands(apprProj, msgs, versionResource)
            projectCommands.refresh(subMon)
          }
        }
      }
    }
  }
  def preExecute(commandId: String, event: ExecutionEvent) {}
}
