// Stand-in for the Eclipse IDE (not the real product): the platform's bundle lookup. A bundle is a
// folder <name>/META-INF/MANIFEST.MF under the folder that the system property
// "standin.bundles" names; the plug-in's own bundle is the one on the class path.
package org.eclipse.core.runtime

import java.io.{File, FileInputStream}
import java.net.URL
import java.util.jar.Manifest

import org.osgi.framework.Bundle
import standin.Host

object Platform {
  final val OS_LINUX = "linux"

  def getOS(): String = OS_LINUX

  def getBundle(symbolicName: String): Bundle =
    if (symbolicName == Host.PluginId) Host.pluginBundle
    else {
      val folder = new File(sys.props.getOrElse("standin.bundles", new File(Host.workspaceDir, ".metadata/bundles").getPath), symbolicName)
      val mf = new File(folder, "META-INF/MANIFEST.MF")
      if (!mf.isFile) null
      else {
        val in = new FileInputStream(mf)
        try Host.bundle(symbolicName, folder.toURI.toString, new Manifest(in)) finally in.close()
      }
    }
}

object FileLocator {
  def getBundleFile(bundle: Bundle): File = new File(new URL(bundle.getLocation).toURI)

  /** The URL of the path in the bundle, or null when the bundle has no such entry. */
  def find(bundle: Bundle, path: IPath, override_ : java.util.Map[String, String]): URL = bundle.getEntry(path.toPortableString)

  /** Bundle entries are already file URLs here. */
  def toFileURL(url: URL): URL = if (url.getProtocol == "file") url else throw new java.io.IOException(s"Not a file: $url")
}
