/*
 * Defines the project nature plus helpers that add, remove or toggle its ID in a project's
 * description. Each helper reads the current nature IDs, builds a new list and writes the
 * description back, then returns the same project.
 */
package com.melvimex.devtools.eclipse.ui.project

import org.eclipse.core.resources.{IProjectNature, IProject}
import org.eclipse.core.runtime.CoreException

class MelvimexNature extends IProjectNature {
  var project: IProject = _

  @throws(classOf[CoreException])
  def configure(): Unit = {
  }

  @throws(classOf[CoreException])
  def deconfigure(): Unit = {
  }

  def getProject(): IProject = project

  def setProject(project: IProject): Unit = {
    this.project = project
  }

}

object MelvimexNature {
  /**
   * The adapter factory adapts a project only if hasNature finds this exact ID.
   */
  final val NATURE_ID = "melvimex-eclipse-plugin.MelvimexNature"

  @throws(classOf[CoreException])
  def toggleNature(project: IProject): IProject = {
    val description = project.getDescription
    val natures = description.getNatureIds
    // If the ID is present, every copy is removed; if absent, it is prepended: [a, ID] becomes
    // [a], and [a] becomes [ID, a].
    val newNatures = natures find { _ == MelvimexNature.NATURE_ID } match {
      case Some(id) ⇒ natures filterNot {
        _ == MelvimexNature.NATURE_ID
      } toList
      case _ ⇒ MelvimexNature.NATURE_ID :: natures.toList
    }

    description.setNatureIds(newNatures.toArray)
    // Writing the changed description back is what applies it; null passes no progress monitor.
    project.setDescription(description, null)
    project
  }

  @throws(classOf[CoreException])
  def addMelvimexNature(project: IProject): IProject = {
    val description = project.getDescription
    val natures = description.getNatureIds
    // When the ID is already present, the list is kept unchanged, so repeated calls never
    // duplicate it.
    val newNatures = natures find { _ == MelvimexNature.NATURE_ID } match {
      case Some(id) ⇒ natures.toList
      case _ ⇒ MelvimexNature.NATURE_ID :: natures.toList
    }

    description.setNatureIds(newNatures.toArray)
    project.setDescription(description, null)
    project
  }

  @throws(classOf[CoreException])
  def removeMelvimexNature(project: IProject): IProject = {
    val description = project.getDescription
    val natures = description.getNatureIds
    val newNatures = natures find { _ == MelvimexNature.NATURE_ID } match {
      case Some(id) ⇒ natures filterNot {
        _ == MelvimexNature.NATURE_ID
      } toList
      case _ ⇒ natures.toList
    }

    description.setNatureIds(newNatures.toArray)
    project.setDescription(description, null)
    project
  }
}
