// Stand-in for the Eclipse IDE (not the real product): WTP's servers, runtimes and modules. A
// server is a properties file <workspace>/.metadata/servers/<name>.properties holding its type,
// name, host ("hostname") and its delegate's attributes; the delegate, the runtime type and its
// module types come from plugin.xml.
package org.eclipse.wst.server.core

import java.beans.{PropertyChangeEvent, PropertyChangeListener, PropertyChangeSupport}
import java.io.File
import java.util.Properties

import org.eclipse.core.resources.IProject
import org.eclipse.core.runtime.{IAdaptable, IProgressMonitor}
import org.eclipse.jst.server.core.IWebModule
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager
import org.eclipse.wst.server.core.model.ServerDelegate
import standin.Host

trait IModuleType {
  def getId(): String
  def getVersion(): String
}

trait IModule extends IAdaptable {
  def getId(): String
  def getName(): String
  def getModuleType(): IModuleType
  def getProject(): IProject
  def loadAdapter(adapter: Class[_], monitor: IProgressMonitor): AnyRef
}

trait IModuleArtifact { def getModule(): IModule }

trait IRuntimeType {
  def getId(): String
  def getModuleTypes(): Array[IModuleType]
}

trait IRuntime {
  def getName(): String
  def getRuntimeType(): IRuntimeType
}

trait IServerType {
  def getId(): String
  def getName(): String
  def getRuntimeType(): IRuntimeType
  def createServer(id: String, file: AnyRef, runtime: IRuntime, monitor: IProgressMonitor): IServerWorkingCopy
}

trait IServerAttributes extends IAdaptable {
  def getId(): String
  def getName(): String
  def getHost(): String
  def getServerType(): IServerType
  def getRuntime(): IRuntime
  def loadAdapter(adapter: Class[_], monitor: IProgressMonitor): AnyRef
}

trait IServer extends IServerAttributes {
  def createWorkingCopy(): IServerWorkingCopy
}

object IServer {
  /** The publish kind of a publish of every module in full. */
  final val PUBLISH_FULL = 2
}

trait IServerWorkingCopy extends IServerAttributes {
  def setName(name: String): Unit
  def setHost(host: String): Unit
  def getOriginal(): IServer
  def save(force: Boolean, monitor: IProgressMonitor): IServer
  def addPropertyChangeListener(listener: PropertyChangeListener): Unit
  def removePropertyChangeListener(listener: PropertyChangeListener): Unit
}

class TaskModel {
  private var objects = Map[String, AnyRef]()
  def getObject(id: String): AnyRef = objects.getOrElse(id, null)
  def putObject(id: String, obj: AnyRef): Unit = objects += id -> obj
}

object TaskModel {
  final val TASK_RUNTIME = "runtime"
  final val TASK_SERVER = "server"
}

case class ModuleType(getId: String, getVersion: String) extends IModuleType

/** A project's module: a web module of type jst.web at the version of the project's jst.web facet (3.0 without one). */
case class Module(getProject: IProject, getModuleType: IModuleType) extends IModule {
  def getId(): String = s"${getModuleType.getId}:${getProject.getName}"
  def getName(): String = getProject.getName
  def loadAdapter(adapter: Class[_], monitor: IProgressMonitor): AnyRef =
    if (adapter == classOf[IWebModule] && getModuleType.getId == "jst.web") new IWebModule { def getModules(): Array[IModule] = Array() }
    else null
  def getAdapter[T](adapter: Class[T]): T = loadAdapter(adapter, null).asInstanceOf[T]
}

object ServerUtil {
  /**
   * Every project gives a jst.web module here, even one without that facet; WTP's
   * ServerUtil.getModule returns null when the project holds no module.
   */
  def getModule(project: IProject): IModule = {
    val webFacet = ProjectFacetsManager.create(project, false, null).getProjectFacets.find(_.getProjectFacet.getId == "jst.web")
    Module(project, ModuleType("jst.web", webFacet.map(_.getVersionString).getOrElse("3.0")))
  }
}

private case class RuntimeType(getId: String) extends IRuntimeType {
  def getModuleTypes(): Array[IModuleType] = Host.contribution("org.eclipse.wst.server.core.runtimeTypes", "runtimeType", getId).toArray
    .flatMap(Host.children(_, "moduleType")).flatMap { m =>
      for (t <- m.getAttribute("types").split(",").map(_.trim); v <- m.getAttribute("versions").split(",").map(_.trim))
        yield ModuleType(t, v): IModuleType
    }
}

private case class ServerType(getId: String) extends IServerType {
  private def element = Host.contribution("org.eclipse.wst.server.core.serverTypes", "serverType", getId)
    .getOrElse(throw new IllegalArgumentException(s"Unknown server type $getId"))
  def getName(): String = element.getAttribute("name")
  def delegateClass: String = element.getAttribute("class")
  def getRuntimeType(): IRuntimeType = RuntimeType(element.getAttribute("runtimeTypeId"))
  /**
   * The runtime and file arguments are ignored, so the server's runtime comes from its type,
   * unlike WTP, which keeps the given runtime.
   */
  def createServer(id: String, file: AnyRef, runtime: IRuntime, monitor: IProgressMonitor): IServerWorkingCopy = {
    val server = new Server(new Properties())
    server.setAttribute("server-type", getId)
    server.setAttribute("id", id)
    server.setName(id)
    server
  }
}

/** A server, and its own working copy: save writes the properties file and makes it one of ServerCore's servers. */
class Server(attributes: Properties) extends IServer with IServerWorkingCopy {
  private val changes = new PropertyChangeSupport(this)
  private var delegate: ServerDelegate = _

  def getId(): String = getAttribute("id", getName)
  def getName(): String = getAttribute("name", "")
  def getHost(): String = getAttribute("hostname", "")
  def setName(name: String): Unit = setAttribute("name", name)
  def setHost(host: String): Unit = setAttribute("hostname", host)
  def getServerType(): IServerType = ServerType(getAttribute("server-type", ""))
  def getRuntime(): IRuntime = new IRuntime {
    def getName(): String = getServerType.getRuntimeType.getId
    def getRuntimeType(): IRuntimeType = getServerType.getRuntimeType
  }

  def getAttribute(name: String, default: String): String = attributes.getProperty(name, default)
  def setAttribute(name: String, value: String): Unit = {
    val old = attributes.getProperty(name)
    if (value == null) attributes.remove(name) else attributes.setProperty(name, value)
    changes.firePropertyChange(new PropertyChangeEvent(this, name, old, value))
  }

  def loadAdapter(adapter: Class[_], monitor: IProgressMonitor): AnyRef = synchronized {
    if (delegate == null) {
      delegate = Host.create[ServerDelegate](ServerType(getAttribute("server-type", "")).delegateClass)
      delegate.initialize(this)
    }
    if (adapter.isInstance(delegate)) delegate else if (adapter.isInstance(this)) this else null
  }
  def getAdapter[T](adapter: Class[T]): T = loadAdapter(adapter, null).asInstanceOf[T]

  /**
   * The working copy is the server itself, so each setter changes it at once, whereas WTP gives a
   * separate copy whose changes reach the server only on save.
   */
  def createWorkingCopy(): IServerWorkingCopy = this
  def getOriginal(): IServer = this
  def save(force: Boolean, monitor: IProgressMonitor): IServer = {
    Host.storeProperties(attributes, new File(Host.metadataDir, s"servers/$getName.properties"), "Melvimex stand-in server")
    ServerCore.add(this)
    this
  }
  def addPropertyChangeListener(listener: PropertyChangeListener): Unit = changes.addPropertyChangeListener(listener)
  def removePropertyChangeListener(listener: PropertyChangeListener): Unit = changes.removePropertyChangeListener(listener)
  override def toString: String = getName
}

object ServerCore {
  private var servers: Option[Vector[Server]] = None
  Host.onOpen(() => synchronized { servers = None })

  private def loaded: Vector[Server] = synchronized {
    servers.getOrElse {
      val files = Option(new File(Host.metadataDir, "servers").listFiles).getOrElse(Array.empty[File]).filter(_.getName.endsWith(".properties"))
      val all = files.sortBy(_.getName).toVector.map(f => new Server(Host.loadProperties(f)))
      servers = Some(all)
      all
    }
  }

  private[core] def add(server: Server): Unit = synchronized { servers = Some(loaded.filterNot(_.getName == server.getName) :+ server) }

  def getServers(): Array[IServer] = loaded.toArray
  /**
   * A server is also found by its name here; WTP's findServer matches the id only.
   */
  def findServer(id: String): IServer = loaded.find(s => s.getId == id || s.getName == id).orNull
  /**
   * Any id gives a type here, one that throws IllegalArgumentException once its name or runtime
   * type is asked for if plugin.xml lacks it; WTP returns null for an unknown id.
   */
  def findServerType(id: String): IServerType = ServerType(id)
}
