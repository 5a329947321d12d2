/*
 * Tests adding and removing the Melvimex nature and facet. The toggle command adds the nature,
 * facet and manifest on the first run and removes the nature and facet on the second. The facet
 * wizard page installs with the cloud, application and version chosen in its combos. A project
 * with an empty cloud id counts as not configured, and a manifest that already exists is left
 * untouched. The nature helpers keep a single copy of the nature, placed first among the natures.
 */
package com.melvimex.devtools.eclipse.ui

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import com.melvimex.devtools.deploy.DevPortalService
import com.melvimex.devtools.eclipse.{Fixture, MelvimexAppConfig, MelvimexProject}
import com.melvimex.devtools.eclipse.ui.project.MelvimexNature
import com.melvimex.devtools.eclipse.ui.project.MelvimexNature.NATURE_ID
import org.eclipse.core.resources.IProject
import org.eclipse.jface.dialogs.IDialogConstants
import org.eclipse.jface.window.Window
import org.eclipse.swt.widgets.Combo
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager
import org.junit.Assert._
import org.junit.Test
import standin.{Host, ProjectScreens, Workbench}

/**
 * Shared with ProjectPropertiesTest, which toggles the nature before opening the property page.
 */
object ProjectSetupTest { final val Toggle = "com.melvimex.devtools.eclipse.commands.toggleNature" }

class ProjectSetupTest {
  import Fixture._
  import ProjectSetupTest.Toggle
  import Widgets._

  private def hasFacet(project: IProject) =
    // True when the project's faceted form has the "melvimex.core" facet.
    ProjectFacetsManager.create(project, false, null).hasProjectFacet(ProjectFacetsManager.getProjectFacet("melvimex.core"))

  @Test def theToggleCommandAddsThenRemovesTheFacet(): Unit = {
    workspace()
    val shop = webProject("shop")
    // On a plain project, the toggle reports only OK statuses.
    assertTrue(Workbench.run(Toggle, "shop").forall(_.isOK))
    assertTrue(shop.hasNature(NATURE_ID) && hasFacet(shop))
    val added = MelvimexProject.fromProject(shop).get
    // Adding the nature creates the manifest file and leaves the configuration empty.
    assertTrue(added.getManifestFile.isFile)
    assertEquals(MelvimexAppConfig.Empty, added.getConfig)
    Workbench.run(Toggle, "shop")
    // A second toggle removes both the nature and the facet.
    assertFalse(shop.hasNature(NATURE_ID) || hasFacet(shop))
  }

  @Test def theFacetWizardPageInstallsWithTheChosenConfig(): Unit = {
    workspace(); server()
    val alias = newAppAlias()
    new DevPortalService(url, true, creds).withApp("test")(_.create(alias, alias, None))
    val shop = webProject("shop")
    val pages = Host.contribution("org.eclipse.wst.common.project.facet.ui.wizardPages", "wizard-pages", "melvimex.core.install", "action").get
    val dialog = ProjectScreens.facetWizard(pages, List("shop"))
    val Seq(cloud, app, version) = all[Combo](dialog.getShell)
    // Each select waits for its item, since the combos load in jobs.
    select(cloud, "local"); select(app, alias); select(version, "v1")
    press(dialog.getShell, IDialogConstants.FINISH_ID)
    assertEquals(Window.OK, dialog.getReturnCode)
    assertTrue(hasFacet(shop))
    val installed = MelvimexProject.fromProject(shop).get
    assertEquals(MelvimexAppConfig("local", alias, "v1", useGuestApi = false), installed.getConfig)
    assertTrue(installed.isConfigured)
  }

  @Test def anEmptyCloudIdIsNotConfiguredAndAnExistingManifestIsKept(): Unit = {
    workspace()
    val shop = webProject("shop")
    // A manifest is written beforehand at the path the project uses for it.
    val manifest = shop.getFolder(".settings").getFile(MelvimexProject.ManifestPath).getLocation.toFile
    manifest.getParentFile.mkdirs()
    Files.write(manifest.toPath, "<deployment><mine/></deployment>".getBytes(UTF_8))
    Workbench.run(Toggle, "shop")
    val project = MelvimexProject.fromProject(shop).get
    project.setConfig(MelvimexAppConfig("", "shop", "v1", useGuestApi = false)); project.save()
    // A configuration with an empty cloud id does not count as configured.
    assertFalse(project.isConfigured)
    project.setConfig(MelvimexAppConfig("local", "shop", "v1", useGuestApi = false)); project.save()
    assertTrue(project.isConfigured)
    // Toggling and saving left the manifest that already existed unchanged.
    assertEquals("<deployment><mine/></deployment>", new String(Files.readAllBytes(manifest.toPath), UTF_8))
  }

  @Test def theNatureIsAddedFirstOnceAndRemovedWithAllItsCopies(): Unit = {
    workspace()
    val shop = webProject("shop")
    // Rewrites the nature list directly through the project description.
    def natures(ids: String*): Unit = { val d = shop.getDescription; d.setNatureIds(ids.toArray); shop.setDescription(d, null) }
    def ids = shop.getDescription.getNatureIds.toList
    natures("other")
    MelvimexNature.addMelvimexNature(shop); MelvimexNature.addMelvimexNature(shop)
    // Adding twice keeps a single entry, placed before the natures already there.
    assertEquals(List(NATURE_ID, "other"), ids)
    MelvimexNature.removeMelvimexNature(shop); MelvimexNature.removeMelvimexNature(shop)
    // Removing twice is harmless and leaves the other natures.
    assertEquals(List("other"), ids)
    MelvimexNature.toggleNature(shop)
    assertEquals(List(NATURE_ID, "other"), ids)
    natures(NATURE_ID, "other", NATURE_ID)
    MelvimexNature.toggleNature(shop)
    // With duplicate copies present, toggling removes every copy.
    assertEquals(List("other"), ids)
  }
}
