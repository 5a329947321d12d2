package com.melvimex.devtools.eclipse.server

import org.eclipse.core.runtime.IStatus
import org.eclipse.core.runtime.Status
import org.eclipse.wst.server.core.model.RuntimeDelegate

class MelvimexRuntime extends RuntimeDelegate {
  override def validate(): IStatus = {
    // Severity 0 is IStatus.OK, so validation always passes, whatever the runtime settings are.
    new Status(0, "MelvimexEclipsePlugIn", "Melvimex Runtime is OK")
  }
}
