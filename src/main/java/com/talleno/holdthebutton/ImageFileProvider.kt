/*
 * FileProvider that reports every served URI as a JPEG image.
 */
package com.talleno.holdthebutton

import android.net.Uri
import android.support.v4.content.FileProvider

class ImageFileProvider : FileProvider() {
    override fun getType(uri: Uri): String {
        return "image/jpeg"
    }
}
