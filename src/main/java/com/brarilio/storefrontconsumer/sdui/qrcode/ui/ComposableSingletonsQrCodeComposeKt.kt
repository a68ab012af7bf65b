/*
 * Creates three composable lambda instances once, when the object initializes, and returns them
 * through getters so callers reuse them. Each wraps a block's INSTANCE under a fixed integer key,
 * and the cast to a Composer-and-Int function is unchecked.
 */
package com.brarilio.storefrontconsumer.sdui.qrcode.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Holds the shared composable lambda instances of the QR code UI, keyed by their compose keys.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$QrCodeComposeKt` {

    /**
     * Passes false as the tracked flag of composableLambdaInstance.
     */
    private var lambda_537976892: Function2<Composer, Int, Unit> = composableLambdaInstance(
        537976892,
        false,
        `ComposableSingletons$QrCodeComposeKt$lambda$537976892$1`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    private var lambda_1098659796: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1098659796,
        false,
        `ComposableSingletons$QrCodeComposeKt$lambda$1098659796$1`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * The key here is negative even though the field name drops the sign, and the matching getter
     * writes the sign as an underscore.
     */
    private var lambda_638513551: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -638513551,
        false,
        `ComposableSingletons$QrCodeComposeKt$1`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Nothing in this object reassigns these fields, so every getter call returns the same
     * instance.
     */
    public final fun `getLambda$1098659796$app_dennysRelease`(): Function2<Composer, Int, Unit> {
        return lambda_1098659796
    }

    public final fun `getLambda$537976892$app_dennysRelease`(): Function2<Composer, Int, Unit> {
        return lambda_537976892
    }

    public final fun `getLambda$_638513551$app_dennysRelease`(): Function2<Composer, Int, Unit> {
        return lambda_638513551
    }
}
