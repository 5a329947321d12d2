/*
 * Answers Eclipse property tests about the project behind the current selection. test first
 * reduces the receiver to an IProject, then, by property name, reads the project's Melvimex
 * settings and, for stage and debugging, its server instance and version. The value found is
 * compared with the expected value, and any empty lookup, wrong expected-value type, unknown
 * property or thrown error gives false.
 */
package com.melvimex.devtools.eclipse

import org.eclipse.core.expressions.PropertyTester
import org.eclipse.core.resources.IProject
import org.eclipse.core.resources.IResource
import com.melvimex.devtools.eclipse.server.MelvimexServer

object ProjectVersionPropertyTester {
  
  /**
   * Property names matched literally in test; any other name falls to the last case and yields
   * false.
   */
  val PROP_STAGE = "stage"
  val PROP_CONFIGURED = "configured"
  val PROP_DEBUGGING = "debugging"
  
}

class ProjectVersionPropertyTester extends PropertyTester {

  override def test(receiver: Object, property: String, args: Array[Object], expectedValue: Object): Boolean = {
    try {
      // The receiver is either a Java selection list or a single-element Scala list
      val projectOpt = receiver match {
        // Only the first element of a non-empty Java list is used; a non-project resource maps to
        // its owning project, so a selected file tests the project containing it.
        case lst : java.util.List[_] if !lst.isEmpty => lst.get(0) match {
          case prj: IProject => Option(prj)
          case res: IResource => Option(res.getProject)
          case _ => None
        }
        // Scala lists match only with exactly one element; longer lists give None.
        case (prj: IProject) :: Nil => Option(prj)
        case (res: IResource) :: Nil => Option(res.getProject)
        case _ => None
      }

      property match {
        case ProjectVersionPropertyTester.PROP_STAGE =>
          expectedValue match 
            {
              case text: String => 
                (for {
                  project <- projectOpt
                  apprProj <- MelvimexProject.fromProject(project)
                  apprCloud <- MelvimexServer.getMelvimexInstance(apprProj.getCloudId)
                  appVer <- apprCloud.withVersionResource { versionResource =>
                    versionResource.get(apprProj.getAlias, apprProj.getVersionAlias)
                  }
                } yield appVer.stage.toString == text).getOrElse(false)
              case _ => false
            }
        case ProjectVersionPropertyTester.PROP_DEBUGGING =>
          expectedValue match
          {
            case expect: java.lang.Boolean =>
              (for {
                project <- projectOpt
                apprProj <- MelvimexProject.fromProject(project)
                apprCloud <- MelvimexServer.getMelvimexInstance(apprProj.getCloudId)
                debugMode <- apprCloud.withVersionResource { versionResource =>
                  versionResource.inDebugMode(apprProj.getAlias, apprProj.getVersionAlias)
                }
              } yield debugMode == expect).getOrElse(false)
            case _ => false
          }
        // Reads only the project settings and contacts no server instance.
        case ProjectVersionPropertyTester.PROP_CONFIGURED =>
          expectedValue match {
            case expect: java.lang.Boolean =>
              (for {
                project <- projectOpt
                apprProj <- MelvimexProject.fromProject(project)
              } yield apprProj.isConfigured == expect).getOrElse(false)
            case _ => false
          }
        case other : Any =>
          false
      }
    } catch {
      case ex : Throwable => false 
    }
  }

}
