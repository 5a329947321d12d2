package com.melvimex.devtools.eclipse.ui.project

import com.melvimex.devtools.eclipse.MelvimexProject
import org.eclipse.core.resources.IProject
import org.eclipse.core.runtime.IAdapterFactory

class MelvimexProjectAdapterFactory extends IAdapterFactory {
  override def getAdapterList(): Array[Class[_]] = Array(classOf[MelvimexProject])

  override def getAdapter[T](adaptableObject: Any, adapterType: Class[T]): T = {
    val adapted:Any = adaptableObject match {
      // Only projects that carry the nature are adapted, and each call builds a new
      // MelvimexProject. Anything else yields null, meaning no adapter.
      case pr:IProject if adapterType == classOf[MelvimexProject] && pr.hasNature(MelvimexNature.NATURE_ID) ⇒
        val proj = new MelvimexProject(pr)
        if (!proj.isConfigured) {
          // project is not configured yet
        }
        proj
      case _ ⇒ null
    }
    adapted.asInstanceOf[T]
  }
}
