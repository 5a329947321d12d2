// Stand-in for the Eclipse IDE (not the real product): the one member of the CSS engine that
// ui.forms calls when a form shows a message; the widget keeps its CSS class name.
package org.eclipse.e4.ui.css.swt.dom

import org.eclipse.swt.widgets.Widget

object WidgetElement {
  def setCSSClass(widget: Widget, className: String): Unit = widget.setData("org.eclipse.e4.ui.css.CssClassName", className)
}
