// Stand-in for the Eclipse IDE (not the real product): the console manager; a message console's
// stream prints its lines on standard output.
package org.eclipse.ui.console

import org.eclipse.jface.resource.ImageDescriptor

trait IConsole { def getName(): String }
trait IConsoleView { def display(console: IConsole): Unit }

class MessageConsole(name: String, imageDescriptor: ImageDescriptor) extends IConsole {
  def getName(): String = name
  def newMessageStream(): MessageConsoleStream = new MessageConsoleStream(this)
}

class MessageConsoleStream(val console: MessageConsole) {
  def println(message: String): Unit = System.out.println(message)
}

class IConsoleManager {
  @volatile private var consoles = Vector.empty[IConsole]
  def getConsoles(): Array[IConsole] = consoles.toArray
  def addConsoles(added: Array[IConsole]): Unit = synchronized { consoles ++= added }
}

object ConsolePlugin {
  private val plugin = new ConsolePlugin
  def getDefault(): ConsolePlugin = plugin
}

class ConsolePlugin {
  private val manager = new IConsoleManager
  def getConsoleManager(): IConsoleManager = manager
}
