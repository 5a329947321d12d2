/*
 * Runs the deploy command through the workbench against the shared portal from Fixture, then
 * checks the statuses and version stages that result. It covers a first deploy, a redeploy after
 * publishing, refused projects and credentials, and a failing step.
 */
package com.melvimex.devtools.eclipse

import com.melvimex.devtools.deploy.DevPortalService
import com.melvimex.devtools.messages.VersionStage
import org.eclipse.core.runtime.IStatus
import org.eclipse.jface.viewers.ISelection
import org.eclipse.ui.WorkbenchWindow
import org.junit.Assert._
import org.junit.Test
import standin.Workbench

class DeployTest {
  import Fixture._
  final val Deploy = "com.melvimex.devtools.eclipse.commands.deploy"

  @Test def deploysADefinitionVersionToSandbox(): Unit = {
    // server() registers a server named local, which is the cloudId that configuredProject writes
    // into the project's settings.
    workspace(); server()
    val shop = configuredProject()
    val statuses = Workbench.run(Deploy, "shop")
    assertEquals(List(IStatus.OK), statuses.map(_.getSeverity).toList)
    val version = versionOf(shop)
    assertEquals(VersionStage.Sandbox, version.stage)
    assertTrue(version.url.contains(s"/apps/acme/${shop.getAlias}/v1"))
  }

  @Test def deployOfAPublishedVersionMovesTheProjectToTheNextVersion(): Unit = {
    workspace(); server()
    val shop = configuredProject()
    Workbench.run(Deploy, "shop")
    // Promotes v1 directly through the portal, so the next deploy starts from a Published version.
    new DevPortalService(url, true, creds).withVersion("test")(_.promote(shop.getAlias, "v1"))
    assertEquals(VersionStage.Published, versionOf(shop).stage)

    assertTrue(Workbench.run(Deploy, "shop").forall(_.isOK))
    // Reads the project's settings again to see the version alias the deploy moved it to.
    val moved = MelvimexProject.fromProject(shop.project).get
    assertEquals("v2", moved.getVersionAlias)
    assertEquals(VersionStage.Sandbox, versionOf(moved).stage)
    val v1 = new DevPortalService(url, true, creds).withVersion("test")(_.get(moved.getAlias, "v1"))
    assertEquals(VersionStage.Published, v1.get.stage)
  }

  @Test def deployRefusesAProjectWithoutTheNatureAndAWrongPassword(): Unit = {
    // The server gets a wrong password, so the configured project's deploy below must fail; the
    // plain project fails first because it lacks the nature.
    workspace(); server(password = "wrong")
    webProject("plain")
    assertEquals(IStatus.ERROR, Workbench.run(Deploy, "plain").head.getSeverity)
    configuredProject()
    val failed = Workbench.run(Deploy, "shop").head
    assertEquals(IStatus.ERROR, failed.getSeverity)
    // A selection that is not structured, such as text in an editor, names no project.
    WorkbenchWindow.selection = new ISelection { def isEmpty = false }
    val unselected = Workbench.withJobs(org.eclipse.ui.Workbench.execute(Deploy)).head
    // With no structured selection, the project name shows as Unknown in the message.
    assertEquals("Cannot deploy non-melvimex project Unknown to Melvimex", unselected.getMessage)
  }

  @Test(timeout = 120000) def aStepThatFailsEndsTheDeployWithAnError(): Unit = {
    workspace(); server()
    val shop = configuredProject()
    val portal = new DevPortalService(url, true, creds)
    // Creates a beta version copied from v1 and points the project at it, so the deploy and
    // promote below act on beta.
    portal.withVersion("test")(_.create(shop.getAlias, "beta", "beta", Some("v1")))
    shop.setVersionAlias("beta"); shop.save()
    Workbench.run(Deploy, "shop")
    portal.withVersion("test")(_.promote(shop.getAlias, "beta"))
    // No next version follows an alias without a number.
    assertEquals(IStatus.ERROR, Workbench.run(Deploy, "shop").head.getSeverity)
  }
}
