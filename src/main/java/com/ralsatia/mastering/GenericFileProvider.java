/*
 * Registers a FileProvider subclass that adds no behaviour of its own.
 */
package com.ralsatia.mastering;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider
{
}
