/*
 * Empty marker interface for the splash service; it declares no members.
 */
package com.velnonex.smartdict.splash

interface ISplashService
