/*
 * Gives the navigator's manifest entry its icon, label and description, and returns null for every
 * element that isManifest rejects. The icon descriptor is registered once, when the provider is
 * built, in an image registry that dispose releases.
 */
package com.melvimex.devtools.eclipse.ui.navigator

import com.melvimex.devtools.eclipse.MelvimexProject
import org.eclipse.core.resources.IResource
import org.eclipse.jface.resource.{LocalResourceManager, JFaceResources, ImageRegistry, ImageDescriptor}
import org.eclipse.jface.viewers.LabelProvider
import org.eclipse.swt.graphics.Image
import org.eclipse.ui.navigator.IDescriptionProvider

class AppDescriptorLabelProvider extends LabelProvider with IDescriptionProvider {

  /**
   * The local manager wraps the shared JFace resources, and images it allocates for this registry
   * are freed when the registry is disposed.
   */
  val imageRegistry = new ImageRegistry(new LocalResourceManager(JFaceResources.getResources))
  imageRegistry.put("manifest", ImageDescriptor.createFromURL(this.getClass.getResource("/icons/melvimex_16x16.png")))

  override def dispose(): Unit = {
    // Releases the manifest icon with the registry before the base provider disposes its own
    // state.
    imageRegistry.dispose()
    super.dispose()
  }

  /**
   * Uses the same "manifest" key registered above; the registry creates the image from its
   * descriptor on first get.
   */
  override def getImage(element: scala.Any): Image = if (isManifest(element)) imageRegistry.get("manifest") else null

  override def getText(element: scala.Any): String = if (isManifest(element)) "Melvimex Manifest" else null

  override def getDescription(element: scala.Any): String =
    if (isManifest(element)) "Melvimex Deployment Manifest - specify service levels, features, securables,  etc" else null

  /**
   * Matches by file name only, so any resource in an Melvimex project named like the manifest
   * counts, whatever its folder.
   */
  private def isManifest(element: scala.Any): Boolean = {
    element match {
      case resource: IResource => {
        val proj = resource.getProject
        // A resource whose project is not a Melvimex project gives false.
        MelvimexProject.fromProject(proj) map { apprProj =>
          resource.getName == apprProj.getManifest.getName
        } getOrElse(false)
      }
      case _ => false
    }
  }
}
