package com.ixvolix.cargo.core

import java.io.File

/**
 * Explicit multipart part: the form-field name, the file, and its declared MIME type.
 */
data class UploadPart(val fieldName: String, val file: File, val mimeType: String = "image/jpeg")
