/*
 * Tests the classpath container that adds the guest API jar to a project. Each test first calls
 * workspace(), then writes an SDK libraries bundle into the host's default bundles folder. The
 * bundle holds a manifest and a one-byte jar, and optionally a javadoc jar. guestProject then
 * gives a web project the Melvimex nature and saves its guest-API flag. The container is reached
 * two ways: through its contributed classpath page and Finish, and through the contributed runtime
 * classpath provider.
 */
package com.melvimex.devtools.eclipse

import java.io.File
import java.nio.file.Files

import com.melvimex.devtools.eclipse.ui.project.MelvimexNature
import org.eclipse.core.resources.IProject
import org.eclipse.core.runtime.Path
import org.eclipse.jdt.core.JavaCore
import org.eclipse.jface.dialogs.IDialogConstants
import org.eclipse.jst.server.core.RuntimeClasspathProviderDelegate
import org.junit.Assert._
import org.junit.Test
import standin.{ClasspathScreens, Host, Ui}

class GuestApiClasspathTest {
  import Fixture._
  /**
   * The container id; the single container entry the tests expect has the path "<id>/guestapp".
   */
  final val Library = "com.melvimex.devtools.eclipse.classpath.library"

  /** The SDK libraries bundle in the stand-in's default bundles folder (no standin.bundles set). */
  private def sdkBundle(javadoc: Boolean): File = {
    val dir = new File(Host.metadataDir, "bundles/com.melvimex.sdk-libraries-bundle")
    // Files.write does not create parent folders, so META-INF has to exist before the manifest is
    // written.
    new File(dir, "META-INF").mkdirs()
    // The manifest declares version 2.4, which is the same version carried by the jar names
    // written below.
    Files.write(new File(dir, "META-INF/MANIFEST.MF").toPath, "Manifest-Version: 1.0\nMelvimex-Version: 2.4\n".getBytes)
    // A single byte is enough, because the tests only check the jar's path and never read its
    // contents.
    Files.write(new File(dir, "guestapp-api-2.4.jar").toPath, Array[Byte](1))
    if (javadoc) Files.write(new File(dir, "guestapp-api-2.4-javadoc.jar").toPath, Array[Byte](1))
    dir
  }

  private def guestProject(name: String, usesGuestApi: Boolean): IProject = {
    val project = MelvimexNature.addMelvimexNature(webProject(name))
    val apprProj = MelvimexProject.fromProject(project).get
    apprProj.setUseGuestApi(usesGuestApi)
    // Saves the flag into the project's stored configuration before the project is handed back.
    apprProj.save()
    project
  }

  @Test def finishAddsTheContainerWhichResolvesToTheJarWithItsJavadoc(): Unit = {
    workspace()
    val sdk = sdkBundle(javadoc = true)
    val shop = guestProject("shop", usesGuestApi = true)
    val page = Host.contribution("org.eclipse.jdt.ui.classpathContainerPage", "classpathContainerPage", Library).get
    val dialog = ClasspathScreens.openContainerPage(page, "shop")
    press(dialog.getShell, IDialogConstants.FINISH_ID)
    // JFace's Window.getShell returns null once the window is closed, so this waits for Finish to
    // close the page.
    assertTrue(Ui.spinUntil()(dialog.getShell == null))

    val javaProject = JavaCore.create(shop)
    // The pattern fails with a MatchError unless there is exactly one raw classpath entry, the
    // container itself.
    val Array(entry) = javaProject.getRawClasspath
    assertEquals(new Path(s"$Library/guestapp"), entry.getPath)
    val Array(jar) = JavaCore.getClasspathContainer(entry.getPath, javaProject).getClasspathEntries
    assertEquals(new File(sdk, "guestapp-api-2.4.jar").getPath, jar.getPath.toOSString)
    // The javadoc is attached as the jar's only extra attribute: a jar: URL to the javadoc jar's
    // root, as in "jar:file:/.../guestapp-api-2.4-javadoc.jar!/".
    assertEquals(List(s"jar:${new File(sdk, "guestapp-api-2.4-javadoc.jar").toURI}!/"), jar.getExtraAttributes.map(_.getValue).toList)
  }

  @Test def withoutTheJavadocJarTheJarAloneAndWithoutTheGuestApiNoEntries(): Unit = {
    workspace()
    val sdk = sdkBundle(javadoc = false)
    // The provider class is built from the "class" attribute of its runtimeClasspathProviders
    // contribution.
    val provider = Host.create[RuntimeClasspathProviderDelegate](Host.contribution("org.eclipse.jst.server.core.runtimeClasspathProviders",
      "runtimeClasspathProvider", "com.melvimex.devtools.eclipse.runtimeClasspathProvider").get.getAttribute("class"))

    val Array(jar) = provider.resolveClasspathContainer(guestProject("shop", usesGuestApi = true), null)
    assertEquals(new File(sdk, "guestapp-api-2.4.jar").getPath, jar.getPath.toOSString)
    // With no javadoc jar in the bundle, the jar entry carries no extra attributes at all.
    assertEquals(0, jar.getExtraAttributes.length)

    val plain = guestProject("plain", usesGuestApi = false)
    assertEquals(0, provider.resolveClasspathContainer(plain, null).length)
    // A project without the guest API gets neither resolved entries nor a container for the
    // guestapp path.
    assertNull(JavaCore.getClasspathContainer(new Path(s"$Library/guestapp"), JavaCore.create(plain)))
  }
}
