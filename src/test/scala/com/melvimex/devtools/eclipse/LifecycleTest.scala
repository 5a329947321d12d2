/*
 * Runs the version lifecycle commands by id against a test portal and checks what the portal
 * reports afterwards. deployed() prepares a workspace, a server and a configured project, then
 * runs "deploy" so that v1 sits in Sandbox. Commands go through Workbench.run on project "shop",
 * and each check reads the version's stage or debug flag back through a new DevPortalService. The
 * menu property testers are built from their contributions and asked about the project and the
 * server.
 */
package com.melvimex.devtools.eclipse

import java.io.{ByteArrayOutputStream, PrintStream}

import com.melvimex.devtools.deploy.{DevPortalService, InvalidCredentialsException}
import com.melvimex.devtools.messages.VersionStage
import org.eclipse.core.expressions.PropertyTester
import org.eclipse.core.runtime.IStatus
import org.junit.Assert._
import org.junit.Test
import standin.{Host, Ui, Workbench}

/** The version lifecycle commands, started by their ids, and the menus' property testers. */
class LifecycleTest {
  import Fixture._
  /**
   * Every lifecycle command id shares this prefix; for example, "promote" becomes
   * "com.melvimex.devtools.eclipse.commands.promote".
   */
  private def command(name: String) = s"com.melvimex.devtools.eclipse.commands.$name"
  /**
   * A def, so every use builds a new client from the fixture's url and credentials.
   */
  private def portal = new DevPortalService(url, true, creds)

  /** A configured project whose v1 is deployed to Sandbox. */
  private def deployed(): MelvimexProject = {
    workspace(); server()
    val shop = configuredProject()
    Workbench.run(command("deploy"), "shop")
    shop
  }

  private def runOk(name: String): Unit = {
    val statuses = Workbench.run(command(name), "shop")
    // An empty status list fails this check too, so a command that reports nothing counts as a
    // failure; the statuses are shown in the failure message.
    assertTrue(s"$name: $statuses", statuses.nonEmpty && statuses.forall(_.isOK))
  }

  private def tester(id: String) = Host.create[PropertyTester](
    Host.contribution("org.eclipse.core.expressions.propertyTesters", "propertyTester", id).get.getAttribute("class"))

  @Test def promotePublishesASandboxVersion(): Unit = {
    val shop = deployed()
    runOk("promote")
    assertEquals(VersionStage.Published, versionOf(shop).stage)
  }

  @Test def demoteAndUndeployEachGoOneStageLower(): Unit = {
    val shop = deployed()
    // Promotes straight through the portal, which lets demote start from Published.
    portal.withVersion("test")(_.promote(shop.getAlias, "v1"))
    runOk("demote")
    assertEquals(VersionStage.Sandbox, versionOf(shop).stage)
    runOk("undeploy")
    // Undeploy moves a Sandbox version back to Definition.
    assertEquals(VersionStage.Definition, versionOf(shop).stage)
  }

  @Test def debugModeGoesOnAndOff(): Unit = {
    val shop = deployed()
    runOk("startDebug")
    // inDebugMode gives an Option; Some(true) means the portal found the version and it is in
    // debug mode.
    assertEquals(Some(true), portal.withVersion("test")(_.inDebugMode(shop.getAlias, "v1")))
    runOk("stopDebug")
    assertEquals(Some(false), portal.withVersion("test")(_.inDebugMode(shop.getAlias, "v1")))
  }

  @Test def refreshRereadsTheVersionByCommandAndThroughTheWorkbenchRefresh(): Unit = {
    deployed()
    runOk("refresh")
    Workbench.select("shop")
    // The same refresh, reached through the workbench's file refresh on the selected project; with
    // a working login it must finish without throwing.
    org.eclipse.ui.Workbench.execute("org.eclipse.ui.file.refresh")
    // With a refused login the listener's refresh throws, so it is seen to reach the portal.
    server(password = "wrong")
    Workbench.select("shop")
    try { org.eclipse.ui.Workbench.execute("org.eclipse.ui.file.refresh"); fail("refresh did not reach the portal") }
    catch { case _: InvalidCredentialsException => }
  }

  @Test def launchOpensTheVersionUrlInTheBrowser(): Unit = {
    val shop = deployed()
    Ui.display // the test's thread is the UI thread, so the job is not
    val out = new ByteArrayOutputStream()
    val stdout = System.out
    // Captures stdout with autoflush on; the finally block restores the real stream even if the
    // command fails.
    System.setOut(new PrintStream(out, true))
    try runOk("launch") finally System.setOut(stdout)
    // Opening the browser shows up as a line "opens <version url>" on stdout, so the captured text
    // is searched for it.
    assertTrue(out.toString, out.toString.contains(s"opens ${versionOf(shop).url}"))
  }

  @Test def stagesThatMayNotBePromotedDemotedOrDebuggedAreRefused(): Unit = {
    workspace(); server()
    val shop = configuredProject()
    // Only the first status a command returns is checked.
    def refusal(name: String) = Workbench.run(command(name), "shop").head
    // Definition without an archive: the portal's report refuses the promotion.
    assertEquals(IStatus.ERROR, refusal("promote").getSeverity)
    // In Definition stage, each of these commands is refused, and the error message names the
    // stage.
    for (name <- List("demote", "undeploy", "startDebug")) {
      val status = refusal(name)
      assertEquals(IStatus.ERROR, status.getSeverity)
      assertTrue(status.getMessage, status.getMessage.contains("Definition stage"))
    }
    Workbench.run(command("deploy"), "shop")
    portal.withVersion("test")(_.promote(shop.getAlias, "v1"))
    // After deploy and a portal promote, v1 is Published, so promoting again is refused with the
    // portal's wording.
    assertTrue(refusal("promote").getMessage.contains("Cannot promote application version that is in a Published stage"))
  }

  @Test def propertyTestersAnswerFromTheProjectAndThePortal(): Unit = {
    val shop = deployed()
    val projectTester = tester("com.melvimex.devtools.eclipse.projectVersionTester")
    val selection = java.util.Arrays.asList[AnyRef](shop.project)
    // The receiver is a list holding the project; the stage tester compares against a string,
    // while "configured" and "debugging" compare against Boolean values.
    assertTrue(projectTester.test(selection, "stage", null, "Sandbox"))
    assertFalse(projectTester.test(selection, "stage", null, "Published"))
    assertTrue(projectTester.test(selection, "configured", null, java.lang.Boolean.TRUE))
    assertTrue(projectTester.test(selection, "debugging", null, java.lang.Boolean.FALSE))
    // A web project without the nature is not configured.
    assertFalse(projectTester.test(java.util.Arrays.asList[AnyRef](webProject("plain")), "configured", null, java.lang.Boolean.TRUE))

    val serverTester = tester("com.melvimex.devtools.eclipse.serverConfigurationTester")
    val local = server()
    // The server tester takes the IServer as its receiver; it answers false until a token from a
    // successful login has been set.
    assertFalse(serverTester.test(local.getServer, "authenticated", null, null))
    local.setAuthToken(portal.login(creds).get)
    assertTrue(serverTester.test(local.getServer, "authenticated", null, null))
  }
}
