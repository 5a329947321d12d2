/*
 * Single-page wizard that creates an app on a Melvimex server from the name, alias and description
 * the page collects. performFinish runs the creation as a background job, blocks until the job
 * ends, and stores the fetched app for getApp.
 */
package com.melvimex.devtools.eclipse.ui.project

import com.melvimex.devtools.eclipse.server.MelvimexServer
import com.melvimex.devtools.eclipse.ui.SwtWidgets
import com.melvimex.devtools.messages.{App, StatusMessage}
import org.eclipse.jface.wizard.Wizard

class NewAppWizard(val melvimexServer: MelvimexServer) extends Wizard {
  private var appInfoPage:AppGeneralInfoPage = _


  setNeedsProgressMonitor(false)

  override def addPages(): Unit = {
    this.appInfoPage = new AppGeneralInfoPage(melvimexServer)
    addPage(appInfoPage)
  }

  override def performFinish(): Boolean = {
    val (appName, appAlias, appDesc) = (appInfoPage.getAppName, appInfoPage.getAppAlias, appInfoPage.getAppDesc)
    val job = SwtWidgets.runLongJob(appInfoPage.getContentPanel, "Creating new application")({
      // An empty description string still becomes Some; only null becomes None.
      melvimexServer.withAppResource(_.create(appName, appAlias, Option(appDesc))) match {
        case Right(exitCode) ⇒
          createdApp = melvimexServer.withAppResource(_.get(appAlias))
          createdApp
        // Any Left is turned into an exception that carries only its message; severity is ignored.
        case Left(StatusMessage(severity, message)) ⇒
          throw new RuntimeException(s"Error while creating application: $message")
      }
    }, (createdApp: Option[App]) ⇒ {
    },
    {
      // on completion (need to re-enable widgets here)
      SwtWidgets.declareControlState(appInfoPage.getContentPanel, true)
    },
    (exc:Throwable) ⇒ {
      // on failure (need to re-enable widgets here)
      SwtWidgets.declareControlState(appInfoPage.getContentPanel, true)
    },
    errorOnFailure = true
    )
    job.join()
    // join blocks until the job is done, and a result that is not OK keeps the wizard open.
    job.getResult.isOK
  }

  /**
    * Returns created app, if creation was successful, or None
    */
  def getApp: Option[App] = createdApp
  /**
   * Stays None until a creation run succeeds and the fetch by alias fills it in.
   */
  private var createdApp:Option[App] = None

}
