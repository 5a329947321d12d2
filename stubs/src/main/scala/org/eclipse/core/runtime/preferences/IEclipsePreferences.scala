// Stand-in for the Eclipse IDE (not the real product): a preference node, kept in a properties file
// and written on flush.
package org.eclipse.core.runtime.preferences

import java.io.File

import standin.Host

class IEclipsePreferences(file: File) {
  private val props = Host.loadProperties(file)

  def get(key: String, default: String): String = props.getProperty(key, default)
  def put(key: String, value: String): Unit = props.setProperty(key, value)
  def getBoolean(key: String, default: Boolean): Boolean = Option(props.getProperty(key)).map(_.toBoolean).getOrElse(default)
  def putBoolean(key: String, value: Boolean): Unit = props.setProperty(key, value.toString)
  def remove(key: String): Unit = props.remove(key)

  def flush(): Unit = {
    props.setProperty("eclipse.preferences.version", "1")
    Host.storeProperties(props, file, null)
  }
}
