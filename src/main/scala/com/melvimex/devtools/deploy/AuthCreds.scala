package com.melvimex.devtools.deploy

/**
 * What the portal needs to log a user in to one tenant; instanceId names the Melvimex server it
 * belongs to. Compared by value.
 */
case class AuthCreds(instanceId: String, username: String, password: String, tenantAlias: String)
