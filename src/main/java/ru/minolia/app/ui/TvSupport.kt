/*
 * Compose helpers for television screens: detecting a TV device, a focus ring that enlarges and
 * outlines the focused element, and drawing a QR code on a white canvas. The ring depends on
 * LocalIsTv, which defaults to false, so it stays inert unless an ancestor provides true.
 */
package ru.minolia.app.ui

import android.content.res.Configuration
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.minolia.app.core.QrCode

/**
 * A static local recomposes everything below its provider when the value changes, which suits a
 * flag fixed for the screen.
 */
val LocalIsTv = staticCompositionLocalOf { false }

private val TvFocusRingColor = Color(0xFFF5F8FF)

/**
 * Masks uiMode to its type bits so night-mode bits in the same field do not affect the check.
 */
@Composable
fun isTvDevice(): Boolean =
    with(LocalConfiguration.current) { uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION }

fun Modifier.tvFocusRing(shape: Shape = RoundedCornerShape(18.dp)): Modifier = composed {
    // Off TV the modifier adds nothing, so no focus state or animation is created.
    if (!LocalIsTv.current) return@composed Modifier
    var focused by remember { mutableStateOf(false) }
    // Scale eases between 1 and 1.08; a 100 dp card looks about 108 dp wide, but its layout size
    // is unchanged.
    val scale by animateFloatAsState(if (focused) 1.08f else 1f, label = "tvFocusScale")
    // The border comes after graphicsLayer, so it is scaled with the content; hasFocus also counts
    // focus held by a child.
    Modifier
        .onFocusChanged { focused = it.hasFocus }
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .border(
            width = if (focused) 4.dp else 0.dp,
            color = if (focused) TvFocusRingColor else Color.Transparent,
            shape = shape,
        )
}

@Composable
fun QrImage(text: String, modifier: Modifier = Modifier) {
    // Модель QR кэшируется по тексту; если кодирование не удалось, ничего не рисуется.
    val code = remember(text) { QrCode.encode(text) } ?: return
    // Ширина тихой зоны вокруг кода, в модулях.
    val quiet = 4
    Canvas(
        modifier.background(Color.White).semantics { contentDescription = "QR-код для телефона" },
    ) {
        val modulesWithQuiet = code.size + quiet * 2
        // minDimension keeps cells square and fits the code to the shorter side; for example, 21
        // modules plus 8 quiet cells on 290 px gives 10 px cells.
        val cell = size.minDimension / modulesWithQuiet
        for (y in 0 until code.size)
            for (x in 0 until code.size)
                if (code.isDark(x, y))
                    // The extra half pixel makes neighbouring dark cells overlap, hiding hairline
                    // gaps from rounding.
                    drawRect(
                        color = Color.Black,
                        topLeft = Offset((x + quiet) * cell, (y + quiet) * cell),
                        size = Size(cell + 0.5f, cell + 0.5f),
                    )
    }
}
