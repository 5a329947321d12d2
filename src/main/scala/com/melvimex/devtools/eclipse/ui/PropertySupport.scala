/*
 * Shows App and MelvimexApp objects in the Eclipse Properties view as read-only property sheets.
 * The adapter factory wraps either type in its own IPropertySource. Each source lists descriptors
 * keyed by identity objects from its companion object. getPropertyValue maps those same keys back
 * to fields of the wrapped app. The sources never store, edit or reset a value.
 */
package com.melvimex.devtools.eclipse.ui

import org.eclipse.ui.views.properties.PropertyDescriptor
import org.eclipse.ui.views.properties.IPropertySource
import org.eclipse.ui.views.properties.IPropertyDescriptor
import com.melvimex.devtools.messages.App
import org.eclipse.core.runtime.IAdapterFactory
import com.melvimex.devtools.eclipse.server.MelvimexApp

class AppAdapterFactory extends IAdapterFactory {
  override def getAdapterList(): Array[Class[_]] = Array[Class[_]](classOf[IPropertySource])
  /**
   * The requested class is not inspected; the choice rests only on the object's runtime type. App
   * is tested first, and any other object gives null. The cast to T is erased, so it does not
   * check the result.
   */
  def getAdapter[T](o : Any, clz : Class[T]) : T = (clz match {
    case c if(o.isInstanceOf[App]) => new AppPropertySource(o.asInstanceOf[App])
    case c if(o.isInstanceOf[MelvimexApp]) => new MelvimexAppPropertySource(o.asInstanceOf[MelvimexApp])
    case _ => null
  }).asInstanceOf[T]
}

class MelvimexAppPropertySource(val apprApp: MelvimexApp) extends IPropertySource {
  override def getPropertyDescriptors(): Array[IPropertyDescriptor] = {
    Array(
        new PropertyDescriptor(MelvimexAppPropertySource.APP_ALIAS, "Alias"),
        new PropertyDescriptor(MelvimexAppPropertySource.VER_ALIAS, "Version Alias"),
        new PropertyDescriptor(MelvimexAppPropertySource.STAGE, "Stage")
    )
  }

  override def getPropertyValue(id: Any): Object = {
    import MelvimexAppPropertySource._
    // Upper-case names here are stable identifier patterns compared with ==, so only the exact key
    // objects match. Any other id throws a MatchError.
    id match {
      case APP_ALIAS => apprApp.appAlias
      case VER_ALIAS => apprApp.versionAlias
      case STAGE => apprApp.stageName
    }
  }

  def getEditableValue(): Object = null
  /**
   * A property counts as set only when its value is non-null. For example, a null stageName makes
   * STAGE unset.
   */
  def isPropertySet(id: Any) = getPropertyValue(id) != null
  /**
   * Reset and set do nothing, which keeps the sheet read-only.
   */
  def resetPropertyValue(id: Any): Unit = {}
  def setPropertyValue(id: Any, value: Any): Unit = {}
}

class AppPropertySource(val app: App) extends IPropertySource {
  override def getPropertyDescriptors(): Array[IPropertyDescriptor] = {
    Array(
        new PropertyDescriptor(AppPropertySource.NAME, "Name"),
        new PropertyDescriptor(AppPropertySource.ALIAS, "Alias"),
        new PropertyDescriptor(AppPropertySource.DESC, "Description"),
        new PropertyDescriptor(AppPropertySource.DB_MODEL_TYPE, "DB Model Type"),
        new PropertyDescriptor(AppPropertySource.UI_TYPE, "UI Type"),
        new PropertyDescriptor(AppPropertySource.PIPELINE_MODE, "Pipeline Mode"),
        new PropertyDescriptor(AppPropertySource.APP_SERVICES, "Application Services"),
        new PropertyDescriptor(AppPropertySource.CURR_VERSION, "Current Version")
    )
  }

  override def getPropertyValue(id: Any): Object = {
    import AppPropertySource._
    // Matches by key identity as above. An id from another source, or any unknown id, throws a
    // MatchError.
    id match {
      case NAME => app.name
      case ALIAS => app.alias
      case DESC => app.description
      case DB_MODEL_TYPE => app.databaseModelType
      case UI_TYPE => app.userInterfaceType
      case PIPELINE_MODE => app.pipelineMode
      case APP_SERVICES => app.applicationServices
      case CURR_VERSION => app.currentVersion
    }
  }

  def getEditableValue(): Object = null
  /**
   * As in the other source, a null field value reads as unset.
   */
  def isPropertySet(id: Any) = getPropertyValue(id) != null
  def resetPropertyValue(id: Any): Unit = {}
  def setPropertyValue(id: Any, value: Any): Unit = {}
}

// Unique identity keys for the property descriptors
object MelvimexAppPropertySource {
  /**
   * Each key is a distinct new Object, so keys can never be equal to one another or to outside
   * values.
   */
  val APP_ALIAS: Object = new Object()
  val VER_ALIAS: Object = new Object()
  val STAGE : Object = new Object()
}

object AppPropertySource {
  /**
   * These are identity keys for the App descriptors. They are separate from
   * MelvimexAppPropertySource's keys, so the two sources' ids never collide.
   */
  val NAME: Object = new Object()
  val ALIAS: Object = new Object()
  val DESC: Object = new Object()
  val DB_MODEL_TYPE: Object = new Object()
  val UI_TYPE: Object = new Object()
  val PIPELINE_MODE: Object = new Object()
  val APP_SERVICES: Object = new Object()
  val CURR_VERSION: Object = new Object()
}
