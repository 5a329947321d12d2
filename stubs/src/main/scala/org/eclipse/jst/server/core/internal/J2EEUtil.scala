// Stand-in for the Eclipse IDE (not the real product): the web modules that contain a module. The
// stand-in's web modules contain no other modules, so there are none.
package org.eclipse.jst.server.core.internal

import org.eclipse.core.runtime.IProgressMonitor
import org.eclipse.wst.server.core.IModule

object J2EEUtil {
  def getWebModules(module: IModule, monitor: IProgressMonitor): Array[IModule] = Array()
}
