/*
 * Checks that the navigator content adds a "Melvimex Manifest" node only under a project that has
 * the Melvimex configuration.
 */
package com.melvimex.devtools.eclipse.ui

import com.melvimex.devtools.eclipse.Fixture
import org.junit.Assert._
import org.junit.Test
import standin.{Host, ProjectScreens}

class NavigatorTest {
  @Test def showsTheManifestUnderAConfiguredProjectOnly(): Unit = {
    Fixture.workspace()
    Fixture.configuredProject("shop")
    Fixture.webProject("plain")
    val content = Host.contribution("org.eclipse.ui.navigator.navigatorContent", "navigatorContent", "com.melvimex.devtools.eclipse.navigator.manifest").get
    val viewer = ProjectScreens.projectTree(content)
    // Projects are listed by name, so "plain" comes before "shop".
    val Array(plain, shop) = viewer.getTree.getItems
    assertEquals(List("plain", "shop"), List(plain.getText, shop.getText))
    assertEquals(List("WebContent"), plain.getItems.map(_.getText).toList)
    // The configured project shows its folder first and then the manifest node.
    assertEquals(List("WebContent", "Melvimex Manifest"), shop.getItems.map(_.getText).toList)
    viewer.getControl.getShell.close()
  }
}
