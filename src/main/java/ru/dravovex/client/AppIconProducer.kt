/*
 * Fills a Compose produceState slot with whatever icon returns for the item's package, as a
 * suspend step.
 */
package ru.dravovex.client

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap

internal class AppIconProducer(
    private val context: Context,
    private val item: AppItem,
) {
    suspend operator fun invoke(scope: ProduceStateScope<ImageBitmap?>) {
        scope.value = icon(context, item.pkg)
    }
}
