/*
 * Undoable operation that replaces a MelvimexServer's credentials and connection settings with
 * those held in a MelvimexInstanceConfig. execute first snapshots the server's current values into
 * oldConfig and then applies the new ones; undo writes the snapshot back, and redo simply runs
 * execute again.
 */
package com.melvimex.devtools.eclipse.server

import org.eclipse.core.commands.operations.AbstractOperation
import org.eclipse.core.runtime.IAdaptable
import org.eclipse.core.runtime.IProgressMonitor
import org.eclipse.core.runtime.IStatus
import org.eclipse.core.runtime.Status
import java.net.URL

class SaveServerAuthInfoCommand(val melvimexServer: MelvimexServer, val instanceConfig: MelvimexInstanceConfig) 
    extends AbstractOperation("Set Server Authentication Info") {
    
    /**
     * Stays null until execute runs, so undo needs a prior execute.
     */
    var oldConfig: MelvimexInstanceConfig = _
    
    override def execute(monitor: IProgressMonitor, info: IAdaptable): IStatus = {
      // The instance id comes from the server itself and is never written by execute or undo; if
      // the stored apps URL is malformed, new URL throws here before any setter has changed the
      // server.
      oldConfig = new MelvimexInstanceConfig(melvimexServer.getInstanceId, new URL(melvimexServer.getAppsUrl), 
          melvimexServer.getUsername, melvimexServer.getPassword, melvimexServer.getTenantAlias, melvimexServer.getAuthToken,
          melvimexServer.allowSelfSignedSsl())
      melvimexServer.setAuthToken(instanceConfig.authToken)
      melvimexServer.setUsername(instanceConfig.username)
      melvimexServer.setPassword(instanceConfig.password)
      melvimexServer.setTenantAlias(instanceConfig.tenantAlias)
      melvimexServer.allowSelfSignedSsl(instanceConfig.allowSelfSignedSsl)
      melvimexServer.setAppsUrl(instanceConfig.url.toString)
      return Status.OK_STATUS
    }
    
    override def undo(monitor: IProgressMonitor, info: IAdaptable): IStatus = {
      melvimexServer.setAuthToken(oldConfig.authToken)
      melvimexServer.setUsername(oldConfig.username)
      melvimexServer.setPassword(oldConfig.password)
      melvimexServer.setTenantAlias(oldConfig.tenantAlias)
      melvimexServer.allowSelfSignedSsl(oldConfig.allowSelfSignedSsl)
      melvimexServer.setAppsUrl(oldConfig.url.toString)
      return Status.OK_STATUS
    }
    
    override def redo(monitor: IProgressMonitor, info: IAdaptable): IStatus = this.execute(monitor, info)
}
