package com.melvimex.devtools.eclipse.server

import org.eclipse.core.expressions.PropertyTester
import org.eclipse.wst.server.core.IServerAttributes

class ConfigurationPropertyTester() extends PropertyTester {
  /**
   * Returns true only for an authenticated Melvimex server. A wrong receiver type, a missing
   * adapter or any thrown error gives false.
   */
  override def test(receiver: Object, property: String, args: Array[Object], expectedValue: Object): Boolean = {
    try {
      val server = receiver.asInstanceOf[IServerAttributes]
      val apprServer = server.loadAdapter(classOf[MelvimexServer], null).asInstanceOf[MelvimexServer]
      return (apprServer ne null) && apprServer.isAuthenticated
    } catch {
      case ex: Throwable => return false
    }
  }
}
