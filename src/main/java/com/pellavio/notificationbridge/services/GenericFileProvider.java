/*
 * Empty FileProvider subclass that gives this package its own provider class name.
 */
package com.pellavio.notificationbridge.services;

import androidx.core.content.FileProvider;

public final class GenericFileProvider extends FileProvider {}
