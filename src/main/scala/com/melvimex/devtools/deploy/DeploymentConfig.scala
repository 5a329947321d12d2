package com.melvimex.devtools.deploy

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

/**
 * The deployment manifest of a Melvimex application, in its plainest form: nothing is required.
 */
class DeploymentConfig()

object DeploymentConfig {
  def toFile(config: DeploymentConfig, file: File): Unit = {
    Option(file.getAbsoluteFile.getParentFile).foreach(_.mkdirs())
    val xml =
      """<?xml version="1.0" encoding="UTF-8"?>
        |<deploymentConfig>
        |</deploymentConfig>
        |""".stripMargin
    Files.write(file.toPath, xml.getBytes(StandardCharsets.UTF_8))
  }
}
