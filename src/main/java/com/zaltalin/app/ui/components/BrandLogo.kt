/*
 * Draws the logo drawable as a square of the given size, 44 dp by default, with its corners
 * clipped to a 12 dp radius.
 */
package com.zaltalin.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zaltalin.app.R

/** The brand logo, clipped to rounded corners. */
@Composable
fun BrandLogo(size: Dp = 44.dp, modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain, and size is set before clip, so the corners
    // are cut from the sized bounds.
    Image(
        painter = painterResource(R.drawable.logo),
        contentDescription = "Acme logo",
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(12.dp))
    )
}
