// Stand-in for the Eclipse IDE (not the real product): JDT's launch configuration delegate base.
package org.eclipse.jdt.launching

import org.eclipse.core.runtime.IProgressMonitor
import org.eclipse.debug.core.{ILaunch, ILaunchConfiguration}

abstract class AbstractJavaLaunchConfigurationDelegate {
  def launch(configuration: ILaunchConfiguration, mode: String, launch: ILaunch, monitor: IProgressMonitor): Unit
}
