// Stand-in for the Eclipse IDE (not the real product): JDT's wizard banner, a blank placeholder.
package org.eclipse.jdt.internal.ui

import org.eclipse.jface.resource.ImageDescriptor

object JavaPluginImages {
  lazy val DESC_WIZBAN_ADD_LIBRARY: ImageDescriptor = org.eclipse.ui.Workbench.blankImage
}
