// Stand-in for the Eclipse IDE (not the real product): workspace resources. Projects are the
// sub-folders of the workspace folder; a project's natures live in <project>/.project.
package org.eclipse.core.resources

import java.io.{File => JFile}
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import org.eclipse.core.runtime.{IAdaptable, IPath, IProgressMonitor, Path, PlatformObject}
import org.eclipse.core.runtime.preferences.IEclipsePreferences
import standin.Host

trait IResource extends IAdaptable {
  def getName(): String
  def getProject(): IProject
  def getLocation(): IPath
  def getFullPath(): IPath
  def getProjectRelativePath(): IPath
  def getParent(): IContainer
  def getType(): Int
  /**
   * Checks the disk directly; in Eclipse, exists asks the workspace tree, which can differ from
   * the disk until it is refreshed.
   */
  def exists(): Boolean = getLocation.toFile.exists()
  /**
   * Does nothing here, while Eclipse's refreshLocal brings the workspace tree in line with the
   * file system.
   */
  def refreshLocal(depth: Int, monitor: IProgressMonitor): Unit = ()
}

object IResource {
  final val FILE = 1
  final val FOLDER = 2
  final val PROJECT = 4
  final val ROOT = 8
  final val DEPTH_ZERO = 0
  final val DEPTH_ONE = 1
  final val DEPTH_INFINITE = 2
}

trait IContainer extends IResource {
  def getFolder(name: String): IFolder
  def getFile(name: String): IFile
  /** The files and folders inside, by name; Eclipse's metadata files and folders are left out. */
  def members(): Array[IResource] = Option(getLocation.toFile.listFiles).getOrElse(Array.empty[JFile])
    .filterNot(_.getName.startsWith(".")).sortBy(_.getName)
    .map(f => if (f.isDirectory) getFolder(f.getName) else getFile(f.getName))
}

trait IFolder extends IContainer
trait IFile extends IResource
trait IWorkspaceRoot extends IContainer {
  def getProject(name: String): IProject
  def getProjects(): Array[IProject]
}

trait IProject extends IContainer {
  def hasNature(natureId: String): Boolean
  def getDescription(): IProjectDescription
  def setDescription(description: IProjectDescription, monitor: IProgressMonitor): Unit
  /**
   * Eclipse projects can exist and be closed; here a project is open whenever its folder exists.
   */
  def isOpen(): Boolean = exists()
}

trait IProjectNature {
  def configure(): Unit
  def deconfigure(): Unit
  def getProject(): IProject
  def setProject(project: IProject): Unit
}

class IProjectDescription(private var natureIds: Array[String]) {
  def getNatureIds(): Array[String] = natureIds.clone()
  def setNatureIds(ids: Array[String]): Unit = natureIds = ids.clone()
}

trait IWorkspace {
  def getRoot(): IWorkspaceRoot
}

object ResourcesPlugin {
  def getWorkspace(): IWorkspace = Workspace
}

object Workspace extends IWorkspace {
  def getRoot(): IWorkspaceRoot = WorkspaceRoot
}

/** The project's preference nodes, kept in <project>/.settings/<node>.prefs; one node object per file, as in Eclipse's preference tree. */
class ProjectScope(project: IProject) {
  def getNode(qualifier: String): IEclipsePreferences = ProjectScope.synchronized {
    val file = new JFile(project.getLocation.toFile, s".settings/$qualifier.prefs")
    ProjectScope.nodes.getOrElseUpdate(file, new IEclipsePreferences(file))
  }
}

object ProjectScope {
  private val nodes = scala.collection.mutable.Map[JFile, IEclipsePreferences]()
  Host.onOpen(() => synchronized(nodes.clear()))
}

abstract class WorkspaceResource extends PlatformObject with IResource {
  def getFullPath(): IPath = new Path("/" + getProject.getName).append(getProjectRelativePath)
  def getLocation(): IPath = new Path(Host.workspaceDir.getPath).append(getFullPath)
  def getName(): String = getFullPath.lastSegment
  def getParent(): IContainer =
    if (getProjectRelativePath.segmentCount <= 1) getProject else Folder(getProject, getProjectRelativePath.removeLastSegments(1))
  override def getAdapter[T](adapter: Class[T]): T =
    if (adapter.isInstance(this)) adapter.cast(this) else super.getAdapter(adapter)
  override def toString: String = getFullPath.toString
}

case object WorkspaceRoot extends WorkspaceResource with IWorkspaceRoot {
  override def getFullPath(): IPath = Path.ROOT
  override def getLocation(): IPath = new Path(Host.workspaceDir.getPath)
  override def getName(): String = ""
  override def getParent(): IContainer = null
  def getProject(): IProject = null
  def getProjectRelativePath(): IPath = Path.EMPTY
  def getType(): Int = IResource.ROOT
  def getFolder(name: String): IFolder = throw new IllegalArgumentException("Folders belong to projects")
  def getFile(name: String): IFile = throw new IllegalArgumentException("Files belong to projects")
  def getProject(name: String): IProject = Project(name)
  def getProjects(): Array[IProject] = members().collect { case f: IFolder => Project(f.getName): IProject }
  override def members(): Array[IResource] = Option(getLocation.toFile.listFiles).getOrElse(Array.empty[JFile])
    .filter(f => f.isDirectory && !f.getName.startsWith(".")).sortBy(_.getName).map(f => Project(f.getName))
}

case class Project(name: String) extends WorkspaceResource with IProject {
  override def getFullPath(): IPath = new Path("/" + name)
  override def getParent(): IContainer = WorkspaceRoot
  def getProject(): IProject = this
  def getProjectRelativePath(): IPath = Path.EMPTY
  def getType(): Int = IResource.PROJECT
  def getFolder(path: String): IFolder = Folder(this, new Path(path))
  def getFile(path: String): IFile = File(this, new Path(path))

  private def projectFile = new JFile(getLocation.toFile, ".project")

  def getDescription(): IProjectDescription = {
    new IProjectDescription(Host.elementsIn(projectFile, "nature").map(_.getTextContent.trim).toArray)
  }

  /** Writes the natures to .project, configuring the added natures that plugin.xml contributes and deconfiguring the removed ones. */
  def setDescription(description: IProjectDescription, monitor: IProgressMonitor): Unit = {
    val before = getDescription.getNatureIds.toSet
    val after = description.getNatureIds
    val xml = s"""<?xml version="1.0" encoding="UTF-8"?>
<projectDescription>
	<name>$name</name>
	<natures>
${after.map(n => s"\t\t<nature>$n</nature>").mkString("\n")}
	</natures>
</projectDescription>
"""
    getLocation.toFile.mkdirs()
    Files.write(projectFile.toPath, xml.getBytes(StandardCharsets.UTF_8))
    // Only natures with a run class in the contributions get configure or deconfigure calls; the
    // ids changed in either direction are visited once each.
    for (id <- after.filterNot(before) ++ before.filterNot(after.toSet); nature <- natureOf(id))
      if (after.contains(id)) nature.configure() else nature.deconfigure()
  }

  private def natureOf(id: String): Option[IProjectNature] =
    Host.extensions("org.eclipse.core.resources.natures").find(e => s"${Host.PluginId}.${e.getAttribute("id")}" == id)
      .flatMap(e => Host.children(e, "runtime").flatMap(Host.children(_, "run")).headOption)
      .map { run => val n = Host.create[IProjectNature](run.getAttribute("class")); n.setProject(this); n }

  def hasNature(natureId: String): Boolean = getDescription.getNatureIds.contains(natureId)
}

case class Folder(project: IProject, path: IPath) extends WorkspaceResource with IFolder {
  def getProject(): IProject = project
  def getProjectRelativePath(): IPath = path
  def getType(): Int = IResource.FOLDER
  def getFolder(name: String): IFolder = Folder(project, path.append(name))
  def getFile(name: String): IFile = File(project, path.append(name))
}

case class File(project: IProject, path: IPath) extends WorkspaceResource with IFile {
  def getProject(): IProject = project
  def getProjectRelativePath(): IPath = path
  def getType(): Int = IResource.FILE
}
