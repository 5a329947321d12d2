// Stand-in for the Eclipse IDE (not the real product): the base of property testers that menu
// expressions call.
package org.eclipse.core.expressions

abstract class PropertyTester {
  def test(receiver: Object, property: String, args: Array[Object], expectedValue: Object): Boolean
}
