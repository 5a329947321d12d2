/*
 * Runs the deploy classes against a local portal started by PortalStandIn, covering archive
 * layout, archive checks with the patch to Sandbox, lifecycle refusals and credential errors.
 * setUp gives each test a fresh portal, where alice with password secret has tenants acme and
 * other. It also gives a fresh temporary folder, which file, zip and goodArchive write into.
 */
package com.melvimex.devtools.deploy

import java.io.{File, FileOutputStream}
import java.nio.file.Files
import java.util.zip.{ZipEntry, ZipFile, ZipOutputStream}

import com.melvimex.devtools.messages.{ReportCard, VersionStage}
import org.junit.Assert._
import org.junit.{After, Before, Test}
import standin.portal.PortalStandIn

import scala.collection.JavaConverters._

class DeployRulesTest {
  private var portal: PortalStandIn = _
  private var dir: File = _
  private def creds(password: String = "secret") = AuthCreds("cloud", "alice", password, "acme")
  /**
   * Certificate checks stay on, but the portal is reached over plain http, so they play no part.
   */
  private def service(c: AuthCreds = creds()) = new DevPortalService(s"http://127.0.0.1:${portal.port}", true, c)

  @Before def setUp(): Unit = {
    portal = PortalStandIn.start(0, Seq("alice:secret:acme,other"))
    dir = Files.createTempDirectory("deploy-rules").toFile
  }

  @After def tearDown(): Unit = portal.stop()

  private def file(path: String, content: Array[Byte] = "x".getBytes): File = {
    val f = new File(dir, path)
    f.getParentFile.mkdirs()
    Files.write(f.toPath, content)
    f
  }

  private def zip(path: String, entries: (String, Array[Byte])*): File = {
    val f = new File(dir, path)
    val out = new ZipOutputStream(new FileOutputStream(f))
    entries.foreach { case (name, bytes) => out.putNextEntry(new ZipEntry(name)); out.write(bytes); out.closeEntry() }
    out.close()
    f
  }

  private def bytes(f: File) = Files.readAllBytes(f.toPath)

  /**
   * This also writes shop.war into the test folder as a side effect.
   */
  private def goodArchive(): File = {
    val manifest = new File(dir, ".settings/manifest.xml")
    DeploymentConfig.toFile(new DeploymentConfig(), manifest)
    val war = zip("shop.war", "index.html" -> "<html/>".getBytes)
    val archive = new File(dir, "shop.zip")
    new ArchiveBuilder("shop", manifest, war, None, None).build(archive)
    archive
  }

  @Test def archiveHoldsManifestWarAndBothFolders(): Unit = {
    val manifest = file("m/manifest.xml")
    val war = file("app.war")
    file("scripts/a.sql"); file("scripts/sub/b.sql"); file("res/img/logo.png")
    val archive = new File(dir, "out.zip")
    new ArchiveBuilder("shop", manifest, war, Some(new File(dir, "scripts")), Some(new File(dir, "res"))).build(archive)
    val names = new ZipFile(archive).entries.asScala.map(_.getName).toSet
    // The manifest goes in under its bare file name, not m/manifest.xml, and the nested sub folder
    // keeps its path under dbScripts.
    assertEquals(Set("manifest.xml", "shop.war", "dbScripts/a.sql", "dbScripts/sub/b.sql", "externalResources/img/logo.png"), names)

    // Building again to the same file replaces its entries, and a folder that does not exist adds
    // nothing.
    new ArchiveBuilder("shop", manifest, war, None, Some(new File(dir, "missing"))).build(archive)
    assertEquals(Set("manifest.xml", "shop.war"), new ZipFile(archive).entries.asScala.map(_.getName).toSet)
  }

  @Test def portalChecksTheArchiveAndPatchMovesToSandbox(): Unit = {
    val portalService = service()
    portalService.withApp("cloud")(_.create("Shop", "shop", None))
    val versions = portalService.version(portalService.login(creds()).get)
    val good = goodArchive()
    // This must come after goodArchive, which wrote the shop.war read here.
    val noManifest = zip("nomanifest.zip", "shop.war" -> bytes(new File(dir, "shop.war")))
    val brokenWar = zip("brokenwar.zip", "manifest.xml" -> "<a/>".getBytes, "shop.war" -> "not a zip".getBytes)
    for (bad <- Seq(noManifest, brokenWar)) {
      // The pattern throws a MatchError if the portal refused the request. A rejected archive must
      // still be a Right holding a failed report, and the stage must stay at Definition.
      val Right(report) = versions.patch("shop", "v1", bad, VersionStage.Sandbox)
      assertFalse(report.success)
      assertEquals(Some(VersionStage.Definition), versions.get("shop", "v1").map(_.stage))
    }
    val Right(report) = versions.patch("shop", "v1", good, VersionStage.Sandbox)
    assertTrue(report.sections.toString, report.success)
    val v1 = versions.get("shop", "v1").get
    assertEquals(VersionStage.Sandbox, v1.stage)
    assertEquals(s"http://127.0.0.1:${portal.port}/apps/acme/shop/v1/", v1.url)
    // Fetches the deployed URL to check that the portal serves the version there.
    assertTrue(scala.io.Source.fromURL(v1.url).mkString.contains("shop"))
  }

  /**
   * withVersion logs in through tokenFor, while apps uses a token from a second service's login;
   * both work on tenant acme.
   */
  @Test def refusedTransitionIsAFailedReportAndUnknownVersionIsLeft(): Unit = service().withVersion("cloud") { versions =>
    val apps = service().app(service().login(creds()).get)
    assertEquals(Right(201), apps.create("Shop", "shop", Some("a shop")))
    // Creating the same alias twice is refused and comes back Left.
    assertTrue(apps.create("Shop", "shop", None).isLeft)
    assertEquals(Some("v1"), apps.get("shop").map(_.currentVersion.alias))
    // A promotion from Definition is answered with a failed report naming the stage, not with
    // Left.
    versions.promote("shop", "v1") match {
      case Right(ReportCard(success, sections)) =>
        assertFalse(success)
        assertTrue(sections.flatMap(_.messages).exists(_.message.contains("Definition")))
      case other => fail(s"expected a failed report, got $other")
    }
    // An unknown version or an unknown application is refused outright and comes back Left.
    assertTrue(versions.promote("shop", "v9").isLeft)
    assertTrue(versions.startDebugMode("nope", "v1").isLeft)
  }

  @Test def wrongPasswordIsRefused(): Unit = {
    assertEquals(List("acme", "other"), service().listTenants(creds()))
    try { service().listTenants(creds("wrong")); fail("expected InvalidCredentialsException") }
    catch { case _: InvalidCredentialsException => }
    assertEquals(None, service().login(creds("wrong")))
    // withApp fails at the login in tokenFor, before list is ever called.
    try { service(creds("wrong")).withApp("cloud")(_.list()); fail("expected InvalidCredentialsException") }
    catch { case _: InvalidCredentialsException => }
    assertTrue(service().login(creds()).isDefined)
    try { service().app("not-a-token"); fail("expected DevPortalException") } catch { case _: DevPortalException => }
  }
}
