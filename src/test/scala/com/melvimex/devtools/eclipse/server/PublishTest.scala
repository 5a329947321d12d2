package com.melvimex.devtools.eclipse.server

import java.io.File
import java.nio.file.Files

import com.melvimex.devtools.eclipse.Fixture._
import com.melvimex.devtools.messages.VersionStage
import org.eclipse.core.runtime.{CoreException, IStatus}
import org.eclipse.wst.server.core.{IModule, ServerUtil}
import org.junit.Assert._
import org.junit.Test
import standin.ServerScreens

class PublishTest {
  @Test def publishesAConfiguredProject(): Unit = {
    workspace(); server()
    val shop = configuredProject()
    assertTrue(ServerScreens.publishProject("local", "shop").isOK)
    assertEquals(VersionStage.Sandbox, versionOf(shop).stage)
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
    Files.write(new File(shop.getLocation.toFile, ".settings/org.eclipse.wst.common.project.facet.core.xml").toPath,
      "<faceted-project><installed facet=\"jst.web\" version=\"4.0\"/></faceted-project>".getBytes)
    val web40: IModule = ServerUtil.getModule(shop)
    assertEquals("Unsupported web module version 4.0", melvimex.canModifyModules(Array(web40), null).getMessage)
    try { melvimex.getRootModules(web40); fail() } catch { case e: CoreException => assertEquals(IStatus.ERROR, e.getStatus.getSeverity) }
  }
}
