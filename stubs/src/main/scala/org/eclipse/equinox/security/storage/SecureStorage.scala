// Stand-in for the Eclipse IDE (not the real product): the secure storage. It is NOT secure: values
// are kept in plain text in <workspace>/.metadata/secure_storage.properties, as "<node>/<key>".
package org.eclipse.equinox.security.storage

import java.io.File

import standin.Host

trait ISecurePreferences {
  def node(pathName: String): ISecurePreferences
  def put(key: String, value: String, encrypt: Boolean): Unit
  def get(key: String, default: String): String
}

object SecurePreferencesFactory {
  private class Node(path: String) extends ISecurePreferences {
    private def file = new File(Host.metadataDir, "secure_storage.properties")
    private def load() = Host.loadProperties(file)
    def node(pathName: String): ISecurePreferences = new Node(if (path.isEmpty) pathName else s"$path/$pathName")
    def put(key: String, value: String, encrypt: Boolean): Unit = SecurePreferencesFactory.synchronized {
      val props = load()
      props.setProperty(s"$path/$key", value)
      Host.storeProperties(props, file, "Stand-in secure storage: plain text")
    }
    def get(key: String, default: String): String = load().getProperty(s"$path/$key", default)
  }

  def getDefault(): ISecurePreferences = new Node("")
}

object EncodingUtils {
  /** Node names may not hold "/", the path separator: each one is written as "\2f". */
  def encodeSlashes(nodeName: String): String = nodeName.replace("\\", "\\\\").replace("/", "\\2f")
}
