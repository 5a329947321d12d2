package com.melvimex.devtools.messages

/**
 * The stage of an application version on the Melvimex cloud; toString is the stage's name.
 */
sealed trait VersionStage

object VersionStage {
  case object Definition extends VersionStage
  case object Sandbox extends VersionStage
  case object Published extends VersionStage
  case object Archived extends VersionStage
  case object Promoting extends VersionStage

  final val All: List[VersionStage] = List(Definition, Sandbox, Published, Archived, Promoting)

  def fromName(name: String): VersionStage = All.find(_.toString == name).getOrElse(
    throw new IllegalArgumentException(s"Unknown version stage $name"))
}

case class StatusMessage(severity: String, message: String)

/**
 * One checked part of a portal report, with the messages of its check.
 */
case class ReportSection(name: String, success: Boolean, messages: List[StatusMessage])

case class ReportCard(success: Boolean, sections: List[ReportSection])

/**
 * applicationRef is the alias of the application the version belongs to.
 */
case class AppVersion(alias: String, stage: VersionStage, url: String, applicationRef: String)

case class App(name: String, alias: String, description: String, databaseModelType: String,
               userInterfaceType: String, pipelineMode: String, applicationServices: List[String],
               currentVersion: AppVersion)
