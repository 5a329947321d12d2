package com.melvimex.devtools.deploy

/**
 * A portal call that could not be made or that the portal failed to answer.
 */
class DevPortalException(msg: String, cause: Throwable = null) extends RuntimeException(msg, cause)

/**
 * The portal refused the user name, the password or the tenant.
 */
class InvalidCredentialsException(msg: String) extends DevPortalException(msg)
