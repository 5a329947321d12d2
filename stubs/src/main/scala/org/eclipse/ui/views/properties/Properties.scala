// Stand-in for the Eclipse IDE (not the real product): property sources and descriptors of the
// Properties view.
package org.eclipse.ui.views.properties

trait IPropertyDescriptor {
  def getId(): AnyRef
  def getDisplayName(): String
}

class PropertyDescriptor(id: AnyRef, displayName: String) extends IPropertyDescriptor {
  def getId(): AnyRef = id
  def getDisplayName(): String = displayName
}

trait IPropertySource {
  def getEditableValue(): Object
  def getPropertyDescriptors(): Array[IPropertyDescriptor]
  def getPropertyValue(id: Any): Object
  def isPropertySet(id: Any): Boolean
  def resetPropertyValue(id: Any): Unit
  def setPropertyValue(id: Any, value: Any): Unit
}
