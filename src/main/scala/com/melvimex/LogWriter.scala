package com.melvimex

import org.slf4j.{Logger, LoggerFactory}

/**
 * Gives its mixer a logger named after the mixing class.
 */
trait LogWriter {
  @transient
  protected lazy val logger: Logger = LoggerFactory.getLogger(getClass)
}
