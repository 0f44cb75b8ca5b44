/*
 * Server answer carrying the address of an uploaded image.
 */
package com.prirara.ai.android.models

data class UploadFileModel(var image_url: String = "")
