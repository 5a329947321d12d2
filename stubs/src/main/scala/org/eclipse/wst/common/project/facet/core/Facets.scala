// Stand-in for the Eclipse IDE (not the real product): WTP's project facets. A project's installed
// facets are kept in <project>/.settings/org.eclipse.wst.common.project.facet.core.xml; committing a
// working copy runs the INSTALL or UNINSTALL delegate that plugin.xml names, with the config from
// the action's config factory (or the one a wizard page filled in).
package org.eclipse.wst.common.project.facet.core

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import org.eclipse.core.resources.IProject
import org.eclipse.core.runtime.{CoreException, IProgressMonitor}
import org.w3c.dom.Element
import standin.Host

trait IDelegate {
  def execute(project: IProject, fv: IProjectFacetVersion, config: AnyRef, monitor: IProgressMonitor): Unit
}

trait IActionConfigFactory {
  @throws(classOf[CoreException])
  def create(): AnyRef
}

case class IProjectFacet(getId: String) {
  private def versions = Host.elements("org.eclipse.wst.common.project.facet.core.facets", "project-facet-version").filter(_.getAttribute("facet") == getId)
  /**
   * The latest version is the largest version string compared as text, whereas WTP orders a
   * facet's versions by its version comparator.
   */
  def getLatestVersion(): IProjectFacetVersion = IProjectFacetVersion(this, versions.map(_.getAttribute("version")).max)
}

case class IProjectFacetVersion(getProjectFacet: IProjectFacet, getVersionString: String) {
  private[core] def action(actionType: String): Option[Element] =
    Host.elements("org.eclipse.wst.common.project.facet.core.facets", "project-facet-version")
      .find(v => v.getAttribute("facet") == getProjectFacet.getId && v.getAttribute("version") == getVersionString)
      .flatMap(v => Host.children(v, "action").find(_.getAttribute("type") == actionType))
}

object IFacetedProject {
  case class Action(getType: String, getProjectFacetVersion: IProjectFacetVersion, getConfig: AnyRef)
}

class IFacetedProject(val getProject: IProject) {
  private def file = new File(getProject.getLocation.toFile, ".settings/org.eclipse.wst.common.project.facet.core.xml")

  def getProjectFacets(): Set[IProjectFacetVersion] = Host.elementsIn(file, "installed")
    .map(e => IProjectFacetVersion(IProjectFacet(e.getAttribute("facet")), e.getAttribute("version"))).toSet

  def hasProjectFacet(facet: IProjectFacet): Boolean = getProjectFacets.exists(_.getProjectFacet == facet)

  private[core] def store(facets: Set[IProjectFacetVersion]): Unit = {
    file.getParentFile.mkdirs()
    val lines = facets.toList.sortBy(_.getProjectFacet.getId).map(f => s"""  <installed facet="${f.getProjectFacet.getId}" version="${f.getVersionString}"/>""")
    Files.write(file.toPath, s"""<?xml version="1.0" encoding="UTF-8"?>\n<faceted-project>\n${lines.mkString("\n")}\n</faceted-project>\n""".getBytes(StandardCharsets.UTF_8))
  }

  def createWorkingCopy(): IFacetedProjectWorkingCopy = new IFacetedProjectWorkingCopy(this)
}

class IFacetedProjectWorkingCopy(project: IFacetedProject) {
  private var actions = Vector.empty[IFacetedProject.Action]

  private def config(fv: IProjectFacetVersion, actionType: String): AnyRef =
    fv.action(actionType).flatMap(a => Host.children(a, "config-factory").headOption)
      .map(f => Host.create[IActionConfigFactory](f.getAttribute("class")).create()).orNull

  def addProjectFacet(fv: IProjectFacetVersion): Unit = actions :+= IFacetedProject.Action("INSTALL", fv, config(fv, "INSTALL"))

  def removeProjectFacet(facet: IProjectFacet): Unit = project.getProjectFacets.find(_.getProjectFacet == facet)
    .foreach(fv => actions :+= IFacetedProject.Action("UNINSTALL", fv, config(fv, "UNINSTALL")))

  def getProjectFacetAction(facet: IProjectFacet): IFacetedProject.Action = actions.find(_.getProjectFacetVersion.getProjectFacet == facet).orNull

  def commitChanges(monitor: IProgressMonitor): Unit = {
    for (a <- actions; action <- a.getProjectFacetVersion.action(a.getType); delegate <- Host.children(action, "delegate").headOption) {
      Host.create[IDelegate](delegate.getAttribute("class")).execute(project.getProject, a.getProjectFacetVersion, a.getConfig, monitor)
      val others = project.getProjectFacets.filterNot(_.getProjectFacet == a.getProjectFacetVersion.getProjectFacet)
      project.store(if (a.getType == "INSTALL") others + a.getProjectFacetVersion else others)
    }
    actions = Vector.empty
  }
}

object ProjectFacetsManager {
  /**
   * A project without facets still gives a faceted project here, whatever convertIfNecessary is;
   * WTP returns null then unless convertIfNecessary is true.
   */
  def create(project: IProject, convertIfNecessary: Boolean, monitor: IProgressMonitor): IFacetedProject = new IFacetedProject(project)
  def getProjectFacet(id: String): IProjectFacet = IProjectFacet(id)
}
