/*
 * The companion object holds the plugin's identifiers, plus static helpers that show a named
 * Eclipse message console and resolve files inside OSGi bundles to filesystem paths. The class is
 * the bundle activator, which stores itself in the object's plugin field on start and clears it on
 * stop. getMelvimexLibraryPath reads a version header from the libraries bundle's manifest to
 * build a jar name, which it resolves through getPathFromBundle.
 */
package com.melvimex.devtools.eclipse

import com.melvimex.LogWriter
import org.eclipse.core.runtime.Path
import org.eclipse.core.runtime.{IPath, Platform, FileLocator}

import org.eclipse.ui.console.{ConsolePlugin, IConsoleView, MessageConsole}
import org.eclipse.ui.{PlatformUI, IWorkbenchPage}
import org.eclipse.ui.plugin.AbstractUIPlugin
import org.osgi.framework.BundleContext

object MelvimexPlugin {

  final val PLUGIN_ID = "MelvimexEclipsePlugIn"
  final val MELVIMEX_LIB_ID = "com.melvimex.devtools.eclipse.classpath.library"
  final val MELVIMEX_GUESTAPP_LIB_ID = "com.melvimex.devtools.eclipse.classpath.library/guestapp"
  final val librariesBundle = "com.melvimex.sdk-libraries-bundle"
  /**
   * Non-null only between start and stop, so getDefault returns null outside that window.
   */
  var plugin : MelvimexPlugin = null

  def displayMessageConsole(con : MessageConsole) {
    // A null active page (no page open) becomes None, so nothing is displayed.
    Option(PlatformUI.getWorkbench.getActiveWorkbenchWindow.getActivePage) foreach {
      (page: IWorkbenchPage) =>
        Option(page.showView("org.eclipse.ui.console.ConsoleView").asInstanceOf[IConsoleView]).foreach(_.display(con))
    }
  }

  def getDefault() = plugin

  def findConsole(name: String) : MessageConsole  = {
    val conMan = ConsolePlugin.getDefault.getConsoleManager
    // A console with this name that is not a MessageConsole falls to the default case, and a
    // second console with the same name is added.
    conMan.getConsoles.find(_.getName == name) match {
      case Some(myCon : MessageConsole) => myCon
      case _ =>
        val myCon = new MessageConsole(name, null)
        conMan.addConsoles(Array(myCon))
        myCon
    }
  }

  def getPathForBundle(name : String) : Option[IPath] = {
    Option(FileLocator.getBundleFile(Platform.getBundle(name))).map(bf => Path.fromOSString(bf.getAbsolutePath))
  }

  def getPathFromBundle(bundleName : String, pathInBundle: String) : Option[IPath] = {
    val bundle = Option(Platform.getBundle(bundleName))
    // FileLocator.find returns null when the entry is absent, which becomes None here.
    val filePathFromBundle = bundle.flatMap(bundle => Option(FileLocator.find(bundle, Path.fromPortableString(pathInBundle), null)))
    filePathFromBundle.map(FileLocator.toFileURL).map(url => Path.fromOSString(url.getPath))
  }

  //the jar in the libraries bundle is named <libName>-<Melvimex-Version>[-<classifier>].jar

  def getMelvimexLibraryPath(libName : String, classifier : Option[String] = None) : Option[IPath] = {
    val versionedPath = for {
      bundle <- Option(Platform.getBundle(librariesBundle))
      apprVer <- Option(bundle.getHeaders.get("Melvimex-Version").asInstanceOf[String])
    } yield {
        //construct path based on bundle location plus the version in the manifest

        val libPath = classifier.map(clsf => getPathFromBundle(librariesBundle, s"$libName-$apprVer-$clsf.jar"))
        // Example: libName "core", version "2.0", classifier "tests" tries only
        // "core-2.0-tests.jar". The unclassified "core-2.0.jar" is tried only when the classifier
        // is None.
        libPath.getOrElse(getPathFromBundle(librariesBundle, s"$libName-$apprVer.jar"))
      }

    // versionedPath is an Option of an Option; this flattens it, so a missing bundle or
    // Melvimex-Version header gives None.
    versionedPath.getOrElse(None)
  }
}

class MelvimexPlugin extends AbstractUIPlugin with LogWriter {

  @throws(classOf[Exception])
  override def start(context : BundleContext) {
    logger.debug("Melvimex activator starting")
   	super.start(context)
    // Set after super.start, so getDefault stays null until base initialization finishes.
    MelvimexPlugin.plugin = this
  }

  @throws(classOf[Exception])
  override def stop(context : BundleContext) {
    logger.debug("Melvimex activator stopping")
    // Cleared before super.stop, so getDefault already returns null during base shutdown.
    MelvimexPlugin.plugin = null
    super.stop(context)
  }
}
