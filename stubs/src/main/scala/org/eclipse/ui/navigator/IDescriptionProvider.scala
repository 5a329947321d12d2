// Stand-in for the Eclipse IDE (not the real product): the common navigator's description provider.
package org.eclipse.ui.navigator

trait IDescriptionProvider { def getDescription(element: Any): String }
