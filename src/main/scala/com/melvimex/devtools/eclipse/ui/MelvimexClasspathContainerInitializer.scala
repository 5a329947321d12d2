/*
 * Puts the guest-app API library on a Java project's build path as a JDT classpath container. The
 * initializer needs two things: the Melvimex project for the Java project, and the library jar
 * path. When both resolve and the project uses the guest API, it installs a
 * MelvimexClasspathContainer holding jar and javadoc pairs. JDT later asks that container for
 * entries, and each pair becomes one library entry. If the javadoc path is missing, that entry
 * only lacks its javadoc attribute.
 */
package com.melvimex.devtools.eclipse.ui

import com.melvimex.devtools.eclipse.MelvimexPlugin
import org.eclipse.jdt.core.ClasspathContainerInitializer
import org.eclipse.core.runtime.IPath
import org.eclipse.jdt.core.IJavaProject
import org.eclipse.jdt.core.IClasspathContainer
import org.eclipse.jdt.core.IClasspathEntry
import org.eclipse.jdt.core.JavaCore
import org.eclipse.jdt.core.IClasspathAttribute
import com.melvimex.devtools.eclipse.MelvimexProject
import com.melvimex.LogWriter

class MelvimexClasspathContainerInitializer extends ClasspathContainerInitializer with LogWriter {
   override def initialize(containerPath: IPath, javaProject: IJavaProject) : Unit = {
 		logger.debug(s"Classpath container initialize called for project path ${containerPath} and java project ${javaProject}")
      val bundlePath = MelvimexPlugin.getMelvimexLibraryPath("guestapp-api")
      val melvimexProj = MelvimexProject.fromProject(javaProject.getProject())
      
      // Nothing is set unless both the Melvimex project and the library jar path resolve. A
      // missing javadoc only drops the javadoc attribute.
      for {
          apprProj <- melvimexProj
          jarPath <- bundlePath
      } {
          val javadocPath = MelvimexPlugin.getMelvimexLibraryPath("guestapp-api", Some("javadoc"))
          
          // When the project does not use the guest API, no container is set for this path.
          if(apprProj.usesGuestApi) {
	          logger.debug(s"Adding guest app API jar ${jarPath} to java project ${javaProject}")
	          // The project and container arrays run in parallel, so the single project gets the
	          // container at the same index. The null argument is the progress monitor.
	          JavaCore.setClasspathContainer(containerPath, Array(javaProject), Array(new MelvimexClasspathContainer(containerPath, Array((jarPath, javadocPath)))), null)
          }
          else
          	logger.debug(s"No classpath entries added, application doesn't use guest app API ${javaProject}")
      }
	}
}

/**
 * Holds an immutable list of jar and optional javadoc pairs, and hands them to JDT as library
 * entries in the same order.
 */
class MelvimexClasspathContainer(containerPath: IPath, jarPaths: Array[(IPath, Option[IPath])]) extends IClasspathContainer {
   def getClasspathEntries() : Array[IClasspathEntry] = {
        jarPaths.map(_ match { case (jarPath, javadocPath) => {
            // A javadoc archive is given as a jar URL to its root. For example, /lib/doc.jar
            // becomes jar:file:/lib/doc.jar!/. With no javadoc, the entry gets an empty attribute
            // array.
            val javadocAttrs = javadocPath.map( (jp) => Array(JavaCore.newClasspathAttribute(IClasspathAttribute.JAVADOC_LOCATION_ATTRIBUTE_NAME, s"jar:${jp.toFile().toURI().toString()}!/")) ).getOrElse(Array.empty[IClasspathAttribute])
            // The source attachment path and root and the access rules are all null. The entry is
            // not exported.
            JavaCore.newLibraryEntry(jarPath, null, null, null, javadocAttrs, false)
        }})
    }
    def getDescription() = "Melvimex Libraries"
    def getKind() = IClasspathContainer.K_SYSTEM
    def getPath() = containerPath
}
