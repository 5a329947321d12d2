/*
 * Mixin that gives its class bound-property listeners through one PropertyChangeSupport, whose
 * event source is the mixing object; listeners register per property name and are notified by
 * firePropertyChange.
 */
package com.melvimex.devtools.util

import java.beans.{
  PropertyChangeListener,
  PropertyChangeListenerProxy,
  PropertyChangeSupport
}

trait PropertyChanges {
  val propertyChangeSupport = new PropertyChangeSupport(this)

  def addPropertyChangeListener(propertyName: String, listener: PropertyChangeListener) = {
    propertyChangeSupport.addPropertyChangeListener(propertyName, listener)
  }

  /**
   * Removes the listener, also where it was added for a property name.
   */
  def removePropertyChangeListener(listener: PropertyChangeListener) = {
    propertyChangeSupport.removePropertyChangeListener(listener)
    // Named listeners are stored wrapped in PropertyChangeListenerProxy, which the plain removal
    // above misses, so each proxy wrapping this listener is removed too.
    propertyChangeSupport.getPropertyChangeListeners.foreach {
      case named: PropertyChangeListenerProxy if named.getListener == listener => propertyChangeSupport.removePropertyChangeListener(named)
      case _ =>
    }
  }
  
  def firePropertyChange(propName: String, oldValue: Any, newValue: Any) = {
    propertyChangeSupport.firePropertyChange(propName, oldValue, newValue)
  }  
}
