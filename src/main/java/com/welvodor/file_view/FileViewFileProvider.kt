/*
 * Empty FileProvider subclass that adds nothing to androidx's content URI handling.
 */
package com.welvodor.file_view

import androidx.core.content.FileProvider

class FileViewFileProvider: FileProvider() {
}
