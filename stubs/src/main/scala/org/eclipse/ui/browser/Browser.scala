// Stand-in for the Eclipse IDE (not the real product): the workbench's browser support.
package org.eclipse.ui.browser

import java.net.URL

trait IWebBrowser { def openURL(url: URL): Unit }
trait IWorkbenchBrowserSupport { def createBrowser(browserId: String): IWebBrowser }
