package com.solmerix.mapgame.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.painterResource
import com.solmerix.mapgame.R

internal object `ComposableSingletons$GameScreenKt` {
    /**
     * Takes no parameters and holds no state, so one instance serves every place the potion image
     * appears.
     */
    internal val `lambda$2113311134`: Function2<Composer, Int, Unit> = composableLambdaInstance(2113311134, false, @Composable {
        Image(
            painter = painterResource(R.drawable.potion),
            contentDescription = "Potion"
        )
    })
}
