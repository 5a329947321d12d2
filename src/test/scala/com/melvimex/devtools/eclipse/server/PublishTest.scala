/*
 * Tests publishing configured projects to a Melvimex server. Publishing goes through the server
 * screens and the project's version stage is checked afterwards. PublishTask is also driven
 * directly with a removed module. canModifyModules is checked for refusing projects without the
 * nature and web module version 4.0, and getRootModules for throwing on the same module.
 */
package com.melvimex.devtools.eclipse.server

import java.io.File
import java.nio.file.Files

import com.melvimex.devtools.eclipse.Fixture._
import com.melvimex.devtools.messages.VersionStage
import org.eclipse.core.runtime.{CoreException, IStatus, NullProgressMonitor}
import org.eclipse.wst.server.core.{IModule, IServer, ServerUtil}
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate
import org.junit.Assert._
import org.junit.Test
import standin.ServerScreens

class PublishTest {
  @Test def publishesAConfiguredProjectToTheServersCurrentUrl(): Unit = {
    workspace()
    val melvimex = server()
    val shop = configuredProject()
    // Port 1 on the local host gets no answer, so this publish ends in an ERROR status.
    melvimex.setAppsUrl("http://127.0.0.1:1")
    assertEquals(IStatus.ERROR, ServerScreens.publishProject("local", "shop").getSeverity)
    melvimex.setAppsUrl(url)
    // The same server, with its apps URL set back, now publishes; the server's URL is read at
    // publish time, not when the project was added.
    assertTrue(ServerScreens.publishProject("local", "shop").isOK)
    assertEquals(VersionStage.Sandbox, versionOf(shop).stage)
  }

  @Test def aModuleRemovedFromTheServerIsNotDeployed(): Unit = {
    workspace()
    val melvimex = server()
    val shop = configuredProject()
    // The modules argument is a list of module arrays; here one array holds the project's module.
    val removed = java.util.Arrays.asList[AnyRef](Array(ServerUtil.getModule(shop.project)))
    // Marking that module REMOVED means the tasks must not deploy it, so the version stays in
    // Definition.
    new PublishTask().getTasks(melvimex.getServer, IServer.PUBLISH_FULL, removed, java.util.Arrays.asList(ServerBehaviourDelegate.REMOVED))
      .foreach(_.execute(new NullProgressMonitor, null))
    assertEquals(VersionStage.Definition, versionOf(shop).stage)
  }

  @Test def refusesProjectsWithoutTheNatureAndUnsupportedModuleVersions(): Unit = {
    workspace()
    val melvimex = server()
    val plain = ServerUtil.getModule(webProject("plain"))
    val refused = melvimex.canModifyModules(Array(plain), null)
    assertEquals("Only applications configured with an Melvimex nature are supported", refused.getMessage)
    assertEquals(IStatus.ERROR, ServerScreens.publishProject("local", "plain").getSeverity)

    val shop = configuredProject().project
    assertTrue(melvimex.canModifyModules(Array(ServerUtil.getModule(shop)), null).isOK)
    // Rewrites the project's facet file so that it declares jst.web 4.0; the module is fetched
    // again after the rewrite.
    Files.write(new File(shop.getLocation.toFile, ".settings/org.eclipse.wst.common.project.facet.core.xml").toPath,
      "<faceted-project><installed facet=\"jst.web\" version=\"4.0\"/></faceted-project>".getBytes)
    val web40: IModule = ServerUtil.getModule(shop)
    assertEquals("Unsupported web module version 4.0", melvimex.canModifyModules(Array(web40), null).getMessage)
    // getRootModules refuses the 4.0 module by throwing a CoreException with ERROR severity.
    try { melvimex.getRootModules(web40); fail() } catch { case e: CoreException => assertEquals(IStatus.ERROR, e.getStatus.getSeverity) }
  }
}
