package com.prirara.ai.android.func.video

import java.util.function.Consumer

/**
 * Consumer для Boolean-результата: передаёт значение вместе с сохранённой строкой
 * в `handleResult` фрагмента.
 */
internal class VidTransferBoolConsumer(
    private val fragment: VidTransferFragment,
    private val value: String
) : Consumer<Boolean> {
    /**
     * Pairs the string captured at construction with each Boolean result.
     */
    override fun accept(it: Boolean) {
        fragment.handleResult(value, it)
    }
}
