/*
 * Lists the app's four top-level destinations and pairs each route key with the label text and
 * outlined icon shown for it.
 */
package com.zaltalin.app.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Article
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Quiz
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order fixes the order of entries(), which runs Blogs, Exam, SmartWay and then
 * Identity.
 */
enum class AppDest(val route: String, val label: String, val icon: ImageVector) {
    /**
     * The auto-mirrored article icon flips horizontally in right-to-left layouts, while the other
     * three icons do not.
     */
    Blogs("blogs", "Blogs", Icons.AutoMirrored.Outlined.Article),
    Exam("exam", "Exam", Icons.Outlined.Quiz),
    SmartWay("smartway", "SmartWay", Icons.Outlined.ChatBubbleOutline),
    Identity("identity", "Identity", Icons.Outlined.Person);
}
