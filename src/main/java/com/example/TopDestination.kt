package com.example

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Navigation target whose label is a string resource id, with separate icons for selected and
 * unselected states.
 */
private data class TopDestination(
    val route: String,
    val labelRes: Int,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
)
