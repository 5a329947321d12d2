// Stand-in for the Eclipse IDE (not the real product): JDT's Java model, as far as classpath
// containers go. A project's container entries live in <project>/.classpath; the containers set by
// initializers are kept per project in memory.
package org.eclipse.jdt.core

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import org.eclipse.core.resources.IProject
import org.eclipse.core.runtime.{IPath, IProgressMonitor, Path}
import standin.Host

trait IClasspathAttribute {
  def getName(): String
  def getValue(): String
}
object IClasspathAttribute { final val JAVADOC_LOCATION_ATTRIBUTE_NAME = "javadoc_location" }

trait IAccessRule

trait IClasspathEntry {
  def getEntryKind(): Int
  def getPath(): IPath
  def getExtraAttributes(): Array[IClasspathAttribute]
  def isExported: Boolean
}
object IClasspathEntry {
  final val CPE_LIBRARY = 1
  final val CPE_CONTAINER = 5
}

trait IClasspathContainer {
  def getClasspathEntries(): Array[IClasspathEntry]
  def getDescription(): String
  def getKind(): Int
  def getPath(): IPath
}
object IClasspathContainer {
  final val K_APPLICATION = 1
  final val K_SYSTEM = 2
  final val K_DEFAULT_SYSTEM = 3
}

trait IPackageFragmentRoot {
  def getKind(): Int
  def getPath(): IPath
}
object IPackageFragmentRoot {
  final val K_SOURCE = 1
  final val K_BINARY = 2
}

trait IJavaProject {
  def getProject(): IProject
  def getAllPackageFragmentRoots(): Array[IPackageFragmentRoot]
  def getRawClasspath(): Array[IClasspathEntry]
  def setRawClasspath(entries: Array[IClasspathEntry], monitor: IProgressMonitor): Unit
}

abstract class ClasspathContainerInitializer {
  def initialize(containerPath: IPath, project: IJavaProject): Unit
}

object JavaCore {
  private case class Attribute(getName: String, getValue: String) extends IClasspathAttribute
  private case class Entry(getEntryKind: Int, getPath: IPath, getExtraAttributes: Array[IClasspathAttribute], isExported: Boolean) extends IClasspathEntry

  private case class JavaProject(getProject: IProject) extends IJavaProject {
    private def file = new File(getProject.getLocation.toFile, ".classpath")

    /**
     * Only kind "con" is read as a container: src, output, var and project entries all become
     * libraries, and attribute children are dropped, unlike JDT, which keeps each entry kind and
     * its extra attributes.
     */
    def getRawClasspath(): Array[IClasspathEntry] = Host.elementsIn(file, "classpathentry").map { e =>
      val kind = if (e.getAttribute("kind") == "con") IClasspathEntry.CPE_CONTAINER else IClasspathEntry.CPE_LIBRARY
      Entry(kind, new Path(e.getAttribute("path")), Array(), e.getAttribute("exported") == "true"): IClasspathEntry
    }.toArray

    def setRawClasspath(entries: Array[IClasspathEntry], monitor: IProgressMonitor): Unit = {
      val lines = entries.map { e =>
        val kind = if (e.getEntryKind == IClasspathEntry.CPE_CONTAINER) "con" else "lib"
        s"""\t<classpathentry kind="$kind" path="${e.getPath.toPortableString}"${if (e.isExported) " exported=\"true\"" else ""}/>"""
      }
      Files.write(file.toPath, s"""<?xml version="1.0" encoding="UTF-8"?>\n<classpath>\n${lines.mkString("\n")}\n</classpath>\n""".getBytes(StandardCharsets.UTF_8))
    }

    /** One root per library: the raw library entries and those of the resolved containers. */
    def getAllPackageFragmentRoots(): Array[IPackageFragmentRoot] = getRawClasspath.flatMap { e =>
      // Every root reports K_BINARY, source folders included, where JDT gives K_SOURCE for them.
      if (e.getEntryKind == IClasspathEntry.CPE_CONTAINER) Option(getClasspathContainer(e.getPath, this)).map(_.getClasspathEntries).getOrElse(Array())
      else Array(e)
    }.map(e => new IPackageFragmentRoot { def getKind = IPackageFragmentRoot.K_BINARY; def getPath = e.getPath })
  }

  private var containers = Map[(IProject, IPath), IClasspathContainer]()
  Host.onOpen(() => containers = Map())

  def create(project: IProject): IJavaProject = JavaProject(project)

  def newClasspathAttribute(name: String, value: String): IClasspathAttribute = Attribute(name, value)

  def newLibraryEntry(path: IPath, sourceAttachmentPath: IPath, sourceAttachmentRootPath: IPath, accessRules: Array[IAccessRule],
                      extraAttributes: Array[IClasspathAttribute], isExported: Boolean): IClasspathEntry =
    // The source attachment paths and access rules are ignored here, whereas JDT keeps them on the
    // entry.
    Entry(IClasspathEntry.CPE_LIBRARY, path, extraAttributes, isExported)

  def newContainerEntry(containerPath: IPath, isExported: Boolean): IClasspathEntry =
    Entry(IClasspathEntry.CPE_CONTAINER, containerPath, Array(), isExported)

  def setClasspathContainer(containerPath: IPath, projects: Array[IJavaProject], respectiveContainers: Array[IClasspathContainer], monitor: IProgressMonitor): Unit =
    synchronized { projects.zip(respectiveContainers).foreach { case (p, c) => containers += (p.getProject, containerPath) -> c } }

  /** The container set for the project, asking the initializer that plugin.xml names for the path's first segment when none is set yet. */
  def getClasspathContainer(containerPath: IPath, project: IJavaProject): IClasspathContainer = {
    val key = (project.getProject, containerPath)
    if (!synchronized(containers.contains(key)))
      Host.contribution("org.eclipse.jdt.core.classpathContainerInitializer", "classpathContainerInitializer", containerPath.segment(0))
        .foreach(e => Host.create[ClasspathContainerInitializer](e.getAttribute("class")).initialize(containerPath, project))
    synchronized(containers.getOrElse(key, null))
  }
}
