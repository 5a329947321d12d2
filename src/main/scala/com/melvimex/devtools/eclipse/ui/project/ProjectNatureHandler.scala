/*
 * Adds or removes the "melvimex.core" facet on each project in a structured selection when the
 * command runs. It removes the facet if the project already has the Melvimex nature and adds it
 * otherwise. Each element is used as an IProject directly or adapted to one, and elements that
 * adapt to null are skipped. Each change is made on a facet working copy and then committed, and
 * any failure is rethrown as an ExecutionException.
 */
package com.melvimex.devtools.eclipse.ui.project

import scala.collection.JavaConverters._

import org.eclipse.core.commands.AbstractHandler
import org.eclipse.core.commands.ExecutionEvent
import org.eclipse.core.commands.ExecutionException
import org.eclipse.core.resources.IProject
import org.eclipse.core.runtime.IAdaptable
import org.eclipse.core.runtime.SubMonitor
import org.eclipse.jface.viewers.IStructuredSelection
import org.eclipse.ui.handlers.HandlerUtil
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager

/**
 * Toggles the "melvimex.core" facet on every project in the current structured selection. Other
 * selection kinds do nothing.
 */
class ProjectNatureHandler extends AbstractHandler {
  var selection: org.eclipse.jface.viewers.ISelection = _

  @throws(classOf[ExecutionException])
  override def execute(event: ExecutionEvent): Object = {

    HandlerUtil.getCurrentSelection(event) match {
      case structured: IStructuredSelection =>
          structured.iterator.asScala foreach { element =>
          val project = element match {
              case p: IProject => p
              // getAdapter may return null, which the null check below skips.
              case a: IAdaptable => a.getAdapter(classOf[IProject])
          }

          if (project != null) {
              try {
              val monitor = SubMonitor.convert(null)
              // Passing true converts a plain project into a faceted one if necessary, so a
              // working copy can always be made from the result.
              val facetedProject = ProjectFacetsManager.create(project, true, monitor)
              val coreFacet = ProjectFacetsManager.getProjectFacet("melvimex.core")
              val facetedProjWc = facetedProject.createWorkingCopy()

              // removes the core facet when the nature is already present, adds it otherwise
              if (project.hasNature("melvimex-eclipse-plugin.MelvimexNature")) {
                  facetedProjWc.removeProjectFacet(coreFacet)
              } else
                  facetedProjWc.addProjectFacet(coreFacet.getLatestVersion())

              // Until this commit, the add or remove above only changes the working copy, not the
              // project.
              facetedProjWc.commitChanges(monitor)
              } catch {
                  case t: Throwable => throw new ExecutionException("Failed to toggle nature", t)
              }
          }
      }
    }

    // The command framework expects null as the handler result.
    null
  }
}
