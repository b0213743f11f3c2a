package com.solmerix.mapgame.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.solmerix.mapgame.R

internal object `ComposableSingletons$GuessResultsSheetKt` {
    internal val `lambda$495202359`: Function2<Composer, Int, Unit> = composableLambdaInstance(495202359, false, @Composable {
        // The fixed white tint overrides the surrounding content colour, so the icon stays white
        // whatever it sits in.
        Icon(
            painter = painterResource(R.drawable.info_white),
            contentDescription = "Information",
            modifier = Modifier.size(16.dp),
            tint = Color.White
        )
    })

    /**
     * Uses the same 16 dp size and white tint as the info icon so the two match. The RowScope
     * receiver is unused.
     */
    internal val `lambda$877037555`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(877037555, false, @Composable { _: RowScope ->
        Icon(
            painter = painterResource(R.drawable.question),
            contentDescription = "Check guess points explanation",
            modifier = Modifier.size(16.dp),
            tint = Color.White
        )
    })
}
