package com.melvimex.devtools.eclipse.server

import org.eclipse.core.runtime.IStatus
import org.eclipse.core.runtime.Status
import org.eclipse.wst.server.core.model.RuntimeDelegate

class MelvimexRuntime extends RuntimeDelegate {
  override def validate(): IStatus = {
    // Validation always passes, whatever the runtime settings are.
    new Status(IStatus.OK, "MelvimexEclipsePlugIn", "Melvimex Runtime is OK")
  }
}
