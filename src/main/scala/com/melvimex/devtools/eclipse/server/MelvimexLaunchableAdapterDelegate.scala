/*
 * Adapter for the server tools' launchable extension, which maps a server and module artifact to a
 * launchable object.
 */
package com.melvimex.devtools.eclipse.server

import org.eclipse.core.runtime.CoreException
import org.eclipse.wst.server.core.model.LaunchableAdapterDelegate
import org.eclipse.wst.server.core.{IModuleArtifact, IServer}

class MelvimexLaunchableAdapterDelegate extends LaunchableAdapterDelegate {
  @throws(classOf[CoreException])
  override def getLaunchable(server: IServer, moduleArtifact: IModuleArtifact): Object = {
    // Null for every server and artifact: nothing is offered to launch.
    return null
  }
}
