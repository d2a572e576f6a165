package net.fenbezo.app.ui

import android.content.Context
import android.graphics.Typeface

// Resolves the typeface shown by RemoteFontText.
internal suspend fun loadRemoteFontTypeface(context: Context, fontType: String): Typeface? = loadTypeface(context, fontType)
