package com.melvimex.devtools.eclipse.server

import org.eclipse.core.resources.IProject
import org.eclipse.jst.server.core.RuntimeClasspathProviderDelegate
import org.eclipse.wst.server.core.IRuntime
import org.eclipse.jdt.core.IClasspathEntry
import com.melvimex.devtools.eclipse.MelvimexProject
import org.eclipse.jdt.core.JavaCore
import org.eclipse.core.runtime.Path

// classpath provider for melvimex server runtime
class MelvimexRuntimeClasspathProvider extends RuntimeClasspathProviderDelegate {
    /**
     * Never returns null. A project that is not an Melvimex project, or does not use the guest
     * API, gets an empty array.
     */
    override def resolveClasspathContainer(project: IProject, runtime: IRuntime): Array[IClasspathEntry] = {
      // we'll set up the classpath for this project according to the API we need to use
      val cpContainer = for (apprProject <- MelvimexProject.fromProject(project)) yield {
        if (apprProject.usesGuestApi) {
          // The guest API entries come from the classpath container registered under this id.
          val guestAppContainer = JavaCore.getClasspathContainer(new Path("com.melvimex.devtools.eclipse.classpath.library"), JavaCore.create(project));
          guestAppContainer.getClasspathEntries()
        } else Array[IClasspathEntry]()
      }
      cpContainer.getOrElse(Array[IClasspathEntry]())
    }
}
