// Stand-in for the Eclipse IDE (not the real product): the launch types of the debug framework.
package org.eclipse.debug.core

trait ILaunchConfiguration { def getName(): String }
trait ILaunch
