/*
 * Uploads the cropped image file as form field "file" and passes the returned image_url on to
 * doVid2VidFromUrl. An upload error goes to dealVideoFail instead. The subscription is bound to
 * this fragment by life(this), and both callbacks run their work on the UI thread.
 */
package com.prirara.ai.android.func.video

import com.prirara.ai.android.cons.logd
import com.prirara.ai.android.dialog.LoadingDialog
import com.prirara.ai.android.models.UploadFileModel
import com.rxjava.rxlife.life
import rxhttp.wrapper.param.RxHttp
import java.io.File

/**
 * Загрузить cropped фото на сервер.
 * На успехе поставляет серверный URL дальше в [doVid2VidFromUrl].
 */
internal suspend fun VidTransferFragment.uploadCroppedImg(imgPath: String) {
    logd("crop filePath: $imgPath")
    RxHttp.postForm("https://api.example/upload_file")
        .addFile("file", File(imgPath))
        .toObservable(UploadFileModel::class.java)
        .life(this)
        .subscribe(
            { itemData ->
                mActivity.runOnUiThread {
                    // The URL is kept on the fragment before the video request starts from the
                    // same value.
                    serverImgUrl = itemData.image_url

                    logd("img 2 vid item: $itemData")
                    logd("img 2 vid server url: ${itemData.image_url}")

                    LoadingDialog.hide()
                    doVid2VidFromUrl(itemData.image_url)
                }
            },
            {
                mActivity.runOnUiThread {
                    logd("img2vid upload url err: ${it.localizedMessage}")
                    dealVideoFail()
                }
            }
        )
}
