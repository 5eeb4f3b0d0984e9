/*
 * Exposes one shared ISplashService instance with no members of its own.
 */
package com.velnonex.smartdict.splash

object SplashServiceImpl : ISplashService
