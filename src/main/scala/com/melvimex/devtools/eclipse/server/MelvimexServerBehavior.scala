/*
 * Server behaviour delegate whose stop override returns without changing any state.
 */
package com.melvimex.devtools.eclipse.server

import org.eclipse.wst.server.core.model.ServerBehaviourDelegate

class MelvimexServerBehavior extends ServerBehaviourDelegate {

  override def stop(force: Boolean) {

  }

}
