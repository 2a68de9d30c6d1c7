package com.zaltalin.app.ui.screens

// ---------------------------------------------------------------------------
//  Mode / slot enums
// ---------------------------------------------------------------------------
private enum class ImageSlot { Front, Back }
