/*
 * Registers a launch delegate with Eclipse's Java launching framework. Its launch override returns
 * at once, without reading the configuration, adding processes to the launch or reporting
 * progress.
 */
package com.melvimex.devtools.eclipse.server

import org.eclipse.core.runtime.CoreException
import org.eclipse.core.runtime.IProgressMonitor
import org.eclipse.debug.core.ILaunch
import org.eclipse.debug.core.ILaunchConfiguration
import org.eclipse.jdt.launching._

class MelvimexLaunchConfigurationDelegate extends AbstractJavaLaunchConfigurationDelegate {
  @throws(classOf[CoreException])
  override def launch(launchConfig: ILaunchConfiguration, arg1: String, launch: ILaunch, progMon: IProgressMonitor): Unit = {

  }
}
