/*
 * Supplies the navigator tree below a project. A Melvimex project whose manifest file exists shows
 * that file as its only child, and no other element shows children. getElements reuses
 * getChildren, and getParent maps any resource back to its project. hasChildren answers from the
 * project's configured flag, not from whether the manifest file exists.
 */
package com.melvimex.devtools.eclipse.ui.navigator

import com.melvimex.devtools.eclipse.MelvimexProject
import org.eclipse.core.resources.{IProject, IResource}
import org.eclipse.jface.viewers.{ITreeContentProvider, Viewer}

class AppDescriptorContentProvider extends ITreeContentProvider {

  override def dispose(): Unit = {}

  override def inputChanged(viewer: Viewer, oldInput: Any, newInput: Any): Unit = {}

  override def getChildren(element: scala.Any): Array[Object] = {
    element match {
      case proj: IProject => {
        // Only Melvimex projects get a child, and only when the manifest file already exists;
        // every other project yields an empty array.
        val manifestOpt = MelvimexProject.fromProject(proj) map { apprProj =>
          if (apprProj.getManifest.exists)
            Array[Object](apprProj.getManifest)
          else
            Array[Object]()
        }
        manifestOpt getOrElse(Array[Object]())
      }
      case _ => {
        Array[Object]()
      }
    }
  }

  /**
   * Root elements follow the same rule as children, so an input project yields either its manifest
   * or nothing.
   */
  override def getElements(element: scala.Any): Array[Object] = getChildren(element)

  override def getParent(element: scala.Any): Object = {
    element match {
      case resource: IResource => {
        resource.getProject
      }
      // Anything that is not a resource gets null, meaning no parent can be given.
      case _ => null
    }
  }

  override def hasChildren(element: scala.Any): Boolean = {
    // A project for which fromProject gives no value reports false, as does any element that is
    // not a project.
    def hasChildren(proj: IProject) = MelvimexProject.fromProject(proj) map { apprProj =>
      apprProj.isConfigured
    } getOrElse(false)

    element match {
      case proj: IProject => hasChildren(proj)
      case _ => false
    }
  }
}
