package ru.minolia.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ru.minolia.app.R

/**
 * Each lambda is stored once in an object, so every use passes the same instance.
 */
internal object ComposableSingletons {
    internal object DomainRoutingRulesSectionKt {
        internal val domainNameLabel: @Composable () -> Unit = { -> Text(stringResource(R.string.routing_domain_name)) }

        internal val exampleDomainLabel: @Composable () -> Unit = { -> Text("4pda.to") }

        internal val addRuleLabel: @Composable RowScope.() -> Unit = { -> Text(stringResource(R.string.routing_domain_add)) }

        internal val removeRuleLabel: @Composable RowScope.() -> Unit = { -> Text(stringResource(R.string.routing_rule_remove)) }
    }

    internal object LimHomeKt {
        internal val emptyContentA: @Composable () -> Unit = { -> }

        internal val emptyContentB: @Composable () -> Unit = { -> }

        // Power symbol: an open ring with a vertical bar through the gap at the top
        internal val buttonIconWithCanvas: @Composable RowScope.() -> Unit = { -> Canvas(modifier = Modifier.size(54.dp)) { val stroke = 4.dp.toPx()
            // Angles run clockwise from 3 o'clock, so the arc goes from -48° to 228°, leaving an
            // 84° gap centred on 270°, straight up. The box spans 0.14–0.86 wide and 0.18–0.90
            // high, which centres the ring horizontally.
            drawArc(
                color = Color.White,
                startAngle = -48f,
                sweepAngle = 276f,
                useCenter = false,
                topLeft = Offset(size.width * 0.14f, size.height * 0.18f),
                size = Size(size.width * 0.72f, size.height * 0.72f),
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
            // x at half width matches the ring's centre. The bar runs from 0.05, above the ring's
            // top at 0.18, down to 0.48, just short of its centre at 0.54.
            drawLine(
                color = Color.White,
                start = Offset(size.width / 2, size.height * 0.05f),
                end = Offset(size.width / 2, size.height * 0.48f),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            ) } }

        internal val homeDetailsTextButtonLabel: @Composable RowScope.() -> Unit = { -> Text(stringResource(R.string.home_details)) }

        internal val homeDetailsTextButtonLabelAlt: @Composable RowScope.() -> Unit = { -> Text(stringResource(R.string.home_details)) }
    }
}
