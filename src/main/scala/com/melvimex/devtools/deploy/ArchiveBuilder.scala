package com.melvimex.devtools.deploy

import java.io.{File, FileOutputStream}
import java.nio.file.Files
import java.util.zip.{ZipEntry, ZipOutputStream}

import com.melvimex.LogWriter

/**
 * Builds the Melvimex archive: the manifest (under its own name), the war (as <appAlias>.war), and
 * the files of the scripts and external-resources folders under dbScripts/ and externalResources/.
 */
class ArchiveBuilder(appAlias: String, manifest: File, war: File, scriptsDir: Option[File],
                     externalResourcesDir: Option[File]) extends LogWriter {

  def build(zip: File): Unit = {
    logger.debug(s"Building Melvimex archive $zip for $appAlias")
    val out = new ZipOutputStream(new FileOutputStream(zip))
    try {
      add(out, manifest.getName, manifest)
      add(out, s"$appAlias.war", war)
      scriptsDir.foreach(addFolder(out, "dbScripts", _))
      externalResourcesDir.foreach(addFolder(out, "externalResources", _))
    } finally {
      out.close()
    }
  }

  private def addFolder(out: ZipOutputStream, prefix: String, dir: File): Unit = {
    // A missing folder lists as null and adds nothing.
    Option(dir.listFiles).getOrElse(Array.empty[File]).sortBy(_.getName).foreach { f =>
      if (f.isDirectory) addFolder(out, s"$prefix/${f.getName}", f)
      else add(out, s"$prefix/${f.getName}", f)
    }
  }

  private def add(out: ZipOutputStream, name: String, file: File): Unit = {
    out.putNextEntry(new ZipEntry(name))
    Files.copy(file.toPath, out)
    out.closeEntry()
  }
}
