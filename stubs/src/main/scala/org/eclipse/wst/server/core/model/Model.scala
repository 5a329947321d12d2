// Stand-in for the Eclipse IDE (not the real product): WTP's delegate bases for server types,
// runtimes, behaviours, launchables and publish tasks.
package org.eclipse.wst.server.core.model

import org.eclipse.core.runtime.{IAdaptable, IProgressMonitor, IStatus, Status}
import org.eclipse.wst.server.core.{IModule, IModuleArtifact, IServer, Server}

abstract class ServerDelegate {
  private var server: Server = _
  /** Called by the host when the server loads its delegate. */
  def initialize(server: Server): Unit = this.server = server
  def getServer(): IServer = server

  protected def getAttribute(name: String, default: String): String = server.getAttribute(name, default)
  protected def getAttribute(name: String, default: Boolean): Boolean = server.getAttribute(name, default.toString).toBoolean
  protected def getAttribute(name: String, default: Int): Int = server.getAttribute(name, default.toString).toInt
  protected def setAttribute(name: String, value: String): Unit = server.setAttribute(name, value)
  protected def setAttribute(name: String, value: Boolean): Unit = server.setAttribute(name, value.toString)
  protected def setAttribute(name: String, value: Int): Unit = server.setAttribute(name, value.toString)

  def canModifyModules(add: Array[IModule], remove: Array[IModule]): IStatus
  def getChildModules(module: Array[IModule]): Array[IModule]
  def getRootModules(module: IModule): Array[IModule]
  def modifyModules(add: Array[IModule], remove: Array[IModule], monitor: IProgressMonitor): Unit
}

abstract class RuntimeDelegate {
  def validate(): IStatus = Status.OK_STATUS
}

abstract class ServerBehaviourDelegate {
  def stop(force: Boolean): Unit
}

object ServerBehaviourDelegate {
  /** The delta kind of a module that was added to the server. */
  final val ADDED = 1
  /** The delta kind of a module that was removed from the server. */
  final val REMOVED = 3
}

abstract class LaunchableAdapterDelegate {
  def getLaunchable(server: IServer, moduleArtifact: IModuleArtifact): Object
}

abstract class PublishOperation {
  def getOrder(): Int
  def getKind(): Int
  def execute(monitor: IProgressMonitor, info: IAdaptable): Unit
}

abstract class PublishTaskDelegate {
  def getTasks(server: IServer, kind: Int, modules: java.util.List[_], kindList: java.util.List[_]): Array[PublishOperation]
}
