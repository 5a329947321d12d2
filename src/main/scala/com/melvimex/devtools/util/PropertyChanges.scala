package com.melvimex.devtools.util

import java.beans.{
  PropertyChangeListener,
  PropertyChangeSupport
}

trait PropertyChanges {
  /**
   * Events carry the implementing object as their source.
   */
  val propertyChangeSupport = new PropertyChangeSupport(this)

  def addPropertyChangeListener(propertyName: String, listener: PropertyChangeListener) = {
    propertyChangeSupport.addPropertyChangeListener(propertyName, listener)
  }

  def removePropertyChangeListener(listener: PropertyChangeListener) = {
    propertyChangeSupport.removePropertyChangeListener(listener)
  }
  
  /**
   * No event fires when the old and new values are equal and non-null.
   */
  def firePropertyChange(propName: String, oldValue: Any, newValue: Any) = {
    propertyChangeSupport.firePropertyChange(propName, oldValue, newValue)
  }  
}
