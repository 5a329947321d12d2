// Stand-in for the Eclipse IDE (not the real product): WTP's data models, a property map whose
// provider gives the default operation.
package org.eclipse.wst.common.frameworks.datamodel

import org.eclipse.core.runtime.{IAdaptable, IProgressMonitor, IStatus}

trait IDataModelOperation {
  def execute(monitor: IProgressMonitor, info: IAdaptable): IStatus
}

trait IDataModelProvider {
  def getDefaultOperation(model: IDataModel): IDataModelOperation
}

class IDataModel(provider: IDataModelProvider) {
  private var properties = Map[String, Any]()
  def setProperty(name: String, value: Any): Unit = properties += name -> value
  def setBooleanProperty(name: String, value: Boolean): Unit = properties += name -> value
  /**
   * An unset property gives null here; WTP's data model asks its provider for the default value.
   */
  def getProperty(name: String): Any = properties.getOrElse(name, null)
  def getBooleanProperty(name: String): Boolean = properties.get(name).contains(true)
  def getStringProperty(name: String): String = Option(getProperty(name)).map(_.toString).orNull
  def getDefaultOperation(): IDataModelOperation = provider.getDefaultOperation(this)
}

object DataModelFactory {
  def createDataModel(provider: IDataModelProvider): IDataModel = new IDataModel(provider)
}
