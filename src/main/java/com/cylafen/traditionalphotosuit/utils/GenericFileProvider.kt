/*
 * Subclasses FileProvider without adding members, so it behaves as the library provider.
 */
package com.cylafen.traditionalphotosuit.utils

import androidx.core.content.FileProvider

class GenericFileProvider : FileProvider()
